/*
 * Carries one web application's deployment data and resolves its resource references. The data
 * covers the context root, document base, URI, application path, realm, and the ejb-ref,
 * ejb-local-ref and resource-ref maps. getResRefContent looks a reference up in the resource-ref
 * map: an entry typed java.net.URL becomes a URL, any other entry becomes a LinkRef to its ref
 * name, and an unknown reference becomes a LinkRef to a default JNDI name chosen by the requested
 * type. After construction only docBase can change, through setDocBase.
 */
package pku.as.container.web;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.naming.LinkRef;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import pku.as.metadata.ResourceRefMetaData;

/**
 * 与Web应用中的env-entry/ejb-ref/resource-ref对应的部署环境信息
 *
 */
public class AppContextInfo {

	/************************************************************************
	 * 默认数据源的JNDI名称
	 */
	private static String			DEFAULT_DATASOURCE_NAME	   = "jdbc_1";

	/*************************************************************************
	 * 默认事务管理器的JNDI名称
	 */
	private static String 			DEFAULT_TRANSACTION_NAME   = "java:comp/UserTransaction";
	/*************************************************************************
	 * 用来保存当前Web应用上下文中配置描述符中的ejb-ref元素所对应的JNDI名字
	 */
	private HashMap				    ejbName2Jndi	 	       = null;
	/************************************************************************
	 * 用来保存当前Web应用上下文中配置描述符中的ejb-local-ref元素所对应的JNDI名字
	 */
	private HashMap					ejbName2LocalJndi		   = null;

	/**********************************************************************
	 * 用来保存当前Web应用上下文的resource-ref元素对应的HashMap对象
	 */
	private HashMap					resRefMapping			   = null;
	/**********************************************************************
	 *用来保存Web应用的URI
	 */
	private String					uri					 	   = null;
	/**********************************************************************
	 *用来保存Web应用的context path
	 */
	private String					contextRoot            	   = null;
	/**********************************************************************
	 *用来保存Java应用的路径
	 */
	private String					appPath            	       = null;
	/**********************************************************************
	 * 用来保存Web应用的文档目录
	 */
	private String					docBase            	       = null;
	/**********************************************************************
	 * 用来保存Web应用的Realm
	 *
	 */
	private String					realm            	       = null;
	/**********************************************************************
	 * 根据参数初始化Web应用上下文信息对象
	 *
	 */
	public AppContextInfo(	String contextRoot) {
		// Only contextRoot is set; every map and path stays null, including the resource-ref map
		// that getResRefContent reads.
		this.uri 			  = null;
		this.contextRoot 	  =	contextRoot;
		this.appPath       	  =	null;
		this.docBase          =	null;
		this.ejbName2Jndi	  =	null;
		this.ejbName2LocalJndi=	null;
		this.resRefMapping	  =	null;
		this.realm			  = null;
	}

