/*
 * Checks two things with real files under target. ApplicationStore reports an archive as modified
 * until its state is saved, again once its timestamp changes, and again once the saved state is
 * deleted. EJBJarVersion reads the EJB version of an ejb-jar.xml from its version attribute or
 * from a 2.0 DOCTYPE, and gives null when there is neither.
 */
package pku.as.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import org.junit.Test;

import pku.as.common.EJBVersion;

/**
 * The archive-change detection of the auto-deploy scan, and the EJB version of ejb-jar.xml.
 */
public class ApplicationStoreTest {

	@Test
	public void archiveIsModifiedUntilSavedAndAgainWhenItChangesOrIsForgotten() throws Exception {
		File dir = new File("target/store-apps");
		dir.mkdirs();
		File ear = new File(dir, "a.ear");
		ear.createNewFile();
		// A fixed timestamp that the later change to 2000000 really alters, even when a.ear is
		// left over from an earlier run and createNewFile does nothing.
		ear.setLastModified(1000000L);
		ApplicationStore store = new ApplicationStore(dir.getPath(), "target/store-deployed");

		assertTrue(store.isModified("a.ear"));
		store.saveInfo("a.ear");
		assertFalse(store.isModified("a.ear"));
		ear.setLastModified(2000000L);
		assertTrue(store.isModified("a.ear"));
		store.saveInfo("a.ear");
		store.deleteInfo("a.ear");
		assertTrue(store.isModified("a.ear"));
	}

	@Test
	public void ejbJarVersionComesFromTheVersionAttributeOrThe20Doctype() throws Exception {
		assertEquals(EJBVersion.V3_0, version("<ejb-jar version=\"3.0\"/>"));
		assertEquals(EJBVersion.V2_1, version("<ejb-jar version=\"2.1\"/>"));
		assertEquals(EJBVersion.V2_0, version("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD "
				+ "Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\"><ejb-jar/>"));
		assertNull(version("<ejb-jar/>"));
	}

	/**
	 * Writes the XML to a new temporary file under target and reads the version through its file
	 * URL. The writer is closed before the read so the whole text is on disk, and target must
	 * already exist for createTempFile.
	 */
	private static EJBVersion version(String xml) throws Exception {
		File f = File.createTempFile("ejb-jar", ".xml", new File("target"));
		FileWriter w = new FileWriter(f);
		w.write(xml);
		w.close();
		URL url = f.toURI().toURL();
		return EJBJarVersion.getEJBJarVersion(url);
	}
}
