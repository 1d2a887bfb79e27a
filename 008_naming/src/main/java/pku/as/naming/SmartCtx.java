/*
 * Implements a JNDI Context that rewrites each name against a stored prefix and forwards bind,
 * unbind, rebind, lookup, list and subcontext creation to a Naming delegate held in m_naming.
 * Outgoing names pass through resolveName and outgoing objects through resolveObject, while lookup
 * post-processes what comes back by unwrapping marshalled values, copying the environment into
 * returned contexts, following links and resolving references. The delegate must be set, through
 * the constructor or setNaming, before any forwarding call. A static list of class names backs
 * checkInExculdeList.
 */
package pku.as.naming;

import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

import pku.as.services.naming.LookupAware;
import pku.as.services.naming.PKUASLocal;

public class SmartCtx implements Context, Serializable
{

	private static final long serialVersionUID = -371617510859566131L;

	public static String DEFAULT_URL = "rmi://localhost:2001";

	/**
	 * The table passed to the constructor is stored itself, not copied, so later changes through
	 * this context are visible to the caller.
	 */
	private Hashtable m_env;

	/**
	 * Stays null after the no-argument constructor until setNaming is called; every forwarding
	 * method dereferences it.
	 */
	private Naming m_naming;

	/**
	 * Prepended to every relative name; the default constructor leaves it as the empty name, i.e.
	 * the root.
	 */
	private Name prefix;

	private NameParserImpl parser = NameParserImpl.getInstance();

	public SmartCtx() throws NamingException
	{

		this(null, null, null);
	}

	public SmartCtx(Hashtable env, Naming naming, Name prefix) throws NamingException
	{

		m_naming = naming;

		if (env != null)
			m_env = env;
		else {
			m_env = new Hashtable();
		}
		if (prefix != null)
			this.prefix = prefix;
		else
			this.prefix = parser.parse("");
	}

	/**
	 * Decides what reaches the delegate: marshalled, LookupAware and local EJB or PKUASLocal
	 * objects pass unchanged, a serializable Referenceable is replaced by its Reference,
	 * References and Contexts pass, any other Serializable is wrapped, and non-serializable
	 * objects are returned as they are.
	 */
	private Object resolveObject(Object obj) throws Exception
	{
		if (obj instanceof MarshalledObject || obj instanceof LookupAware)
			return obj;
		if (obj instanceof EJBLocalHome || obj instanceof EJBLocalObject || obj instanceof PKUASLocal)
			return obj;
		if (obj instanceof Serializable) {
			if (obj instanceof Referenceable) {
				obj = ((Referenceable) obj).getReference();
			}

			if (obj instanceof Reference)
				return obj;
			if (obj instanceof Context)
				return obj;

			// Other serializable values are wrapped before being handed to the naming server.
			return new MarshalledObject(obj);
		}
		return obj;
	}

	/**
	 * Example: with prefix a/b, name c becomes a/b/c, while java:comp/env becomes the absolute
	 * name comp/env with the prefix ignored. An empty name yields a copy of the prefix and null is
	 * rejected.
	 */
	private Name resolveName(Name p_name) throws NamingException
	{
		// Cloned because addAll below would otherwise grow the shared prefix field.
		Name name = (Name) prefix.clone();
		if (p_name == null) {
			throw new InvalidNameException("Invalid Name: name is null!");
		} else if (p_name.isEmpty()) {
			return name;
		} else if (p_name.get(0).startsWith("java:")) {
			String str = p_name.toString();
			// "java:" is the prefix of outside tree, we need to remove it to get the absolute name starting from root context.
			str = str.substring(5);
			// The "java:" check only looks at the first component, but the substring is taken from
			// the whole name string.
			return parser.parse(str);
		} else if (p_name.get(0).equals("")) {
			// A leading empty component is dropped, so the remaining components are still appended
			// to the prefix rather than treated as absolute.
			p_name = p_name.getSuffix(1);
		}

		if (p_name != null)
			name.addAll(p_name);

		return name;
	}

	public void bind(Name p_name, Object p_obj) throws NamingException
	{
		try {
			// Java evaluates arguments left to right, so an invalid name fails before the object
			// is marshalled.
			m_naming.bind(resolveName(p_name), resolveObject(p_obj));
		} catch (NamingException e) {
			throw e;
		} catch (Exception e) {
			// Non-naming failures keep only their toString text; the original exception is not
			// attached.
			throw new NamingException(e.toString());
		}
	}

