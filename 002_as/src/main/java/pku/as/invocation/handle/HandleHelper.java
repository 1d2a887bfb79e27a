package pku.as.invocation.handle;

/**
 * Marks a home proxy that also serves as its own javax.ejb.Handle.
 */
public interface HandleHelper {
}
