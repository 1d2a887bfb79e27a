/*
 * Source of the enterprise naming context; ENCManager.init calls it to build the default context.
 */
package pku.as.services.naming;

import javax.naming.Context;
import javax.naming.NamingException;

public interface NamingServiceInterface {

    /**
     * 创建一个用于不同模块资源注入，及命名空间支持的环境Context
     * 
     * @return
     * @throws NamingException
     */
    public Context createEnerpriseNamingContext() throws NamingException;
}
