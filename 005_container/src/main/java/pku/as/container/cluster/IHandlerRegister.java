/*
 * Registry mapping string keys to handler objects, with register, lookup and removal.
 */
package pku.as.container.cluster;

public interface IHandlerRegister {

    public Object register(String key, Object handler);

    public Object get(String key);

    public Object remove(String key);

}
