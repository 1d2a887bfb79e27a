package pku.as.invocation;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * A request as it travels to the server: the Method, which cannot be serialized, is replaced by a
 * hash of its signature, and the server finds the Method again in the servant's method map.
 */
public class MarshalledInvocationRequest extends InvocationRequestImpl {

	private static final long serialVersionUID = 3526420813592768357L;

	private long methodHash;

	private String methodName;

	private transient Map methodMap;

	public MarshalledInvocationRequest(InvocationRequestImpl request) {
		id = request.id;
		arguments = request.arguments;
		envContext = request.envContext;
		serviceContext = request.serviceContext;
		servantName = request.servantName;
		type = request.type;
		isRemote = request.isRemote;
		isHome = request.isHome;
		jndi = request.jndi;
		icHandle = request.icHandle;
		method = request.method;
		methodHash = calculateHash(method);
		methodName = method.getName();
	}

	/**
	 * The same in every JVM: the first 8 bytes of the SHA-1 digest of the method's name, parameter
	 * types and return type.
	 */
	public static long calculateHash(Method method) {
		StringBuffer sig = new StringBuffer(method.getName()).append('(');
		Class[] params = method.getParameterTypes();
		for (int i = 0; i < params.length; i++)
			sig.append(params[i].getName()).append(',');
		sig.append(')').append(method.getReturnType().getName());
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					sig.toString().getBytes(StandardCharsets.UTF_8));
			long hash = 0;
			for (int i = 0; i < 8; i++)
				hash = (hash << 8) | (digest[i] & 0xFF);
			return hash;
		} catch (Exception e) {
			throw new RuntimeException("Cannot hash method " + sig, e);
		}
	}

	/**
	 * The servant's map: hash ==> Method.
	 */
	public void setMethodMap(Map map) {
		methodMap = map;
	}

	/**
	 * Null when the servant's map has no method of this hash.
	 */
	public Method getHash2Method() {
		return (Method) methodMap.get(Long.valueOf(methodHash));
	}

	public String getMethodName() {
		return methodName;
	}

	public boolean isIntraVM() {
		return false;
	}
}
