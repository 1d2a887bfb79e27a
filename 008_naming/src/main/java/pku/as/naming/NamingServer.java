package pku.as.naming;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import pku.as.services.naming.LookupAware;

/**
 * NamingServer which contains the naming context tree
 * 
 * <p>Each NamingServer is one node of the tree: it stores the bindings under its prefix, and
 * sub-contexts are stored as nested NamingServer objects. NamingServer has special method
 * <code>getServer()</code> which traverses the tree nodes until it gets the root node.
 * The NamingServer is only responsible for the storage and management of the naming context tree;
 * the context handed out to callers is a SmartCtx that wraps a NamingServer.</p>
 *
 */
@SuppressWarnings("unchecked")
public class NamingServer implements  Naming, Serializable {
    
    private static final long serialVersionUID = 1203636195386053481L;
    /**
     * A container for the NamingServer's elements.
     */
	private Map<String, Object> bindingItems = new ConcurrentHashMap<String, Object>();
	
	/**
     * Prefix of this NamingContext
     */
    private Name prefix;
    
    /**
     * The context that contain this context
     */
    private NamingServer parent;
    
    /**
     * The name Parser.
     */
    private NameParserImpl parser = NameParserImpl.getInstance();
	
	/**
     * Default Constructor with no arguments, creates a root server with an empty prefix.
     * 
     * @throws NamingException The InvalidNameException.
     */
	public NamingServer() throws NamingException {
	    this(null, null);
	}
	
    /**
     * Default Constructor with arguments prefix and parent
     * 
     * @param _prefix the prefix of this server.
     * @param _parent the parent server of this server
     * @throws NamingException The InvalidNameException.
     */
    public NamingServer(Name _prefix, NamingServer _parent) throws NamingException {
        parent = _parent;
        
        // A null prefix marks a root. It gets the parsed empty string, so prefix is never null
        // afterwards.
        if (_prefix == null) {
            prefix = parser.parse("");
            
        } else {
            prefix = _prefix;
            
        }
    }
    
    /**
     * Binds a name to an object.
     * 
     * <p>Missing intermediate contexts are created.</p>
     * 
     * @param p_name the name of the object
	 * @param p_obj the object to be bound
     */
    public void bind(Name p_name, Object p_obj) throws NamingException {
        bind(p_name, p_obj, false);
    }
    
    /**
     * Binds a name to an object, overwriting any existing binding.
     * 
     * <p>Missing intermediate contexts are created.</p>
     * 
     * @param p_name the name of the object
     * @param p_obj the object to be bound
     */
    public void rebind(Name p_name, Object p_obj) throws NamingException {
        bind(p_name, p_obj, true);
    }
    
    /**
     * Unbind a name.
     * 
     * <p>All intermediate contexts and the target context (that named by all but terminal atomic component
     * of the name) must already exist.</p>
     * 
     * @param p_name the name to be unbound
     */
    public void unbind(Name p_name) throws NamingException {
        if (p_name.isEmpty()) {
            throw new InvalidNameException("Invalid name: Name can not be empty!");
            
        }
        
        Object value = getBinding(p_name.get(0));
        
        // Name in multiple component.
        if (p_name.size() > 1) {
            if (value == null) {
                throw new NameNotFoundException("Context \"" + p_name.get(0) + "\" does not exist!");
                
            }
            
            if (value instanceof NamingServer) {
                ((NamingServer) value).unbind(p_name.getSuffix(1));
                
            } else {
                throw new NotContextException("Name \"" + p_name.get(0) + "\" is not a Context!");
                
            }
            
        } else {
            // Removing a name that is not bound does nothing. Only a missing or non-context
            // intermediate component is an error.
            removeBinding(p_name.toString());
            
        }
    }
    
