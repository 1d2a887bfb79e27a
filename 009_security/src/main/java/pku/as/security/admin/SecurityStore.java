/*
 * Keeps User objects in a jdbm database file named users.db in the directory given by the
 * ConfigHome system property. Each user is stored under the UTF-8 bytes of its user id, with the
 * Java-serialized User as the value, and each store or delete saves the file at once. reload
 * reopens the file; if that fails it leaves users null, and after that lookups return null and
 * storeObject returns false without touching the database.
 */
package pku.as.security.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

import org.w3c.tools.dbm.jdbm;

import pku.as.services.security.User;

public class SecurityStore {
	/**
	 * Read once when the class loads; if the property is unset, string concatenation makes the
	 * path begin with the text null.
	 */
	private static String CONFIGHOME = System.getProperty("ConfigHome");

	private jdbm users;

	private String dbName =(CONFIGHOME+File.separator+"users.db");

	public SecurityStore() throws Exception {
		load();
	}

	public boolean addUser(User user) throws Exception {
		return storeObject(user.getUserid(), user,1);
	}

	public boolean deleteUser(String userid) throws Exception {
		// When delete reports false, nothing is saved and false goes back to the caller.
		if(!users.delete(userid)) {
			return false;
		}
		users.save();
		return true;
	}

	public User getUser(String userid) {
		if (users == null) {
			return null;
		}
		try {
			return (User) fetchObject(userid);
		}
		catch (IOException ioe) {}
		catch (ClassNotFoundException cnfe) {}
		return null;
	}

	public Enumeration getUsers() {
		if (users == null) {
			return null;
		}
		return getAllObjects();
	}

	public void load() throws Exception {
		users = new jdbm(dbName);
	}

	public void reload() {
		try {
			users = new jdbm(dbName);
		} catch (Exception e) {
			System.err.println("!!!!!!!!! SECURITY DATABASE ERROR !!!!!!!!!");
			e.printStackTrace();
			users = null;
		}
	}

	public void updateUser(User user) throws Exception {
		storeObject((user.getUserid()), user,1);
	}

	private boolean storeObject(String name, Object obj,int mode) throws IOException {
		return storeObject(name.getBytes("UTF8"), obj,mode);
	}

	/**
	 * The result of users.store is not checked; true means only that a database was open.
	 */
	private boolean storeObject(byte[] key, Object obj,int mode) throws IOException {
		if (users == null) {
			return false;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(bos);
		objOut.writeObject(obj);
		objOut.flush();

		users.store(key, bos.toByteArray(), mode);

		users.save();

		return true;
	}

	private Object fetchObject(String name) throws IOException, ClassNotFoundException {
		return fetchObject(name.getBytes("UTF8"));
	}

	public Object fetchObject(byte[] name) throws IOException, ClassNotFoundException {
		byte[] objectBytes = users.fetch(name);
		if (objectBytes == null) {
			return null;
		}
		ObjectInputStream objIn = new ObjectInputStream(new ByteArrayInputStream(objectBytes));
		return objIn.readObject();
	}

	private Enumeration getAllObjects() {
		// Each key is fetched and deserialized only when nextElement is called, so a bad record
		// shows up there as an unchecked exception.
		final Enumeration keys = users.keys();

		// Return an anonymous inner class to query for more objects.
		return new Enumeration() {
			public boolean hasMoreElements() {
				return keys.hasMoreElements();
			}

			public Object nextElement() {
				try {
					byte[] key = (byte[]) keys.nextElement();

					return fetchObject(key);
				} catch (IOException e) {
					throw new RuntimeException("Data format error.");
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Data format error.");
				}
			}
		};
	}
}
