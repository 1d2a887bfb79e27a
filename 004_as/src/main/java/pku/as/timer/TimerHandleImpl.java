package pku.as.timer;

import javax.ejb.Timer;
import javax.ejb.TimerHandle;

/**
 * The handle of a timer, valid in the server that runs the timer.
 */
public class TimerHandleImpl implements TimerHandle {

	private static final long serialVersionUID = 1L;

	private transient TimerImpl timer;

	public TimerHandleImpl(TimerImpl timer) {
		this.timer = timer;
	}

	public Timer getTimer() {
		return timer;
	}
}
