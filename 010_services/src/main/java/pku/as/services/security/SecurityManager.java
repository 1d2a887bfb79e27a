/*
 * Contract for one security realm: authenticating a principal by token, checking and listing a
 * user's roles from a user-to-roles mapping, answering caller and run-as principals per contextID,
 * and keeping PkuasAuthorizationManager instances keyed by contextID.
 */
package pku.as.services.security;

import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;

import javax.security.auth.login.LoginException;

public interface SecurityManager 
{
   
    /**
     * Reports its outcome both through the boolean result and through LoginException, so callers
     * must handle both.
     */
    boolean authenticateByToken(Principal p, Object token, String domain) throws LoginException;
    
    /**
     * 查看某个用户是否具有指定的角色集合中的角色
     * @param p
     *            用户主体
     * @param roles
     *            要测试的角色集合；该集合中元素应为String类型的值
     * @return 具有该角色时返回true，否则返回false
     */
    boolean isRoleValidate(Principal p, Collection roles) ;

    
    /**
     * 取指定用户主体所包含的角色
     * @param p
     * @return 用户对应的角色集合
     */
    Collection getRolesOfUser(Principal p) ;
    
    /**
     * 返回此SecurityManager负责管理的域的名字。
     * 同一个域中的所有用户应当具有相同的Principal类型。
     * @return
     */
    String getRealmName();
    
    /*
     * 设置此SecurityManager负责管理的域的名字
     */
    void setRealmName(String domain);
    
    /**
     * Keys and values are Strings, per the generic type, and the whole mapping is handed over in
     * one call.
     */
    void setUser2RolesMapping(HashMap<String,Collection<String>> mapping);

        
    /**
     * 
     * 设置SecurityManager启动时进行的操作，比如设置权限，访问流程是否允许,
     * 由SecurityManagerFactory提供
     * 
     * 只能在其中调用注入由SecurityManagerFactory提供的相关对象
     */
    void start(); 
    
    /**
     * Caller and run-as principals are both resolved per contextID, the same key the
     * authorization-manager methods below use.
     */
    Principal getCallerPrincipal(String contextID);
   
    Principal getRunasPrincipal(String contextID);
    
    
    //查看是否包含指定contextID的AuthorizationManager
    boolean containsAuthorizationManager(String contextID);
    
    //存储指定的contextID的AuthorizationManager
    void putAuthorizationManager(String contextID, PkuasAuthorizationManager am);

    //获取指定的contextID下的AuthorizationManager
    PkuasAuthorizationManager getAuthorizationManager(String contextID);
    
    //返回SecurityManager下的所有的AuthorizationManager
    Collection<PkuasAuthorizationManager> getAllAuthorizationManagers();
    
    void policyConfigurationsPostDispose();
 
    
    /**
     * 移除指定contextID的AuthorizationManager
     */
    void removeAuthorizationManager(String contextID);
}
