/*
 * Wraps a plain Iterator. Both method pairs read the same iterator, so calls to next and
 * nextElement can be mixed and advance one position.
 */
package pku.as.naming;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;

/**
 * NamingEnumeration over the items a list or listBindings call returned.
 */
public class NamingEnumerationImpl implements NamingEnumeration {

	private Iterator iterator;

	public NamingEnumerationImpl(Iterator iterator) {
		this.iterator = iterator;
	}

	public boolean hasMore() {
		return iterator.hasNext();
	}

	/**
	 * Past the end, the iterator's NoSuchElementException passes through as it is.
	 */
	public Object next() throws NoSuchElementException {
		return iterator.next();
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public Object nextElement() {
		return iterator.next();
	}

	/**
	 * Nothing to release, and the iterator is left untouched.
	 */
	public void close() {
	}
}
