package pku.as.ejb.im;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.ServiceBase;

/**
 * InstanceMgrService
 *
 * This class is a MBean.
 * It has following functionality:
 *
 *  - hold the delay time and interval of the reclaim scheduler, by default
 *  10 * 60 * 1000 millisecond;
 *
 *  - provide an invoker for outer caller to reclaimMem;
 */
public class InstanceMgrService extends ServiceBase implements InstanceMgrServiceMBean {

    /**
     * Time between successive task executions.
     * <p>
     * see m_delay <p>
     */
    private static long m_task_interval = 10 * 60 * 1000;
    /**
     * Values are stored in milliseconds, while setters and getters take and return seconds. The
     * defaults are ten minutes before the first run, ten minutes between runs, and five minutes of
     * bean idle time.
     */
    private static long m_delay = 10 * 60 * 1000;
    public static long m_bean_interval = 5 * 60 * 1000;

    /**
     * The instance of this class
     */
    private static InstanceMgrService m_instance = null;

    /**
     * The scheduler
     */
    private static Timer scheduler = null;

    
    // get logger
    private static Log log =  LogFactory.getLog(InstanceMgrService.class);

    /**
     * The first object constructed becomes the singleton. Later constructions return at once and
     * create no timer.
     */
    public InstanceMgrService() {
        if (m_instance != null){
            return;
        }
        m_instance = this;
        try {
            // A daemon timer, so pending tasks do not keep the JVM alive. All managers share it.
            scheduler = new Timer("ReclaimTimer", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the instance of this class
     */
    public static InstanceMgrService getInstanceMgrService() {
        if (m_instance == null)
            m_instance = new InstanceMgrService();
        return m_instance;
    }
    
    /**
     * Set the task interval for next schedule. <p>
     * @param tInterval long: interval in second
     */
    public synchronized void setTaskInterval(final long tInterval) {
        // Converts seconds to milliseconds, so 60 becomes 60000. Only tasks scheduled afterwards
        // use it; an already scheduled task keeps its period.
        m_task_interval = tInterval * 1000;
    }


    public long getTaskInterval() {
        return (m_task_interval/1000);
    }

    /**
     * Set intervals for each instanceof timer auto-reclaim.
     * <p>
     */
    public synchronized void setBeanInterval(final long bInterval) {
        // Each manager reads this once, in init().
        m_bean_interval = bInterval * 1000;
    }

    /**
     * Set the delay before the first scheduled task.
     * @param delay long: delay time in second
     */
    public void setDelayTime(final long delay) {
        //set the unit as second
        m_delay = delay * 1000;
    }

    public long getDelayTime() {
        return m_delay/1000;
    }

    public long getBeanInterval() {
        return m_bean_interval /1000;
    }
    /**
     * Ask the JVM to run garbage collection.
     */
    public void reclaimMem() {
        System.gc(); //call JVM garbage collector
    }

    /**
     * To start a periodic timer task
     * @param task TimerTask: task run every task interval after the delay
     */
    public synchronized void schedule(final TimerTask task){
        try {
           // At a fixed rate, late runs are made up by running closer together. Scheduling a
           // cancelled task throws, and the exception is only logged.
           scheduler.scheduleAtFixedRate(task, m_delay , m_task_interval);
        } catch (Exception e) {
            log.error("Error trying to invode executePeriodic.", e);
        }
    }

    public synchronized void cancelSchedule() {
        if (scheduler != null){
            try {
                // purge() only drops cancelled tasks from the queue; the timer and other managers'
                // tasks keep running.
                scheduler.purge();
            } catch (Exception e) {
                log.error("Error trying to invoke cancel.", e);
            }
        }
    }


    /**
     * start the service
     * @throws Exception
     */
    public void startService() throws Exception {
    }

    /**
    * Stop the service
    */
    public void stopService() {
    }


    /**
    * @return the service name
    */
    public String getServiceName() {
        return "InstanceMgrService";
    }
}
