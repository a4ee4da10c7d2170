/*
 * Owns the single JDBC connection to the file-based H2 database and the Db built on it. start
 * opens the connection and creates the table, getDb hands out the Db, and shutdown closes the
 * connection. All three methods are synchronized, so getDb never sees a half-started state.
 */
package com.seltetec.srv.db;

import com.seltetec.srv.Cfg;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.DeleteDbFiles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the embedded H2 database "media" in Cfg.DATA_DIR on start and closes it on shutdown. With
 * -Dcom.seltetec.newdb=true (Cfg.NEWDB) its files are deleted first, so it starts empty.
 */
public class DatabaseFactory {

	private static final Logger log = LoggerFactory.getLogger(DatabaseFactory.class);

	private static final String NAME = "media";

	private Connection con;
	private Db db;

	public DatabaseFactory() {
	}

	public synchronized void start() throws SQLException {
		final String dir = Cfg.DATA_DIR.getAbsolutePath();
		if (Cfg.NEWDB.get()) {
			log.debug("New database: deleting {} in {}", NAME, dir);
			// Runs before connecting, so the connection that follows creates fresh files. The last
			// argument is quiet mode, so no messages are printed.
			DeleteDbFiles.execute(dir, NAME, true);
		}
		// With dir "/data" the URL is "jdbc:h2:/data/media", and H2 adds its own file suffix.
		con = DriverManager.getConnection("jdbc:h2:" + new File(dir, NAME).getPath(), "sa", "");
		try (Statement st = con.createStatement()) {
			// The table exists before the Db is published, so the first query cannot hit a missing
			// table.
			st.execute(Db.CREATE);
		}
		db = new Db(con);
	}

	/**
	 * Null until started, and again after shutdown.
	 */
	public synchronized Db getDb() {
		return db;
	}

	public synchronized void shutdown() {
		// Cleared first, so getDb returns null even if closing fails. The connection reference is
		// dropped after a failed close too.
		db = null;
		if (con == null) return;
		try {
			con.close();
		} catch (SQLException e) {
			log.warn("Database close: {}", e.toString());
		}
		con = null;
	}
}