    /**
     * Look up a name, return the object that associated with this name.
     * 
     * @param p_name a name relative to this context
     */
    public Object lookup(Name p_name) throws NamingException {
        
        // An empty name, or one whose first component is "", names this context itself. It is
        // wrapped in a SmartCtx with this server's own prefix before getBinding can reject the "".
        if (p_name.isEmpty() || p_name.get(0).equals("")) {
            return new SmartCtx(null, this, prefix);
            
        }
        
        Object value = getBinding(p_name.get(0));
        
        if (value == null) {
            throw new NameNotFoundException("Name \"" + p_name.get(0) + "\" does not exist!");
            
        } else if (value instanceof Context) {
            if (p_name.size() > 1) {
                return ((Context) value).lookup(p_name.getSuffix(1));
                
            } else {
                return value;
            }
            
        } else {
            if (p_name.size() > 1) {
                if (value instanceof NamingServer) {
                    return ((NamingServer) value).lookup(p_name.getSuffix(1));
                    
                } else {
                    throw new NotContextException("Name \"" + p_name.get(0) + "\" is not a Context!");
                    
                }
                
            } else { // p_name.size() == 1
                
                if (value instanceof NamingServer) {
                	// A single-component subcontext is not handed out as the nested NamingServer.
                	// It is wrapped in a SmartCtx over the root server with the full name, so
                	// prefix [a] and name [b] give [a, b], resolved again from the root.
                	return new SmartCtx(null, getServer(), addPrefix(p_name));
                	
                } else {
                	if (value instanceof LookupAware) {
                		try {
                			// A LookupAware binding is not returned itself; the result of its
                			// lookupObject for the full name is. The stored binding stays
                			// unchanged. Any exception becomes a NamingException that keeps only
                			// the cause's text.
                			value = ((LookupAware)value).lookupObject(addPrefix(p_name).toString());
                			
                		} catch (Exception e) {
                			e.printStackTrace();
                			
                			throw new NamingException("Error occurs while creating object in LookupOjbect:" + e.toString());
                			
                		}
                	}
                	
                    return value;        
                }
            }
        }
    }
    
    /**
     * List child context of the naming server named by the specified name.
     * 
     * <p>All intermediate contexts and the target context (that named by all but terminal atomic component
     * of the name) must already exist.</p>
     * 
     * @param p_name The name to the naming server.
     */
    public Collection list(Name p_name) throws NamingException {
    	Vector bindings = new Vector();
    	// The NameClassPair
    	NameClassPair classPair = null;
    	Object value = null;
    	
    	// list contexts of the current directory.
    	if (p_name.isEmpty()) {
    		for (String key : bindingItems.keySet()) {
    			value = bindingItems.get(key);
    			
    			String classType = value.getClass().getName();
    			// A NamingServer object is returned by lookup(). So it should returns a SmartCtx
    			if (classType == NamingServer.class.getName()) {
    				classType = SmartCtx.class.getName();
    			}
    			
    			// Names in these pairs are relative to the listed context.
    			classPair = new NameClassPair(key, classType, true);
    			bindings.add(classPair);
    		}
    		
    	} else {
    		// list the sub context of the current directory.
    		value = getBinding(p_name.get(0));
            if (value == null) {
                throw new NameNotFoundException("context \"" + p_name.get(0) + "\" doesn't exists!");
            }
            
            if (value instanceof NamingServer) {
            	// The child lists the rest of the name. When the rest is empty, the child lists
            	// its own bindings.
            	return ((NamingServer) value).list(p_name.getSuffix(1));
            	
            } else {
                throw new NotContextException("\"" + p_name.get(0) + "\" is not a naming context!");
                
            }
    	}
    	
    	return bindings;
    }
    
    /**
	 * List objects bound to a naming server.
	 * 
	 * @param p_name The name of the naming server to query
	 */
    public Collection listBindings(Name p_name) throws NamingException {
    	Vector bindings = new Vector();
    	// The binding
    	Binding binding = null;
    	Object value = null;
    	
    	// list contexts of the current directory.
    	if (p_name.isEmpty()) {
    		for (String key : bindingItems.keySet()) {
    			value = bindingItems.get(key);
    			
    			String classType = value.getClass().getName();
    			// A NamingServer object is returned by lookup(). So it should returns a SmartCtx
    			if (classType == NamingServer.class.getName()) {
    				classType = SmartCtx.class.getName();
    			}
    			
    			binding = new Binding(key, classType, value);
    			// The prefix is used even when it is empty, unlike in listBindedObjects. For
    			// example, a prefix printing as "a" and the key "c" give "a/c".
    			binding.setNameInNamespace(prefix.toString() + "/" + key);
    			
    			bindings.add(binding);
    		}
    		
    	} else {
    		// list the sub context of the current directory.
    		value = getBinding(p_name.get(0));
            if (value == null) {
                throw new NameNotFoundException("context \"" + p_name.get(0) + "doesn't exists!");
            }
            
            if (value instanceof NamingServer) {
            	return ((NamingServer) value).listBindings(p_name.getSuffix(1));
            	
            } else {
                throw new NotContextException("\"" + p_name.get(0) + "\" is not a naming context!");
                
            }
    	}
    	
    	return bindings;
    }
    
