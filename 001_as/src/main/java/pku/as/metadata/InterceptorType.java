package pku.as.metadata;

/**
 * Marks the bean metadata classes as the holders of interceptor settings.
 */
public interface InterceptorType {
}
