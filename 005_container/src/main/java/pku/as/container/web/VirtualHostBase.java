/*
 * Abstract VirtualHost built on WrapperBase that adds only a class-level logger and leaves all
 * host behavior to subclasses.
 */
package pku.as.container.web;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 虚拟Host的基类
 *
 */
public abstract class VirtualHostBase extends WrapperBase implements VirtualHost{

    private static final Log logger = LogFactory.getLog(VirtualHostBase.class);

}
