/*
 * Gives tests access to the local PostgreSQL databases. dataSource builds a connection source for
 * a database name, and bind publishes those sources under JNDI names so that code running in the
 * same process can look them up. execute and value each run one SQL statement on a fresh
 * connection that is closed afterwards, and useConfig points the oapath system property at a new
 * temporary folder.
 */
package com.mimelor.test;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Binds the JNDI names the code looks up to the PostgreSQL databases of db/setup.sh, and points
 * oapath at a fresh folder holding a given exoa-config.xml.
 */
public class TestDatabase {

    public static DataSource dataSource(String database) {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl("jdbc:postgresql://127.0.0.1:5432/" + database);
        ds.setUser("exoa");
        ds.setPassword("exoa");
        // With stringtype set to unspecified, the PostgreSQL driver sends string parameters
        // untyped and the server infers their type, so strings can be bound to numeric or date
        // columns.
        ds.setStringType("unspecified");
        return ds;
    }

    /** Binds exoa (as java:comp/env/jdbc/exoa and jdbc/exoa), and exsaas when saas is true. */
    public static SimpleNamingContextBuilder bind(boolean saas) throws Exception {
        // emptyActivatedContextBuilder replaces any context activated earlier with an empty one,
        // so each call starts with only these bindings.
        SimpleNamingContextBuilder builder = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        DataSource exoa = dataSource("exoa");
        builder.bind("java:comp/env/jdbc/exoa", exoa);
        builder.bind("jdbc/exoa", exoa);
        if (saas) {
            builder.bind("java:comp/env/jdbc/exsaas", dataSource("exsaas"));
        }
        return builder;
    }

    /** Writes exoa-config.xml with the given common settings to a new folder and makes it oapath. */
    public static File useConfig(String commonSettings) throws Exception {
        // Each call creates a new temporary folder, so settings written by an earlier call are not
        // read through oapath again.
        File dir = Files.createTempDirectory("oapath").toFile();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<exoa-config>\n  <common>\n    "
                + commonSettings + "\n  </common>\n</exoa-config>\n";
        Files.write(new File(dir, "exoa-config.xml").toPath(), xml.getBytes("UTF-8"));
        System.setProperty("oapath", dir.getPath());
        return dir;
    }

    public static void execute(String database, String sql) throws Exception {
        Connection conn = dataSource(database).getConnection();
        try {
            Statement stmt = conn.createStatement();
            stmt.execute(sql);
            stmt.close();
        } finally {
            conn.close();
        }
    }

    /** The first column of the first row, or null when there is none. */
    public static String value(String database, String sql) throws Exception {
        Connection conn = dataSource(database).getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            // Only the first row is read and later rows are ignored; a SQL NULL in that column
            // also comes back as null.
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }
}