    /**
	 * List all the bindings that has been bound to Namespace
	 * 
	 * @return the bindings
	 */
	public Collection<Binding> listBindedObjects() {		
    	Vector<Binding> bindings = new Vector<Binding>();
    	Binding binding = null;
    	Object value = null;
    	
		for (String key : bindingItems.keySet()) {
			value = bindingItems.get(key);
			
			String classType = value.getClass().getName();
			if (classType == NamingServer.class.getName()) {
				// Subcontexts are flattened, so only their leaf objects appear, named with the
				// child's full prefix. An empty subcontext adds no entry.
				bindings.addAll(((NamingServer)value).listBindedObjects());
				continue;
			
			}
			
			binding = new Binding(key, classType, value);
			// At the root the prefix is empty, so the key alone is used, giving "c" rather than
			// "/c".
			if (!prefix.isEmpty()) {
				binding.setNameInNamespace(prefix.toString() + "/" + key);
				
			} else {
				binding.setNameInNamespace(key);
				
			}
			bindings.add(binding);
		}
		
		return bindings;
	}
	
	/**
	 * Create a new NamingServer object and bound it to this server.
	 * 
	 * <p>All intermediate contexts and the target context (that named by all but terminal atomic 
	 * component of the name) must already exist.</p>
	 * 
	 * @param p_name The name of the subcontext to create
	 * @return The newly created naming server
	 */
	public Context createSubcontext(Name p_name) throws NamingException {
		if (p_name.isEmpty()) {
            throw new InvalidNameException("Invalid name: Name can not be empty!");
            
        }
        
        Object value = getBinding(p_name.get(0));
        Context subCtx = null;
        
        // Name in multiple component.
        if (p_name.size() > 1) {
            if (value == null) {
                throw new NameNotFoundException("Name \"" + p_name.get(0) + "\" does not exist!");
            }
            
            if (value instanceof NamingServer) {
                return ((NamingServer) value).createSubcontext(p_name.getSuffix(1));
                
            } else {
                throw new NotContextException("Name \"" + p_name.get(0) + "\" is not a Context!");
                
            }
            
        } else { // Name in a signle component.
            if (value != null) {
                throw new NameAlreadyBoundException("\"" + p_name.get(0) +"\" has already been bounded!");
                
            }
            
            // The child gets the full path as its prefix and this server as its parent. Its
            // getServer() then reaches the same root, and its listings carry names from the root.
            NamingServer server = new NamingServer(addPrefix(p_name), this);
            // If binding or wrapping fails, the error is printed and null is returned. The child
            // may already be bound at that point.
            try {
            	addBinding(p_name, server);
            	
            	subCtx = new SmartCtx(null, getServer(), addPrefix(p_name));
            	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
            
        	return subCtx;
        }
	}
	
	/**
	 * Destroy the named subcontext, which must be empty.
	 * 
	 * @param p_name The name of the context to be removed relative to this context
	 */
	public void destroySubcontext(Name p_name) throws NamingException {
		if (p_name.isEmpty()) {
			throw new InvalidNameException("Invalid Name: Name can not empty!");
			
		}
		
		Object value = getBinding(p_name.get(0));
		
		// Name in multiple components
		if (p_name.size() > 1) {
			if (value == null) {
				throw new NameNotFoundException("Name \"" + p_name.get(0) + " \" is not found!");
				
			} else {
				if (value instanceof NamingServer) {
					((NamingServer) value).destroySubcontext(p_name.getSuffix(1));
					
				} else {
					throw new NotContextException("Name \"" + p_name.get(0) + "\" is not a Context!");
					
				}
			}
			
		} else {
			// Destroying a name that is not bound is silently ignored.
			if (value != null) {
				if (value instanceof NamingServer) {
					// Only the child's own map is checked, so a child holding nothing but empty
					// subcontexts still counts as not empty.
					if (((NamingServer) value).isEmpty()) {
						removeBinding(p_name.get(0));
						
					} else {
						throw new ContextNotEmptyException("Context \"" + p_name.get(0) + "\" is not empty!");
						
					}
					
				} else {
					throw new NotContextException("Name \"" + p_name.get(0) + "\" is not a context!");
					
				}
			}
		}
	}
	
	/**
     * Bind name to object.            
     * 
     * @param p_name The name to be bound
     * @param p_obj The object to bound
     * @param rebind true is rebind, so overwrite the name if it already exists.
     */
    private void bind(Name p_name, Object p_obj, boolean rebind) throws NamingException {
        if (p_name.isEmpty()) {
            throw new InvalidNameException("Invalid name: Name can not be empty!");
            
        }
        
        Object value = getBinding(p_name.get(0));
        
        // Name in multiple component.
        if (p_name.size() > 1) {
            // A missing intermediate context is created, so "transaction/UserTransaction" can be
            // bound in an empty tree.
            if (value == null) {
                createSubcontext(p_name.getPrefix(1));
                value = getBinding(p_name.get(0));
            }
            
            if (value instanceof NamingServer) {
                ((NamingServer) value).bind(p_name.getSuffix(1), p_obj, rebind);
                
            } else {
                throw new NotContextException("Name \"" + p_name.get(0) + "\" is not a Context!");
                
            }
            
        } else {   // Name in a signle component.
            // Rebind overwrites whatever is bound, a subcontext included, and that drops the
            // subcontext's whole subtree.
            if (value != null && !rebind) {
                throw new NameAlreadyBoundException("\"" + p_name.get(0) + "\" has already bounded!");
                
            }
            
            addBinding(p_name, p_obj);
            
        }
    }
	
    /**
     * Is the NamingContext Empty?
     * 
     * @return Return true if the naming context is empty, otherwise return false.
     */
	public boolean isEmpty() {
		return bindingItems.isEmpty();
	}
	
	/**
	 * Return bindings item whose name is p_name
	 * @param p_name The name of the binding item
	 * @return The binding item.
	 * @throws InvalidNameException If the name is empty(""), an invalid name exception is thrown
	 */
    private Object getBinding(String p_name) throws InvalidNameException {
    	// An empty component can never be a key. Apart from lookup, which handles a leading ""
    	// itself, every caller fails here with InvalidNameException.
    	if (p_name.equals("")) {
    		throw new InvalidNameException("Invalid name: Name can not be empty!");
    		
    	}
    	
    	return bindingItems.get(p_name);
	}
    
    /**
     * Remove specified binding item.
     * @param p_name The name of the binding item to be remove.
     */
    private void removeBinding(String p_name) {
    	bindingItems.remove(p_name);
    }
    
    /**
     * Add a binding item to the NamingServer.
     * 
     * @param p_name  The name of the binding item
     * @param p_obj   The concrete object to bound.
     */
    private void addBinding(Name p_name, Object p_obj) throws InvalidNameException {
		// The name's string form is the key. ConcurrentHashMap rejects null values, so binding
		// null throws NullPointerException rather than a NamingException.
		bindingItems.put(p_name.toString(), p_obj);
	}
    
    /**
     * Get the root naming context server.
     * 
     * @return the naming context server, which is the root of the context tree.
     */
    protected NamingServer getServer() {
    	NamingServer server = this;

    	// The root is the server whose parent is null. A server built with a null parent is its
    	// own root.
    	while (server.parent != null) {
			server = server.parent;
			
		}
    	
    	return server;
    }
    
    /**
     * Add a prefix to the name, return the full name.
     * @param p_name The related name to the present naming server.
     * @return The full name of that is composed of the naming server prefix and the name
     * @throws InvalidNameException
     */
    private Name addPrefix(Name p_name) throws InvalidNameException {
    	// Name.addAll changes the name it is called on and returns it, so the prefix is cloned
    	// first. Without the clone every call would grow this server's own prefix.
    	Name fullName = (Name)prefix.clone();
    	
    	return fullName.addAll(p_name);
	}
    
    /**
     * Stop the naming server.
     */
    protected void stop() {
    	// Only this server's map is cleared. Nested servers are dropped from it but keep their own
    	// bindings.
    	bindingItems.clear();
    	
	}
}
