/*
 * Holds one URL pattern, its qualified form and a map from HTTP method name to a new
 * HttpMethodInfo, with one entry made for each name in HttpMethodInfo.HTTPMETHODS at construction.
 */
package pku.as.web.tomcat5;

import java.util.HashMap;
import java.util.Map;

class URLPatternInfo {
    String urlPattern;
    String qualifiedURLPattern;
    Map<String, HttpMethodInfo> httpMethodMap;

    URLPatternInfo(String urlPattern, String qualifiedURLPattern) {
        this.urlPattern = urlPattern;
        this.qualifiedURLPattern = qualifiedURLPattern;
        this.httpMethodMap = new HashMap<String, HttpMethodInfo>();
        for (int i = 0; i < HttpMethodInfo.HTTPMETHODS.length; i++) {
            httpMethodMap.put(HttpMethodInfo.HTTPMETHODS[i],
									new HttpMethodInfo(HttpMethodInfo.HTTPMETHODS[i]));
        }
    }
}