	public void bind(String p_name, Object p_obj) throws NamingException
	{
		bind(parser.parse(p_name), p_obj);
	}

	public void unbind(Name p_name) throws NamingException
	{
		try {
			m_naming.unbind(resolveName(p_name));
		} catch (NamingException e) {
			throw e;
		} catch (Exception e) {
			throw new NamingException(e.toString());
		}
	}

	public void unbind(String p_name) throws NamingException
	{
		unbind(parser.parse(p_name));
	}

	public void rebind(Name p_name, Object p_obj) throws NamingException
	{
		try {
			m_naming.rebind(resolveName(p_name), resolveObject(p_obj));
		} catch (NamingException e) {
			throw e;
		} catch (Exception e) {
			throw new NamingException(e.toString());
		}

	}

	public void rebind(String p_name, Object p_obj) throws NamingException
	{
		rebind(parser.parse(p_name), p_obj);
	}

	public Object lookup(Name p_name) throws NamingException
	{
		try {
			Object t_ref = m_naming.lookup(resolveName(p_name));

			// The delegate signals a missing binding by returning null.
			if (t_ref == null) {
				throw new NameNotFoundException("No such binding: " + p_name);
			} else if (t_ref instanceof MarshalledObject) {
				return ((MarshalledObject) t_ref).get();
			} else if (t_ref instanceof Context) {
				// Each entry of this context's environment is pushed into the returned context,
				// overriding any value it holds for the same key.
				Enumeration em = m_env.keys();
				while (em.hasMoreElements()) {
					Object key = em.nextElement();
					Object value = m_env.get(key);
					((Context) t_ref).addToEnvironment((String) key, value);
				}
				return t_ref;
			} else if (t_ref instanceof LinkRef) {
				String linkName = ((LinkRef) t_ref).getLinkName();
				// Example: link ./jdbc/ds is looked up as jdbc/ds below this context's prefix; any
				// other link text goes through a fresh InitialContext built from this environment.
				if (linkName.startsWith("./")) {
					return lookup(linkName.substring(2));
				} else {
					InitialContext initCtx = null;
					if (m_env == null) {
						initCtx = new InitialContext();
					} else {
						initCtx = new InitialContext(m_env);
					}
					return initCtx.lookup(linkName);
				}
			} else if (!(t_ref instanceof Reference)) {
				return t_ref;
			} else {
				try {
					// The factory receives the caller's unresolved name and this context, not the
					// prefixed name sent to the delegate.
					return NamingManager.getObjectInstance(t_ref, p_name, this, m_env);
				} catch (Exception ex) {
					throw new NamingException(ex.getMessage());
				}
			}
		} catch (NamingException e) {
			throw e;
		} catch (Exception e) {
			throw new NamingException(e.toString());
		}

	}

	public Object lookup(String p_name) throws NamingException
	{
		return lookup(parser.parse(p_name));
	}

	public Context createSubcontext(String p_name) throws NamingException
	{
		return createSubcontext(parser.parse(p_name));
	}

	public Context createSubcontext(Name p_name) throws NamingException
	{
		try {
			// Unlike the other forwarding methods, every exception here, NamingException included,
			// is rewrapped as a plain NamingException.
			return m_naming.createSubcontext(resolveName(p_name));
		} catch (Exception e) {
			throw new NamingException(e.toString());
		}
	}

	public void destroySubcontext(String name) throws NamingException
	{
		destroySubcontext(new CompositeName(name));
	}

	public void destroySubcontext(Name name) throws NamingException
	{
		// Always fails, whatever the name.
		throw new NamingException("Unsupported method : destroySubcontext");
	}

	public NamingEnumeration list(String p_name) throws NamingException
	{
		// Parsed with CompositeName rather than this context's parser, unlike
		// listBindings(String).
		return list(new CompositeName(p_name));
	}

	public NamingEnumeration list(Name p_name)
		throws NamingException
	{
		NamingEnumerationImpl list = null;
		try {
			// The delegate's result must be a Vector; anything else raises ClassCastException,
			// which the catch below wraps.
			Vector vt = (Vector) m_naming.list(resolveName(p_name));
			list = new NamingEnumerationImpl(vt.iterator());
		} catch (NamingException e) {
			throw e;
		} catch (Exception e) {
			throw new NamingException(e.toString());
		}
		return list;
	}

