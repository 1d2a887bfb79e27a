package pku.as.utility;

import java.util.LinkedList;

/**
 * A stack per thread. pop and peek return null when the calling thread's stack is empty.
 */
public class ThreadLocalStack<T> {

	private final ThreadLocal<LinkedList<T>> stack = new ThreadLocal<LinkedList<T>>() {
		protected LinkedList<T> initialValue() {
			return new LinkedList<T>();
		}
	};

	public void push(T obj) {
		stack.get().addFirst(obj);
	}

	public T pop() {
		return stack.get().pollFirst();
	}

	public T peek() {
		return stack.get().peekFirst();
	}
}
