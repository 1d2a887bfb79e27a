/*
 * Process-wide registry of Invokers keyed by GUID in a synchronized map. Lookups of unregistered
 * ids return null, and registering an id again replaces the earlier invoker.
 */
package pku.as.container.remoting;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pku.as.utility.GUID;

public class IntraVMInvoker{
	private static Map<GUID, Invoker> invokers = Collections.synchronizedMap(new HashMap<GUID, Invoker>());
	public static Invoker findInvoker(GUID id){
		return invokers.get(id);
	}
	
	public static void registerInvoker(GUID id, Invoker invoker){
		invokers.put(id, invoker);
	}
	
	public static void deRegisterInvoker(GUID id){
		invokers.remove(id);
	}
	
}
