/*
 * Stores the data of each media file as one Java-serialized blob, keyed by its uid, in the
 * FILEDATA table that DatabaseFactory creates. Both methods use the one shared connection and are
 * synchronized on this Db, so their statements never interleave.
 */
package com.seltetec.srv.db;

import com.seltetec.srv.file.FileData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The media database: each FileData, serialized, under its uid. One connection is shared, so the
 * calls are serialized.
 */
public class Db {

	private static final Logger log = LoggerFactory.getLogger(Db.class);

	/**
	 * UID is the primary key, so each uid has at most one row.
	 */
	static final String CREATE = "CREATE TABLE IF NOT EXISTS FILEDATA (UID VARCHAR PRIMARY KEY, DATA BLOB NOT NULL)";
	private static final String SELECT = "SELECT DATA FROM FILEDATA WHERE UID = ?";
	/**
	 * MERGE with KEY (UID) inserts a new row or replaces the data of the existing row, so saving
	 * the same uid twice still leaves one row.
	 */
	private static final String MERGE = "MERGE INTO FILEDATA (UID, DATA) KEY (UID) VALUES (?, ?)";

	private final Connection con;

	Db(final Connection con) {
		this.con = con;
	}

	/**
	 * Null when nothing is stored under uid, or when what is stored can no longer be read (a
	 * FileData of another version): the caller then makes it anew and saves it over.
	 */
	public synchronized FileData getData(final String uid) throws SQLException {
		final byte[] data;
		try (PreparedStatement ps = con.prepareStatement(SELECT)) {
			ps.setString(1, uid);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				data = rs.getBytes(1);
			}
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return (FileData) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			log.debug("Stored data of {} unreadable: {}", uid, e.toString());
			return null;
		}
	}

	public synchronized void saveData(final String uid, final FileData fd) throws SQLException, IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serializing finishes before any statement runs, so an IOException leaves the stored row
		// untouched. Closing the stream before toByteArray flushes all buffered bytes into the
		// blob.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(fd);
		}
		try (PreparedStatement ps = con.prepareStatement(MERGE)) {
			ps.setString(1, uid);
			ps.setBytes(2, bytes.toByteArray());
			ps.executeUpdate();
		}
	}
}
