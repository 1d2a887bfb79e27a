/*
 * Stand-in for org.w3c.tools.dbm.jdbm, written for this project (no registry serves it): a small
 * file-backed map with only the members the user database (SecurityStore) calls.
 */
package org.w3c.tools.dbm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Keys and values are byte arrays, held in memory and written back whole by save(). The file holds
 * the entry count, then per entry the key length, key, value length and value.
 */
public class jdbm {

	private File file;

	/**
	 * Keys as ISO-8859-1 strings, which map each byte to one char and back.
	 */
	private Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();

	/**
	 * Opens the map of the given file; a missing file gives an empty map, created by save().
	 */
	public jdbm(String path) throws IOException {
		file = new File(path);
		if (!file.exists()) {
			return;
		}
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				byte[] key = new byte[in.readInt()];
				in.readFully(key);
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				map.put(toKey(key), value);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Stores the value under the key, replacing any value there (mode 1, the only mode callers
	 * use).
	 */
	public void store(byte[] key, byte[] value, int mode) {
		map.put(toKey(key), value);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public byte[] fetch(byte[] key) {
		return map.get(toKey(key));
	}

	/**
	 * Deletes the entry whose key is the UTF-8 bytes of the name; false when there is none.
	 */
	public boolean delete(String name) {
		return map.remove(toKey(name.getBytes(StandardCharsets.UTF_8))) != null;
	}

	public void save() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(map.size());
			for (Map.Entry<String, byte[]> entry : map.entrySet()) {
				byte[] key = entry.getKey().getBytes(StandardCharsets.ISO_8859_1);
				out.writeInt(key.length);
				out.write(key);
				out.writeInt(entry.getValue().length);
				out.write(entry.getValue());
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The keys as byte arrays.
	 */
	public Enumeration keys() {
		Vector<byte[]> keys = new Vector<byte[]>();
		for (String key : map.keySet()) {
			keys.add(key.getBytes(StandardCharsets.ISO_8859_1));
		}
		return keys.elements();
	}

	private static String toKey(byte[] key) {
		return new String(key, StandardCharsets.ISO_8859_1);
	}
}
