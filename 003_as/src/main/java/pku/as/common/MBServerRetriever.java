package pku.as.common;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class MBServerRetriever
{
   private static MBeanServer m_MBeanServer = null;

   /**
    * Synchronized so that concurrent first callers still share a single MBean server.
    */
   public static synchronized MBeanServer getMBeanServer()
   {
      if(m_MBeanServer == null)
      {
         m_MBeanServer = MBeanServerFactory.createMBeanServer();
      }
      return m_MBeanServer;
   }
}
