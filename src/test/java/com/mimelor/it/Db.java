package com.mimelor.it;

import com.mimelor.test.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;

/** Reads one value from the exoa database that the application in Jetty writes. */
class Db {

    static String value(String sql) throws Exception {
        Connection conn = TestDatabase.dataSource("exoa").getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }
}