	public NamingEnumeration listBindings(String p_name) throws NamingException
	{
		return listBindings(parser.parse(p_name));
	}

	public NamingEnumeration listBindings(Name p_name)
		throws NamingException
	{
		NamingEnumerationImpl list = null;
		try {
			Vector vt = (Vector) m_naming.listBindings(resolveName(p_name));
			list = new NamingEnumerationImpl(vt.iterator());
		} catch (NamingException e) {
			throw e;
		} catch (Exception e) {
			throw new NamingException(e.toString());
		}
		return list;
	}

	public Object lookupLink(String p_name) throws NamingException
	{
		return lookupLink(parser.parse(p_name));
	}

	public Object lookupLink(Name p_name) throws NamingException
	{
		// Delegates to lookup, so a LinkRef is followed rather than returned.
		return lookup(p_name);
	}

	public String composeName(String p_name, String prefix) throws NamingException
	{
		return composeName(parser.parse(p_name), parser.parse(prefix)).toString();
	}

	public Name composeName(Name p_name, Name prefix) throws NamingException
	{
		// The parameter shadows the field; example: prefix a with name b/c gives a/b/c, and
		// cloning leaves the caller's prefix unchanged.
		Name name = (Name) prefix.clone();
		name.addAll(p_name);
		return name;
	}

	public java.util.Hashtable getEnvironment() throws NamingException
	{
		if (m_env == null) {
			m_env = new Hashtable(5, (float) 0.75);
		}
		// Returns the live table, not a copy.
		return m_env;
	}

	public String getNameInNamespace() throws NamingException
	{
		return prefix.toString();
	}

	public NameParser getNameParser(String p_name) throws NamingException
	{
		return getNameParser(parser.parse(p_name));
	}

	public NameParser getNameParser(Name p_name) throws NamingException
	{
		return parser;
	}

	public void close() throws NamingException
	{
		// Because the constructor kept the caller's table, this also empties the caller's table.
		m_env.clear();
	}

	public Object addToEnvironment(String propName, Object obj) throws NamingException
	{
		if (m_env == null) {
			m_env = new Hashtable(7, (float) 0.75);
		}
		return m_env.put(propName, obj);
	}

	public Object removeFromEnvironment(String propName)
		throws NamingException
	{
		if (m_env == null) {
			return null;
		} else
			return m_env.remove(propName);
	}

	public void rename(String p_oldName, String p_newName) throws NamingException
	{
		rename(parser.parse(p_oldName), parser.parse(p_newName));
	}

	public void rename(Name p_oldName, Name p_newName) throws NamingException
	{
		if ((p_oldName.size() == 0) || (p_newName.size() == 0)) {
			throw new InvalidNameException("Error : One or both names empty");
		} else {
			// Not atomic: if bind fails the old binding stays, and if unbind fails both names
			// exist; the value rebound is the already resolved lookup result.
			Object obj = lookup(p_oldName);
			bind(p_newName, obj);
			unbind(p_oldName);
		}
	}

	public void setNaming(NamingServer naming)
	{
		m_naming = naming;
	}
	//以下是针对出现序列化问题时，跳过序列化序列
	private static String[] NONE_SERIALIZABLE_STR = {
		"pku.as.datasvc.PoolDataSource",
		"org.objectweb.joram.client.jms.Queue",
		"org.objectweb.joram.client.jms.Topic",
		"pku.as.message.jms.jms_api.ASConnectionFactory",
		"pku.as.message.jms.jms_api.ASQueueConnectionFactory",
		"pku.as.message.jms.jms_api.ASTopicConnectionFactory",
		"org.objectweb.joram.client.jms.tcp.QueueTcpConnectionFactory",
		"org.objectweb.joram.client.jms.tcp.TcpConnectionFactory",
		"org.objectweb.joram.client.jms.tcp.TopicTcpConnectionFactory"
	};
	private static List NONE_SERIALIZABLE_CLASSES = null;
	static {
		NONE_SERIALIZABLE_CLASSES = Arrays.asList(NONE_SERIALIZABLE_STR);
	}

	/**
	 * Matches only the exact runtime class name, so subclasses of a listed class are not found; a
	 * null argument throws NullPointerException.
	 */
	public static boolean checkInExculdeList(Object obj)
	{
		String clazzName = obj.getClass().getName();
		return NONE_SERIALIZABLE_CLASSES.contains(clazzName);
	}

}
