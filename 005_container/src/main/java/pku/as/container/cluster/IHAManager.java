/*
 * Returns the PackagedSession held for a given session key.
 */
package pku.as.container.cluster;

public interface IHAManager {

    public PackagedSession getSession(Object sessionKey);

}
