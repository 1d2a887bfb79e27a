package pku.as.naming.enc;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import pku.as.services.naming.ENCManager;

/**
 * This is the "Enterprise Naming Context" used by EJB beans,
 * it will find resource and component level from beans naming context
 * This is a read-only naming context; every operation other than lookup
 * throws an OperationNotSupportedException.
 */
public class ReadOnlyNamingContext implements Context, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared context with the empty prefix. It is created on the first getInstance call and reused
     * afterwards.
     */
    private static ReadOnlyNamingContext instance;

    public static Context getInstance() {
        if (instance == null) {
            instance = new ReadOnlyNamingContext();
        }
        return instance;
    }

    /**
     * Never null once constructed. The empty string means this context sits at the root of the
     * bean's naming tree.
     */
    private String prefix = null;

    public ReadOnlyNamingContext() {
        this(null);
    }

    /**
     * This constructor has been used for cascaded lookup,
     * to create a sub context.
     */
    public ReadOnlyNamingContext(String prefix) {
        // A null prefix is stored as the empty string, so lookup can always call equals on it.
        this.prefix = prefix;
        if (prefix == null) {
            this.prefix = "";
        }
    }

    /**
     * Environment properties are ignored by this context.
     *
     * @param propName the name of the environment property
     * @param propVal  the value of the property
     * @return always null
     * @throws NamingException never thrown here
     */
    @Override
    public Object addToEnvironment(String propName, Object propVal)
        throws NamingException {
        // The value is dropped without error. This differs from getEnvironment and
        // removeFromEnvironment, which throw.
        return null;
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void close() throws NamingException {
        // Callers that close contexts in a finally block get an OperationNotSupportedException
        // here.
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public String composeName(String name, String prefix)
        throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name)
        throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name)
        throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name)
        throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    /**
     * Retrieves the named object.
     *
     * @param name The name of the object to look up.
     * @return The object bound to <code>name</code>.
     * @throws NamingException if a naming exception is encountered
     */
    @Override
    public Object lookup(Name name) throws NamingException {
        // Joining goes through the string form, so a Name is handled exactly like its string. A
        // null name throws NullPointerException.
        return lookup(name.toString());
    }

    /**
     * Retrieves the named object, resolved below this context's prefix.
     * If <tt>name</tt> is empty, the prefix itself is looked up.
     * A context found this way is returned as a new read-only context
     * rooted at the looked-up name.
     *
     * @param name the name of the object to look up
     * @return the object bound to name
     * @throws NamingException if a naming exception is encountered
     */
    @Override
    public Object lookup(String name) throws NamingException {
        String jndiName = prefix;
        if (name != null && name.length() != 0) {
            // Exactly one "/" is inserted between prefix and name. Prefix "comp/env" with
            // "jdbc/ds" gives "comp/env/jdbc/ds". With an empty prefix the name is used as it
            // stands.
            if (!prefix.equals("")) {
                jndiName = prefix + "/" + name;
            } else {
                jndiName = name;
            }
        }
        Object obj = ENCManager.get().lookup(jndiName);
        // The found Context itself is never handed out. Wrapping it keeps every deeper lookup
        // read-only as well, since each child context carries the full path as its prefix.
        if (obj instanceof Context) {
            return new ReadOnlyNamingContext(jndiName);
        }
        return obj;
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        // Links cannot be read unresolved. Only lookup is available for any name in this context.
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public Object removeFromEnvironment(String propName)
        throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void unbind(Name name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }

    @Override
    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException("This Operation is not supported by Bean's Enterprise Naming Context");
    }
}
