package pku.as.examples.counter;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.Remove;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.ejb.Stateful;

/**
 * EJB 3.0 stateful session bean: one counter per client. Each call runs in a container-managed
 * transaction; the SessionSynchronization callbacks keep the value of the last committed one and
 * restore it when a transaction rolls back.
 */
@Stateful(mappedName = "examples/Counter")
@Remote(Counter.class)
public class CounterBean implements Counter, SessionSynchronization {

	@Resource
	private SessionContext ctx;

	private int value;

	private int committed;

	public int add(int n) {
		value += n;
		return value;
	}

	public int addAndRollBack(int n) {
		value += n;
		ctx.setRollbackOnly();
		return value;
	}

	public int get() {
		return value;
	}

	@Remove
	public int done() {
		return value;
	}

	public void afterBegin() {
		committed = value;
	}

	public void beforeCompletion() {
	}

	public void afterCompletion(boolean committed) {
		if (!committed)
			value = this.committed;
	}
}
