package pku.as.application;

import java.net.URL;

import org.jdom.Document;

import pku.as.common.EJBVersion;
import pku.as.metadata.marshal.Node;

/**
 * Tells the EJB version of an ejb-jar.xml: its version attribute (2.1, 3.0), else its DOCTYPE
 * (the Enterprise JavaBeans 2.0 DTD), else null.
 */
public class EJBJarVersion {

	public static EJBVersion getEJBJarVersion(URL ejbJarXml) throws Exception {
		Document doc = Node.parse(ejbJarXml.openStream()).getDocument();
		String version = doc.getRootElement().getAttributeValue("version");
		if ("3.0".equals(version))
			return EJBVersion.V3_0;
		if ("2.1".equals(version))
			return EJBVersion.V2_1;
		if (version == null && doc.getDocType() != null
				&& String.valueOf(doc.getDocType().getPublicID()).indexOf("JavaBeans 2.0") >= 0)
			return EJBVersion.V2_0;
		return null;
	}
}
