package pku.as.services.naming;

/**
 * 用于EnterpriseNamingContext的实现命名转换的服务的接口
 * 
 * 
 *
 */
public interface PKUASLocal {

}
