/*
 * Contract that hands out one SecurityManager per security domain name, with separate methods for
 * creating a manager and for fetching an existing one.
 */
package pku.as.services.security;

/**
 * 根据security domain 来管理每个一个domain中的SecurityManager，
 * 使得每个domain中的SecurityManager管理各自domain下的用户与角色
 * 
 * 客户端只需要将自己用户信息给SecurityManagerFactory即可，
 * SecurityManagerFactory自动把某个用户放到指定domain下，
 * 使得用户授权时可以根据不同的权限来验证某个用户能不能进行某些操作
 * 
 * 
 */
public interface SecurityManagerFactory {
	
	public SecurityManager createSecurityManager(String domainName);
	
	public SecurityManager getSecurityManager(String domainName);

}