	/**********************************************************************
	 * 根据参数初始化Web应用上下文信息对象
	 *
	 */
	public AppContextInfo(  String contextRoot,
                            String docBase,
                            String uri,
                            String appPath,
                            String realm,
                            HashMap ejbName2Jndi,
                            HashMap ejbName2LocalJndi,
                            HashMap rmap
                        ) {
        // The maps are stored as passed, not copied, so later changes made by the caller show
        // through the getters and through getResRefContent.
        this.uri 			  = uri;
        this.contextRoot 	  = contextRoot;
        this.docBase          = docBase;
        this.appPath          = appPath;
		this.ejbName2Jndi     = ejbName2Jndi;
		this.ejbName2LocalJndi= ejbName2LocalJndi;
		this.resRefMapping	  = rmap;
		this.realm			  = realm;
	}
	/**********************************************************************
	 * 取得当前Web应用上下文中配置描述符中的resource-ref元素所对应的JNDI名字
	 *
	 *@return HashMap HashMap对象
	 */
	public HashMap getResRefMapping(){return resRefMapping;}
	/**********************************************************************
	 * 取得当前Web应用上下文中配置描述符中的ejb-ref元素所对应的JNDI名字
	 *
	 *@return HashMap HashMap对象
	 */
	public HashMap getEjbName2Jndi(){return ejbName2Jndi;}
	/**********************************************************************
	 * 取得当前Web应用上下文中配置描述符中的ejb-local-ref元素所对应的JNDI名字
	 *
	 *@return HashMap HashMap对象
	 */
	public HashMap getEjbName2LocalJndi(){return ejbName2LocalJndi;}
	/**********************************************************************
	 * 取得当前Web应用的URI
	 *
	 *@return String  应用URI
	 */
	public String getUri(){return uri;}
	/**********************************************************************
	 * 取得当前Web应用的contextRoot
	 *
	 *@return String  应用的context path
	 */
	public String getContextRoot(){return contextRoot;}
	/**********************************************************************
	 * 取得当前应用的路径
	 *
	 *@return String  应用的路径
	 */
	public String getAppPath(){return appPath;}
	/**********************************************************************
	 * 取得当前Web应用的realm
	 *
	 *@return String 返回的realm字符串
	 */
	public String getRealm(){ return realm;}
    /**********************************************************************
     * 取得当前Web应用的文档目录，这是部署后真实文档目录
     *
     *@return String 返回的文档目录
     */
	public String getDocBase(){return docBase;}
    /**********************************************************************
     * 设置为当前Web应用的文档目录
     *
     *@param base 文档目录
     */
	public void setDocBase(String base){docBase = base;}
	/********************************************************************
	 * 取得当前Web应用指定类型和引用名称的资源对象
	 *@param reference  引用名称
	 *@param type       类型
	 *@return Object    资源对象
	 */
	public Object getResRefContent(String reference, String type){
	    // Exactly one branch below assigns the result, so the null start value is never returned
	    // for a listed reference.
	    Object referredObj = null;
	    // Keys are reference names and values must be ResourceRefMetaData, otherwise the cast
	    // throws ClassCastException.
	    ResourceRefMetaData resRefMetadata =(ResourceRefMetaData)resRefMapping.get(reference);
	    if(resRefMetadata != null){
	        // The type must equal the exact string java.net.URL; a null or other type goes to the
	        // LinkRef branch.
	        if(resRefMetadata.getType() != null && resRefMetadata.getType().equals("java.net.URL")){
	            try {
                    // The ref name itself is parsed as the URL; if it is malformed, the stack
                    // trace is printed and a LinkRef to the same name is returned instead, so the
                    // caller still gets an object.
                    referredObj = new URL(resRefMetadata.getRefName());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    referredObj = new LinkRef(resRefMetadata.getRefName());
                }
            }else{
                // A LinkRef holds the JNDI name to look up, not the resource itself, so the target
                // is resolved only when the link is followed.
                referredObj = new LinkRef(resRefMetadata.getRefName());
            }
	    }else{
	          // Unlisted references fall back by requested type: javax.sql.DataSource links to
	          // DEFAULT_DATASOURCE_NAME, javax.transaction.UserTransaction to
	          // DEFAULT_TRANSACTION_NAME, and any other type to a null name.
	          referredObj = new LinkRef(getDefaultJndiName(type));
	    }
	    return referredObj;
	}
	 /**
	  * Compares against fully qualified class names, so a short name such as DataSource matches
	  * nothing; equals is called on the constant, so a null type yields null without an exception.
	  */
	 private String getDefaultJndiName(String resType) {
        String jndiName = null;
        if (DataSource.class.getName().equals(resType)) {
            jndiName = DEFAULT_DATASOURCE_NAME;
        } else {
            if (UserTransaction.class.getName().equals(resType)) {
                jndiName = DEFAULT_TRANSACTION_NAME;
            }
        }
        return jndiName;
}
}
