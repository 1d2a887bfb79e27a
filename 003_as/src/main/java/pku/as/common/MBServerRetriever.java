package pku.as.common;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public class MBServerRetriever
{
   private static MBeanServer m_MBeanServer = null;

   /**
    * The JVM's platform MBean server, which JMX clients reach through local attach or the JDK's
    * remote agent. Synchronized so that concurrent first callers still share a single MBean server.
    */
   public static synchronized MBeanServer getMBeanServer()
   {
      if(m_MBeanServer == null)
      {
         m_MBeanServer = ManagementFactory.getPlatformMBeanServer();
      }
      return m_MBeanServer;
   }
}
