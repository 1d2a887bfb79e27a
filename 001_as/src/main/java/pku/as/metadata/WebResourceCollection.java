package pku.as.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One web resource collection of a security constraint: its URL patterns and HTTP methods (none
 * means every method).
 */
public class WebResourceCollection {

	private List<String> patterns = new ArrayList<String>();

	private List<String> methods = new ArrayList<String>();

	public void addPattern(String pattern) {
		patterns.add(pattern);
	}

	public String[] getPatterns() {
		return patterns.toArray(new String[patterns.size()]);
	}

	public void addMethod(String method) {
		methods.add(method);
	}

	public String[] getMethods() {
		return methods.toArray(new String[methods.size()]);
	}
}
