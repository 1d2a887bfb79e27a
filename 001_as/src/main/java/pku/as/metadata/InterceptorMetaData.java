package pku.as.metadata;

/**
 * Interceptor settings of one bean.
 */
public class InterceptorMetaData {
}
