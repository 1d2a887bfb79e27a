/*
 * Serializable package of a session's key, owner, byte-array state and version. It can compare or
 * replace its state, merge another package through update, and report how long it has gone
 * unmodified.
 */
package pku.as.container.cluster;

import java.io.Serializable;

public interface PackagedSession extends Serializable {
    public Serializable getKey();

    public String getOwner();

    public byte[] getState();

    public long getVersion();

    public boolean isStateIdentical(byte[] state);

    public void setKey(Serializable key);

    public void setOwner(String owner);

    public boolean setState(byte[] state);

    public long unmodifiedExistenceInVM();

    public void update(PackagedSession packagedSession);
}
