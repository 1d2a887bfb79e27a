/*
 * Abstract root for web host wrappers that declares only a class-level logger.
 */
package pku.as.container.web;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web容器中虚拟Webhost基类
 *
 */
public abstract class WrapperBase {

	private static final Log logger = LogFactory.getLog(WrapperBase.class);

}
