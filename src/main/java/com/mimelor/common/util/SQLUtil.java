/*
 * Wraps JDBC access in a per-instance helper that finds a connection, builds or prepares SQL,
 * binds parameters and returns rows as maps keyed by lowercased column labels. Connections come
 * from a JNDI data source or from DriverManager. A JNDI data source switches per call to the
 * thread's tenant database and is cached by name in a map shared by all instances; DriverManager
 * uses either class-wide or per-instance settings. Table metadata from TableInfo drives insert,
 * update, delete and key-based reads: it decides which map entries are columns, which are keys,
 * and how toSqlObject converts each value. In JNDI mode, calls between beginTransaction and
 * endTransaction share one connection, because getConnection hands that connection out and the
 * close helpers leave it open while auto-commit is off. Every statement passes through
 * transformSqlCase; query and the multi-table getRecordList cap the row count, and query also runs
 * a periodic license check.
 */
package com.mimelor.common.util;

import com.mimelor.common.OAConstant;
import com.mimelor.common.config.ConfigHelper;
import com.mimelor.common.saas.Tenant;
import com.mimelor.common.saas.TenantTokenHolder;
import com.mimelor.exoa.encrypt.AuthControl;
import com.mimelor.exoa.encrypt.IULControl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class SQLUtil {

    /**
     * While true, getConnection takes a fresh connection on each call. Once beginTransaction sets
     * it false, the JNDI branch of getConnection returns transactionConnection instead.
     * endTransaction sets it back to true.
     */
    boolean autoCommit = true;
    /**
     * The connection shared by all calls during a transaction. closeAll and closeConnection never
     * close it while its auto-commit is off, so only endTransaction closes it. setDataSource also
     * fills it, and beginTransaction reuses any connection already here.
     */
    Connection transactionConnection = null;
    /**
     * The JNDI name behind dataSource. It is set only after a lookup succeeds, and getConnection
     * compares it with the tenant's name to decide whether to look up again.
     */
    private String jndiName = null;
    private DataSource dataSource = null;
    /**
     * Shared by all instances and keyed by the name the caller asked for, so each JNDI name goes
     * through InitialContext once per class load. A name found only with the java: prefix is still
     * stored under the plain name.
     */
    private static Map dataSourceCache = Collections.synchronizedMap(new HashMap());
    /**
     * Class-wide DriverManager settings, used when useDefaultConfig is true and useJNDI is false.
     * useJdbcConn writes them from any instance, so the change reaches every instance.
     */
    private static String jdbcUrl = "", jdbcDriver = "", jdbcUser = "", jdbcPassword = "";
    /**
     * Static, so setUseJNDI or useJdbcConn on one instance switches the connection mode for every
     * instance that uses the default configuration.
     */
    private static boolean useJNDI = true;
    /**
     * Per-instance DriverManager settings, filled only by the four-argument getInstance and read
     * only while useDefaultConfig is false.
     */
    private String instanceUrl = "", instanceDriver = "", instanceUser = "", instancePassword = "";
    private boolean useDefaultConfig = true;
    /**
     * Identifier quote marks for databaseName as DBKeyword gives them; both stay empty until
     * initQuote runs after the database is known.
     */
    private String quotePrefix = "", quoteSuffix = "";
    /**
     * Set only by the String constructor. While it is true, getConnection keeps the named data
     * source and does not switch to the thread's tenant database.
     */
    private boolean jndiNameFixed = false;
    /**
     * Either the common/databaseType config value, for the default JNDI name, or the product name
     * a connection's metadata reports. It selects the quoting in DBKeyword.fixKeyword and the
     * quote marks.
     */
    private String databaseName = null;
    /**
     * Static, so one check interval is shared by all instances. Starting 200000 ms ahead of load
     * time means the first check in query comes 7200000 + 200000 ms after the class loads, two
     * hours and 200 seconds.
     */
    private static long lastLicenseCheck = System.currentTimeMillis() + 200000;
    /**
     * While true, query returns an empty list before running its statement.
     */
    private static boolean licenseExpired = false;


    /**
     * 默认采用jndi配置方式访问
     */
    protected SQLUtil() {
        // Resolves the default data source through the shared cache, which also sets jndiName,
        // databaseName and the quotes.
        lookupDataSource(OAConstant.DATASOURCE_EXOA);
    }

    /**
     * 采用指定jndi名的方式配置
     *
     * @param jndiName
     */
    protected SQLUtil(String jndiName) {
        // Set before the lookup so that a connection opened while detecting the database name
        // stays on this data source instead of switching to the tenant's.
        jndiNameFixed = true;
        lookupDataSource(jndiName);
    }

    /**
     * 如果为true，则采用jndi配置方式连接 java:comp/env/jdbc/exoa。
     *
     * @param isTenant
     */
    protected SQLUtil(boolean isTenant) {
        // With false, no lookup happens, so dataSource, jndiName and databaseName stay null. The
        // four-argument getInstance relies on this and then points the instance at its own
        // DriverManager settings.
        if (isTenant)
            lookupDataSource(OAConstant.DATASOURCE_EXOA);
    }

    /**
     * Must run after databaseName is set, because DBKeyword maps that name to the quote marks.
     */
    private void initQuote() {
        quotePrefix = DBKeyword.getQuotePrefix(databaseName);
        quoteSuffix = DBKeyword.getQuoteSuffix(databaseName);
    }

    /**
     * Dates become yyyy-MM-dd HH:mm:ss text, and other values become their toString. A new
     * SimpleDateFormat is made on each call, so threads never share one, since that class is not
     * thread-safe.
     */
    private static String formatValue(Object value) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (value instanceof Date) {
            return formatter.format((Date) value);
        }
        return value.toString();
    }

    /**
     * Resolves the name to a DataSource, first from the shared cache and otherwise through
     * InitialContext, and stores it in the cache. It then records the name and sets databaseName
     * and the quotes. A name that is not found and lacks the java: prefix is retried with that
     * prefix. When both lookups fail, dataSource is null and jndiName keeps its earlier value, so
     * a later getConnection that sees a tenant name different from jndiName tries the lookup
     * again.
     */
    private void lookupDataSource(String jndiName) {
        try {
            if (dataSourceCache != null && dataSourceCache.containsKey(jndiName)) {
                dataSource = (DataSource) dataSourceCache.get(jndiName);
            } else {
                dataSource = (DataSource) new InitialContext().lookup(jndiName);
                if (dataSourceCache == null) {
                    dataSourceCache = Collections.synchronizedMap(new HashMap());
                }
                dataSourceCache.put(jndiName, dataSource);
            }
            this.jndiName = jndiName;
            // Only the default data source counts as the tenant case, where the database type
            // comes from configuration instead of from a live connection.
            initDatabaseName(OAConstant.DATASOURCE_EXOA.equals(jndiName));
        } catch (NamingException e) {
            // The previous data source is dropped, so a name that does not resolve fails instead
            // of reaching another database.
            dataSource = null;
            System.out.println("查找JNDI出错：" + jndiName);
            // Names that already carry java:, or are null, are not retried. Their stack trace is
            // printed, except for the DATASOURCE_EXSAAS name, whose trace is printed only when the
            // DEBUG system property is true.
            if(jndiName == null || jndiName.startsWith("java:")){
                if(OAConstant.DATASOURCE_EXSAAS.equals(jndiName)){
                    if(System.getProperty(OAConstant.DEBUG,"false").equals("true")){
                        e.printStackTrace();
                    }
                }else{
                    e.printStackTrace();
                }
            }else{
            	try {
            		System.out.println("用java:"+jndiName+"进行重试。");
                    // Retries with the java: prefix but caches under the plain name, so the next
                    // lookup of the plain name is served from the cache.
                    dataSource = (DataSource) new InitialContext().lookup("java:"+jndiName);
                    if (dataSourceCache == null) {
                        dataSourceCache = Collections.synchronizedMap(new HashMap());
                    }
                    dataSourceCache.put(jndiName, dataSource);
                    this.jndiName = jndiName;
                    initDatabaseName(OAConstant.DATASOURCE_EXOA.equals(jndiName));
                } catch (NamingException e2) {
                	System.out.println("查找JNDI出错：java:" + jndiName);
                    e2.printStackTrace();
                }
            }            
        }
    }

    /**
     * A null connection leaves databaseName and the quotes alone. If the metadata call fails,
     * databaseName keeps its previous value and initQuote still runs with it.
     */
    private void detectDatabaseName(Connection conn) {
        if (conn == null) return;
        try {
            databaseName = conn.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        initQuote();
    }

    /**
     * For the default data source, the type comes from the common/databaseType setting. Otherwise
     * databaseName keeps any value from an earlier lookup, so a tenant switch on one instance does
     * not detect it again. Only while it is still null is a connection opened, its metadata read
     * and the connection closed.
     */
    private void initDatabaseName(boolean isTenant) {
        if (isTenant)
            databaseName = ConfigHelper.fastGetConfig("common", "databaseType");
        if (databaseName == null) {
            Connection connection = null;
            try {
                connection = getConnection(Connection.TRANSACTION_READ_COMMITTED);
                detectDatabaseName(connection);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // The connection is closed directly rather than through closeConnection, so it is
                // closed whatever its auto-commit state.
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    connection = null;
                }
            }
        } else {
            initQuote();
        }
    }

    /**
     * Gives the key under which TableInfo keeps table metadata. That key is the thread's tenant
     * JNDI name when a tenant is bound and this instance's jndiName otherwise. When JNDI or the
     * default configuration is off, it is the static jdbcUrl.
     */
    private String currentJndiName() {

        String currentName = "";
        if (useDefaultConfig) {
            if (useJNDI) {
                Tenant t = TenantTokenHolder.getTenant();
                if (t == null) {
                    currentName = jndiName;
                } else {
                    currentName = t.getDbJndi();
                }
            } else {
            	currentName=jdbcUrl;
            }
        } else {
        	currentName=jdbcUrl;
        }
        return currentName;
    }

    public static void main(String arg[]) throws Exception {

    }

    /**
     * The connection is taken while autoCommit is still true, so getConnection returns a new
     * pooled connection; setting autoCommit first would hand back the null transactionConnection.
     * A second call, or a connection already placed by setDataSource, reuses
     * transactionConnection. In the DriverManager modes later calls still open their own
     * connections, so only in JNDI mode do they join this transaction.
     */
    public void beginTransaction() throws SQLException {
        // getConnection switches to the thread's tenant before the connection is taken.
        if (transactionConnection == null) {
            transactionConnection = getConnection();
        }
        autoCommit = false;
        transactionConnection.setAutoCommit(false);
    }

    /**
     * Closes in the order result set, statement, connection. The connection is closed only when
     * its auto-commit is on, so a transaction connection survives until endTransaction. A failure
     * becomes a new SQLException whose message embeds the original exception's text.
     */
    public static void closeAll(Connection conn, Statement stmt, ResultSet rs) throws SQLException {
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            if (conn != null) {
                if (conn.getAutoCommit()) {
                    if (!conn.isClosed()) {
                        conn.close();
                        conn = null;
                    }
                }
            }
        } catch (SQLException e) {
            throw new SQLException("Error in SQLUtil closeAll:\n" + e);
        }
    }

    /**
     * Follows the same rule as closeAll: a null, already closed or non-auto-commit connection is
     * left as it is, which keeps transactionConnection open between calls.
     */
    public static void closeConnection(Connection conn) throws SQLException {
        try {
            if (conn == null) {
                return;
            }
            if (!conn.getAutoCommit()) {
                return;
            }
            if (conn == null) {
                return;
            }
            if (conn.isClosed())
                return;
            conn.close();
            conn = null;
        } catch (SQLException e) {
            throw new SQLException("Error in SQLUtil closeConnection:\n" + e);
        }
    }

    /**
     * A null result set is ignored; a close failure is rethrown with the original exception's text
     * in the message.
     */
    public static void closeResultSet(ResultSet rs) throws SQLException {
        try {
            if (rs == null) {
                return;
            }
            rs.close();
            rs = null;
        } catch (SQLException e) {
            throw new SQLException("Error in SQLUtil closeResultSet:\n" + e);
        }
    }

    /**
     * A null statement is ignored; a close failure is rethrown with the original exception's text
     * in the message.
     */
    public static void closeStatement(Statement stmt) throws SQLException {
        try {
            if (stmt == null) {
                return;
            }

            stmt.close();
            stmt = null;
        } catch (SQLException e) {
            throw new SQLException("Error in SQLUtil closeStatement:\n" + e);
        }
    }

    /**
     * Passes no data, so where must be non-empty. It is appended as written, and values fill its
     * placeholders in order.
     */
    public int delete(String tableName, String where, ArrayList values)
            throws SQLException {
        return delete(tableName, null, where, values);
    }

    /**
     * Deletes the row named by the table's key columns, whose values must all be present in data.
     */
    public int delete(String tableName, Map data) throws SQLException {
        return delete(tableName, data, null, null);
    }

    /**
     * Without a where clause, the condition is built from every key column of the table using
     * data's entries with their keys lowercased. A missing key column throws, and any values list
     * passed in is replaced. With a where clause, data is not read. Metadata is looked up under
     * currentJndiName with the table name passed through transformSqlCase, while the SQL uses
     * tableName as given.
     */
    public int delete(String tableName, Map data, String where, ArrayList values)
            throws SQLException {
        int rowAffects = 0;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            Table table = TableInfo.getInstance().getTable(currentJndiName(), conn, transformSqlCase(tableName));
            StringBuffer sql = new StringBuffer("delete from " + tableName);
            if (where == null || "".equals(where)) {
                Map<String, Object> hash = new HashMap();
                for (String key : (Set<String>) data.keySet()) {
                    hash.put(key.toLowerCase(), data.get(key));
                }
                data = null;
                // Rebuilt so that only the key values bound below fill the placeholders, in key
                // order.
                values = new ArrayList();

                sql.append(" where ");
                AbstractList keyList = table.getKeys();
                HashMap dataTypeMap = table.getTypeInfo();
                table = null;
                for (Iterator it = keyList.iterator(); it.hasNext(); ) {
                    String fieldName = (String) it.next();
                    if (hash.containsKey(fieldName)) {
                        String fieldValue = hash.get(fieldName).toString();
                        // A value with a comma after its first character becomes an IN list. For
                        // an id value of 3, '7', 9 the items are 3, 7 and 9, giving id in (?, ?,
                        // ?) with each item converted by the column's type. Each item is trimmed,
                        // loses its outer quotes, and has doubled quotes turned back into one, so
                        // 'it''s' gives it's. A value that starts with a comma stays a single
                        // value.
                        if (fieldValue.indexOf(",") > 0) {
                            String[] items = fieldValue.split(",");
                            sql.append(DBKeyword.fixKeyword(databaseName, fieldName)).append(" in (");
                            for (int j = 0; j < items.length; j++) {
                                String item = items[j].trim();
                                if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
                                    item = item.substring(1, item.length() - 1).replace("''", "'");
                                }
                                sql.append(j == 0 ? "?" : ", ?");
                                values.add(toSqlObject(dataTypeMap, fieldName, item));
                            }
                            sql.append(")");
                        } else {
                            sql.append(DBKeyword.fixKeyword(databaseName, fieldName)).append("=?");
                            values.add(toSqlObject(dataTypeMap, fieldName, hash.get(fieldName)));
                        }
                        // Joins conditions with and; the last key gets none.
                        if (it.hasNext()) {
                            sql.append(" and ");
                        }
                    } else {
                        throw new SQLException("Must has delete condition or table's key value in data!");
                    }
                }
            } else {
                sql.append(" where " + where);
            }
            long begin = System.currentTimeMillis();
            stmt = conn.prepareStatement(transformSqlCase(sql.toString()));
            if (isSqlDebug()) {
                System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
            }
            // A null entry is skipped, which leaves its placeholder unbound.
            if (values != null && values.size() >= 1) {
                for (int k = 0; k < values.size(); k++) {
                    if (values.get(k) != null) {
                        stmt.setObject(k + 1, values.get(k));
                    }
                }
            }
            rowAffects = stmt.executeUpdate();
        } finally {
            // closeConnection leaves the connection open during a transaction, so the delete
            // commits only with endTransaction.
            closeStatement(stmt);
            closeConnection(conn);
        }
        return rowAffects;
    }

    /**
     * Commits, then closes transactionConnection and clears it. If commit throws, the connection
     * stays open and autoCommit stays false, so rollback and another endTransaction can still be
     * called. Without an open transaction, it only resets autoCommit.
     */
    public void endTransaction() throws SQLException {
        if (transactionConnection != null && !transactionConnection.isClosed()) {
            transactionConnection.commit();
            transactionConnection.close();
            transactionConnection = null;
        }
        autoCommit = true;
    }

    public int execute(String sql) throws SQLException {
        return execute(sql, null);
    }

    /**
     * Runs one parameterized update on the connection getConnection gives, which is the
     * transaction connection while one is open, and returns the driver's update count.
     */
    public int execute(String sql, ArrayList params) throws SQLException {
        int rowAffects = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(transformSqlCase(sql));
            if (params != null && params.size() >= 1) {
                for (int i = 0; i < params.size(); i++) {
                    if (params.get(i) != null) {
                        pstmt.setObject(i + 1, params.get(i));
                    }
                }
            }
            long begin = System.currentTimeMillis();
            rowAffects = pstmt.executeUpdate();
            if (isSqlDebug()) {
                System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
            }
        } finally {
            closeStatement(pstmt);
            closeConnection(conn);
        }
        return rowAffects;
    }

    /**
     * Null or blank entries are skipped, so the returned counts line up with the non-blank
     * statements only: three entries with a blank one in the middle yield two counts. A null or
     * empty array throws, while an array of only blank strings runs an empty batch.
     */
    public int[] executeBatch(String[] sqls) throws SQLException {
        if (sqls == null || sqls.length == 0) {
            throw new SQLException("Null SQL!");
        }
        int[] rowAffects = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            for (int i = 0; i < sqls.length; i++) {
                String sql = sqls[i];
                if (sql != null && !"".equals(sql.trim())) {
                    stmt.addBatch(transformSqlCase(sql));
                }
            }

            long begin = System.currentTimeMillis();
            rowAffects = stmt.executeBatch();
            if (isSqlDebug()) {
                System.out.println("SQLUtil batch execute time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
            }
        } finally {
            closeStatement(stmt);
            closeConnection(conn);
        }
        return rowAffects;
    }

    /**
     * Runs one unparameterized statement and returns 1 when its first result is a result set and 0
     * otherwise. The value is not an update count, and any result set is left unread until the
     * statement closes.
     */
    public int executeStatement(String sql) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            long begin = System.currentTimeMillis();
            boolean hasResultSet = stmt.execute(transformSqlCase(sql));
            if (isSqlDebug()) {
                System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
            }
            if (hasResultSet) {
                return 1;
            }
            return 0;
        } finally {
            closeStatement(stmt);
            closeConnection(conn);
        }
    }

    /**
     * Picks the source in this order: JNDI when useDefaultConfig and the static useJNDI are both
     * true, the static jdbc settings when only useDefaultConfig is true, and the instance settings
     * otherwise. Only the JNDI branch returns transactionConnection while autoCommit is false. The
     * other branches open a new connection on every call and detect databaseName again from it.
     */
    public Connection getConnection() throws SQLException {
        if (useDefaultConfig) {
            if (useJNDI) {
                Tenant t = TenantTokenHolder.getTenant();
                // Switches this instance to the tenant's data source when the thread's tenant
                // names a different one. This is skipped for a fixed name and when jndiName is
                // null, as after a failed first lookup, which leaves the null check below to
                // throw.
                if (!jndiNameFixed && t != null && jndiName != null) {
                    if (t.getDbJndi() != null && !jndiName.equals(t.getDbJndi())) {
                        lookupDataSource(t.getDbJndi());
                    }
                }
                if (getDataSource() == null) {
                    throw new SQLException("No DataSource: " + jndiName);
                }
                try {
                    // Any failure from the pool is printed and replaced by a generic SQLException,
                    // so the original message reaches callers only through the printed trace.
                    if (autoCommit)
                        return getDataSource().getConnection();
                    else
                        return transactionConnection;
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new SQLException("No connection to apply!");
                }
            } else {
                try {
                    // The driver class is loaded and instantiated on every call. A missing or
                    // uninstantiable class is printed and rethrown as an SQLException that carries
                    // only its message.
                    Class.forName(jdbcDriver).newInstance();
                    Connection con = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
                    detectDatabaseName(con);
                    return con;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    throw new SQLException(e.getMessage());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    throw new SQLException(e.getMessage());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    throw new SQLException(e.getMessage());
                }
            }
        } else {
            try {
                // Does the same with this instance's settings from the four-argument getInstance.
                Class.forName(instanceDriver).newInstance();
                Connection con = DriverManager.getConnection(instanceUrl, instanceUser, instancePassword);
                detectDatabaseName(con);
                return con;
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new SQLException(e.getMessage());
            }
        }
    }

    /**
     * Only the four standard isolation constants are applied. Any other value, such as -1, leaves
     * the connection's level unchanged, and so does an open transaction, which keeps its level.
     */
    public Connection getConnection(int transactionIsolationLevel)
            throws SQLException {
        Connection conn = getConnection();
        if (conn != transactionConnection && (transactionIsolationLevel == Connection.TRANSACTION_READ_COMMITTED ||
                transactionIsolationLevel == Connection.TRANSACTION_READ_UNCOMMITTED ||
                transactionIsolationLevel == Connection.TRANSACTION_REPEATABLE_READ ||
                transactionIsolationLevel == Connection.TRANSACTION_SERIALIZABLE))
            conn.setTransactionIsolation(transactionIsolationLevel);
        return conn;
    }

    /**
     * Null after a failed lookup and for an instance made by the four-argument getInstance.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Null until a lookup, configuration or an opened connection sets it.
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Each call builds a new instance. The JNDI lookup is served from the shared cache after the
     * first time, but databaseName belongs to the instance. So when common/databaseType is not
     * configured, each new instance opens a connection to detect it.
     */
    public static SQLUtil getInstance() {
        return new SQLUtil();
    }

    /**
     * The returned instance never switches tenants. Unless the name is the default one, its
     * databaseName is detected through a connection when it is created.
     */
    public static SQLUtil getInstance(String jndiName) {
        return new SQLUtil(jndiName);
    }

    /**
     * No JNDI lookup happens, so databaseName and the quotes stay unset until the first
     * getConnection opens a connection and detects them. Every call on this instance opens its own
     * connection, even inside beginTransaction.
     */
    public static SQLUtil getInstance(String url, String driver, String user, String password) {
        SQLUtil util = new SQLUtil(false);
        util.useDefaultConfig = false;
        util.instanceUrl = url;
        util.instanceDriver = driver;
        util.instanceUser = user;
        util.instancePassword = password;
        util.jndiName = null;
        return util;
    }

    /**
     * Returns null for SQL NULL and otherwise a Java object chosen by the column's JDBC type. The
     * DECIMAL, FLOAT, REAL and DOUBLE values are built as BigDecimal from the column's text, so no
     * binary rounding is added on the way.
     */
    public static Object getObjectFromRS(ResultSet rs, ResultSetMetaData rmd,
                                         int columnIndex) throws SQLException {
        Object obj = null;
        // getObject is read first only to test for SQL NULL; the typed getter below reads the
        // column again.
        if (rs.getObject(columnIndex) != null && !rs.wasNull()) {
            switch (rmd.getColumnType(columnIndex)) {
                case Types.BIT:
                    obj = new Boolean(rs.getBoolean(columnIndex));
                    break;
                case Types.TINYINT:
                    obj = new Byte(rs.getByte(columnIndex));
                    break;
                case Types.BIGINT:
                    obj = new Long(rs.getLong(columnIndex));
                    break;
                case Types.SMALLINT:
                    obj = new Short(rs.getShort(columnIndex));
                    break;
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    obj = new BigDecimal(rs.getString(columnIndex));
                    break;
                // DATE columns also come back as Timestamp, so callers get a time part as well.
                case Types.DATE:
                case Types.TIMESTAMP:
                    obj = rs.getTimestamp(columnIndex);
                    break;
                case Types.TIME:
                    obj = rs.getTime(columnIndex);
                    break;
                case Types.CLOB:
                case Types.BLOB:
                    obj = rs.getObject(columnIndex);
                    break;
                case Types.INTEGER:
                    obj = new Integer(rs.getInt(columnIndex));
                    break;
                case Types.NUMERIC:
                    int scale;
                    // Integral NUMERIC columns map by declared precision: 10 to Integer, 5 to
                    // Short, 20 to Long, and any other precision to BigDecimal, which holds every
                    // value. A non-zero scale gives BigDecimal.
                    if ((scale = rmd.getScale(columnIndex)) == 0) {
                        int precision;
                        if ((precision = rmd.getPrecision(columnIndex)) == 10) {
                            obj = new Integer(rs.getInt(columnIndex));
                        } else if (precision == 5) {
                            obj = new Short(rs.getShort(columnIndex));
                        } else if (precision == 20) {
                            obj = new Long(rs.getLong(columnIndex));
                        }else {
                            obj = new BigDecimal(rs.getString(columnIndex));
                        }
                    } else {
                        obj = new BigDecimal(rs.getString(columnIndex));
                    }
                    break;
                // Any other type is read as text. A value of exactly one space becomes the empty
                // string, while longer padded values are kept as they are.
                default:
                    obj = rs.getString(columnIndex);
                    if (obj.equals(" "))
                        obj = "";
                    break;
            }
        }
        return obj;
    }

    /**
     * Turns a 1-based page number into inclusive row numbers, so page 3 of size 20 reads rows 41
     * to 60. The Page gets the total row count from queryPageInfo, not a page count. Page 0 gives
     * a negative start and size 0 gives an end below start, and queryPageInfo rejects both.
     */
    public Page getPage(String sql, ArrayList params, int pageIndex, int pageSize) throws SQLException {
        int start = (pageIndex - 1) * pageSize + 1;
        int end = start + pageSize - 1;
        Map result = queryPageInfo(sql, params, start, end);
        int pageTotal = (Integer) result.get("pageTotal");
        List list = (List) result.get("pageList");
        return new Page(list, pageSize, pageTotal, pageIndex);
    }

    /**
     * start and end are 1-based inclusive row numbers over the whole query, with 0 read as 1.
     * postSql goes after the where clause, for example an order by. The map holds the total row
     * count under pageTotal and the rows under pageList.
     */
    public Map getPageInfo(String tableName, String whereSql, String postSql, ArrayList params,
                           int start, int end) throws NamingException, SQLException {
        if (start > end) {
            throw new SQLException("Start value must be less than end value!");
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ");
        sql.append(tableName);
        if (whereSql != null && !"".equals(whereSql)) {
            sql.append(" where ");
            sql.append(whereSql);
        }
        if (postSql != null && !"".equals(postSql)) {
            sql.append(" ");
            sql.append(postSql);
        }
        return queryPageInfo(sql.toString(), params, start, end);
    }

    /**
     * Builds the same SQL as getPageInfo but returns only the rows from start to end, without the
     * total.
     */
    public ArrayList getPageRecordList(String tableName, String whereSql, String postSql, ArrayList params,
                                       int start, int end) throws SQLException {
        if (start > end) {
            throw new SQLException("Start value must be less than end value!");
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ");
        sql.append(tableName);
        if (whereSql != null && !"".equals(whereSql)) {
            sql.append(" where ");
            sql.append(whereSql);
        }
        if (postSql != null && !"".equals(postSql)) {
            sql.append(" ");
            sql.append(postSql);
        }
        return queryPageList(sql.toString(), params, start, end);
    }

    /**
     * Empty until databaseName is known, and the same holds for getQuoteSuffix.
     */
    public String getQuotePrefix() {
        return quotePrefix;
    }

    public String getQuoteSuffix() {
        return quoteSuffix;
    }

    /**
     * The lowercase select count(*) prefix is what queryRecordCount requires.
     */
    public int getRecordCount(String tableName, String whereSql, ArrayList values)
            throws NamingException, SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from ");
        sql.append(tableName);
        if (whereSql != null && !"".equals(whereSql)) {
            sql.append(" where ");
            sql.append(whereSql);
        }
        return queryRecordCount(sql.toString(), values);
    }

    /**
     * Returns the first row matching whereSql as a map, or null when none matches.
     */
    public Map getRecordInfo(String tableName, String whereSql, ArrayList values)
            throws SQLException {
        Connection conn = null;
        StringBuffer sql = new StringBuffer("");
        try {
            conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
            sql.append("select * from ");
            sql.append(tableName);
            StringBuffer where = new StringBuffer("");
            if (whereSql != null && !"".equals(whereSql)) {
                where.append(" where ");
                where.append(whereSql);
            }
            sql.append(where);
        } finally {
            closeConnection(conn);
        }
        return queryRecordInfo(sql.toString(), values);
    }

    /**
     * Selects one row by its key. Every key column must be present in data, with keys matched in
     * lowercase, and each value is converted to the column's type with toSqlObject. A null or
     * empty map throws before any SQL runs. The connection serves only TableInfo's metadata and
     * goes to closeConnection before queryRecordInfo takes one of its own.
     */
    public Map getRecordInfo(String tableName, Map data) throws SQLException {
        Connection conn = null;
        Table table = null;
        StringBuffer sql = new StringBuffer("");
        ArrayList values = null;
        try {
            conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
            table = TableInfo.getInstance().getTable(currentJndiName(), conn, tableName);
            sql.append("select * from ");
            sql.append(tableName);
            StringBuffer where = new StringBuffer("");
            if (data == null || data.size() < 1) {
                throw new SQLException("No data!");
            }
            Map<String, Object> hash = new HashMap();
            for (String key : (Set<String>) data.keySet()) {
                hash.put(key.toLowerCase(), data.get(key));
            }
            data = null;
            where.append(" where ");
            values = new ArrayList();
            AbstractList keyList = table.getKeys();
            HashMap dataTypeMap = table.getTypeInfo();
            table = null;
            for (Iterator it = keyList.iterator(); it.hasNext(); ) {
                String fieldName = (String) it.next();
                if (hash.containsKey(fieldName)) {
                    where.append(DBKeyword.fixKeyword(databaseName, fieldName)).append("=?");
                    // The and goes in before the value and only when another key follows, so two
                    // keys give id=? and ver=?.
                    if (it.hasNext()) {
                        where.append(" and ");
                    }
                    values.add(toSqlObject(dataTypeMap, fieldName, hash.get(fieldName)));
                } else {
                    throw new SQLException("Must has table's key and value in data!");
                }
            }
            sql.append(where);
        } finally {
            closeConnection(conn);
        }
        return queryRecordInfo(sql.toString(), values);
    }

    /**
     * When whereSql is empty, data must be non-null and hold every key column. Its key values then
     * replace values and are bound as they are, without toSqlObject. With whereSql, data is not
     * read and values fill the placeholders of whereSql.
     */
    public Map getRecordInfo(String tableName, Map data, String whereSql, ArrayList values)
            throws SQLException {
        Connection conn = null;
        Table table = null;
        StringBuffer sql = new StringBuffer("");
        try {
            conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
            table = TableInfo.getInstance().getTable(currentJndiName(), conn, tableName);
            sql.append("select * from ");
            sql.append(tableName);
            StringBuffer where = new StringBuffer(" where ");
            if (whereSql == null || "".equals(whereSql)) {
                Map<String, Object> hash = new HashMap();
                for (String key : (Set<String>) data.keySet()) {
                    hash.put(key.toLowerCase(), data.get(key));
                }
                data = null;
                values = new ArrayList();
                AbstractList keyList = table.getKeys();
                table = null;
                for (Iterator it = keyList.iterator(); it.hasNext(); ) {
                    String fieldName = (String) it.next();
                    if (hash.containsKey(fieldName)) {
                        where.append(DBKeyword.fixKeyword(databaseName, fieldName)).append("=?");
                        if (it.hasNext()) {
                            where.append(" and ");
                        }
                        values.add(hash.get(fieldName));
                    } else {
                        throw new SQLException("Must has query condition or table's key value in data!");
                    }
                }
            } else {
                where.append(whereSql);
            }
            sql.append(where);
        } finally {
            closeConnection(conn);
        }
        return queryRecordInfo(sql.toString(), values);
    }

    /**
     * Goes through query, so the returnQueryNum limit and the license check apply.
     */
    public ArrayList getRecordList(String tableName, String whereSql, String postSql, ArrayList values)
            throws SQLException {

        StringBuffer sql = new StringBuffer();
        sql.append("select * from ");
        sql.append(tableName);
        if (whereSql != null && !"".equals(whereSql)) {
            sql.append(" where ");
            sql.append(whereSql);
        }
        if (postSql != null && !"".equals(postSql)) {
            sql.append(" ");
            sql.append(postSql);
        }
        return query(sql.toString(), values);
    }

    /**
     * Builds a select over several comma-joined tables. Rows are keyed by the lowercased names in
     * alColumn, matched to result columns by position, and values come from getObject without the
     * type mapping of getObjectFromRS. With no column list, the names come from each table's
     * metadata in table order, so select * must return columns in that order. A name found in two
     * tables, such as id, keeps the later table's value.
     */
    public ArrayList getRecordList(ArrayList alTable, ArrayList alColumn,
                                   ArrayList values, String whereSql, String postSql) throws SQLException {
        try {
            if (alTable != null && alTable.size() > 0) {
                StringBuffer sql = new StringBuffer();
                sql.append("select ");
                if (alColumn != null && alColumn.size() > 0) {
                    sql.append(StringUtils.StringArrayToString(alColumn, ","));
                } else {
                    sql.append("*");
                }
                sql.append(" from ");
                Connection conn = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;
                if (alTable != null && alTable.size() > 0) {
                    sql.append(StringUtils.StringArrayToString(alTable, ","));
                } else {
                    throw new SQLException("TableName is null!");
                }
                if (whereSql != null && !"".equals(whereSql)) {
                    sql.append(" where ").append(whereSql);
                }
                if (postSql != null && !"".equals(postSql)) {
                    sql.append(" ").append(postSql);
                }

                //最大查询条数限制
                int returnQueryNum = Integer.MAX_VALUE;
                // A missing or non-numeric setting leaves the limit at Integer.MAX_VALUE, which
                // the row count cannot exceed.
                try {
                    returnQueryNum = Integer.parseInt(ConfigHelper.fastGetConfig("common", "returnQueryNum"));
                } catch (Exception e) {
                }

                try {
                    conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
                    stmt = conn.prepareStatement(transformSqlCase(sql.toString()));
                    if (values != null && values.size() >= 1) {
                        for (int i = 0; i < values.size(); i++) {
                            if (values.get(i) != null) {
                                stmt.setObject(i + 1, values.get(i));
                            }
                        }
                    }
                    long begin = System.currentTimeMillis();
                    rs = stmt.executeQuery();
                    if (isSqlDebug()) {
                        System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
                    }
                    ArrayList result = new ArrayList();
                    Map row = null;
                    Object field = null;
                    Object value = null;
                    int columnCount = 0;
                    if (alColumn == null || alColumn.size() <= 0) {
                        alColumn = new ArrayList();
                        for (int i = 0; i < alTable.size(); i++) {
                            Table table = TableInfo.getInstance().getTable(currentJndiName(), conn, transformSqlCase(alTable.get(i).toString()));
                            for (int j = 0; j < table.getColumnSize(); j++) {
                                alColumn.add(table.getNames().get(j));
                            }
                            columnCount = columnCount + table.getColumnSize();
                        }
                    } else {
                        columnCount = alColumn.size();
                    }
                    int currentRecord = 0;
                    while (rs.next()) {
                        row = new HashMap();
                        for (int i = 0; i < columnCount; i++) {
                            field = alColumn.get(i);
                            value = rs.getObject(i + 1);
                            row.put(((String) field).toLowerCase(), value);
                        }
                        result.add(row);
                        // The row is added before the check, so with a limit of 100 the exception
                        // comes while reading row 101. It is a RuntimeException, not an
                        // SQLException, and the finally block still closes everything.
                        if (++currentRecord > returnQueryNum) {
                            RuntimeException err = new RuntimeException("查询返回的结果集超过" + returnQueryNum + "条，查询sql是" + sql + "，请在exoa-config.xml的common节点配置<returnQueryNum>一次查询返回的记录总数</returnQueryNum>");
                            err.printStackTrace();
                            throw err;
                        }
                    }
                    return result;
                } finally {
                    closeAll(conn, stmt, rs);
                }
            } else {
                throw new SQLException("TableName is null!");
            }
        } finally {
        }
    }

    /**
     * Counts matching rows and reports whether there is at least one.
     */
    public boolean hasRecord(String tableName, String whereSql, ArrayList values)
            throws NamingException, SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from ");
        sql.append(tableName);
        if (whereSql != null && !"".equals(whereSql)) {
            sql.append(" where ");
            sql.append(whereSql);
        }
        return hasRecord(sql.toString(), values);
    }

    /**
     * sql must contain select count(*) spelled that way, in any case, or queryRecordCount throws.
     */
    public boolean hasRecord(String sql, ArrayList values)
            throws NamingException, SQLException {
        int cnt = queryRecordCount(sql, values);
        if (cnt > 0) {
            return true;
        }
        return false;
    }

    /**
     * Inserts the entries of data whose lowercased key is a table column and whose value is not
     * null, writing column names as the map spells them through DBKeyword.fixKeyword. Placeholders
     * and bound values line up because both loops walk the same map with the same filter, so data
     * must not change in between. If no entry qualifies, no placeholder appears and SQLException
     * is thrown before any statement is prepared.
     */
    public int insert(String tableName, Map data) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            Table table = TableInfo.getInstance().getTable(currentJndiName(), conn, transformSqlCase(tableName));
            StringBuffer insertSql = new StringBuffer("insert into " + table.getTableName() + " ( ");
            StringBuffer valuesSql = new StringBuffer(") values (");
            ArrayList fieldList = table.getNames();
            for (String key : (Set<String>) data.keySet()) {
                if (fieldList.contains(key.toLowerCase()) && data.get(key) != null) {
                    insertSql.append(DBKeyword.fixKeyword(databaseName, key)).append(", ");
                    valuesSql.append("?").append(", ");
                }
            }
            // Each deleteCharAt removes the comma of the last ", " and leaves its space. So
            // "insert into t ( a, b, " becomes "insert into t ( a, b " and ") values (?, ?, "
            // becomes ") values (?, ? ".
            insertSql.deleteCharAt(insertSql.length() - 2);
            valuesSql.deleteCharAt(valuesSql.length() - 2);
            insertSql.append(valuesSql.toString());
            insertSql.append(")");
            if (insertSql.toString().indexOf("?") < 0) {
                throw new SQLException("Error in get insert sql :\n" + insertSql.toString());
            }
            int i = 1;
            stmt = conn.prepareStatement(transformSqlCase(insertSql.toString()));
            // Values are converted to each column's JDBC type by toSqlObject, which finds the type
            // by the lowercased key.
            HashMap dataTypeMap = table.getTypeInfo();
            for (String key : (Set<String>) data.keySet()) {
                if (fieldList.contains(key.toLowerCase()) && data.get(key) != null) {
                    stmt.setObject(i, toSqlObject(dataTypeMap, key.toLowerCase(), data.get(key)));
                    i++;
                }
            }
            long begin = System.currentTimeMillis();
            int rowAffects = stmt.executeUpdate();
            if (isSqlDebug()) {
                System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
            }
            return rowAffects;
        } finally {
            closeStatement(stmt);
            closeConnection(conn);
        }
    }

    /**
     * False between beginTransaction and endTransaction.
     */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * Reads common/sqlDebug on every call; only the exact text true turns logging on.
     */
    public static boolean isSqlDebug() {
        String debug = ConfigHelper.fastGetConfig("common", "sqlDebug", "false");
        return "true".equals(debug);
    }

    /**
     * Returns false only when both the static useJNDI and this instance's useDefaultConfig are
     * false.
     */
    public boolean isUseJNDI() {
        if (!useJNDI && !useDefaultConfig) {
            return false;
        }
        return true;
    }

    public ArrayList query(String sql) throws SQLException {
        return query(sql, null);
    }

    /**
     * -1 sets no isolation level beyond READ_COMMITTED.
     */
    public ArrayList query(String sql, ArrayList params) throws SQLException {
        return query(sql, params, -1);
    }

    /**
     * Opens a connection at READ_COMMITTED and, for any tIsolationLevel of 0 or more, sets that
     * level too, even on an open transaction's connection. After binding, it runs the license
     * check and executes. It then turns each row into a map keyed by lowercased column labels,
     * with values from getObjectFromRS.
     */
    public ArrayList query(String sql, ArrayList params, int tIsolationLevel) throws SQLException {
        try {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList result = null;
            try {
                conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
                if (tIsolationLevel > -1) {
                    conn.setTransactionIsolation(tIsolationLevel);
                }
                stmt = conn.prepareStatement(transformSqlCase(sql));
                if (params != null && params.size() >= 1) {
                    for (int i = 0; i < params.size(); i++) {
                        if (params.get(i) != null) {
                            stmt.setObject(i + 1, params.get(i));
                        }
                    }
                }
                long begin = System.currentTimeMillis();
//				对加密锁时间进行判定，如果发现当前时间大于锁上次验证时间两个小时则再次验证锁
                if (licenseExpired)
                    return new ArrayList();
                // Because lastLicenseCheck is static, one passing check covers every instance for
                // the whole interval. A failed check leaves it unchanged, so the next query checks
                // again.
                if ((begin - lastLicenseCheck) > 2 * 60 * 60 * 1000) {
                    IULControl control = AuthControl.getULCtrlInstance();
                    int successTimes = 0;
                    if (control.getLicense() != null) {
                        // Reads getMachineAddress for indexes 0 to 7 and stops after three
                        // matches. Each non-empty decrypted value must equal getMachineCode for
                        // that address, or the query fails at once; empty values are skipped. A
                        // null license, or fewer than three matches, also throws.
                        for (int i = 0; i < 8; i++) {
                            if (successTimes >= 3) {
                                break;
                            }
                            String macAddr = control.getLicense().getMachineAddress(i);
                            String macCode = control.getLicense().getMachineCode(macAddr);
                            String dcrmc = control.getAnalyse().decryptInfo(macAddr);
                            if (!"".equals(dcrmc)) {
                                if (macCode.equals(dcrmc)) {
                                    successTimes++;
                                } else {
                                    throw new SQLException("未获得使用许可权或者使用许可已过期");
                                }
                            }
                        }
                    }
                    if (successTimes < 3) {
                        throw new SQLException("未获得使用许可权或者使用许可已过期");
                    }
                    lastLicenseCheck = begin;
                }
                // begin is taken again so the logged time covers executeQuery only, not the
                // license check.
                begin = System.currentTimeMillis();
                rs = stmt.executeQuery();
                if (isSqlDebug()) {
                    System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
                }
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                result = new ArrayList();
                Map row = null;

                Object field = null;
                Object value = null;
                //最大查询条数限制
                int returnQueryNum = Integer.MAX_VALUE;
                try {
                    // Read on each query after execution; a missing or non-numeric setting means
                    // no limit.
                    returnQueryNum = Integer.parseInt(ConfigHelper.fastGetConfig("common", "returnQueryNum"));
                } catch (Exception e) {
                }
                int currentRecord = 0;
                while (rs.next()) {
                    row = new HashMap();
                    for (int i = 0; i < columnCount; i++) {
                        // Labels reflect aliases, so select count(*) as N gives the key n. A label
                        // used twice keeps the later column's value.
                        field = rsmd.getColumnLabel(i + 1);
                        value = getObjectFromRS(rs, rsmd, i + 1);
                        row.put(((String) field).toLowerCase(), value);
                    }
                    result.add(row);
                    // The count includes the row just added: with returnQueryNum 100, reading row
                    // 101 throws a RuntimeException, and the rows gathered so far are not
                    // returned.
                    if (++currentRecord > returnQueryNum) {
                        RuntimeException err = new RuntimeException("查询返回的结果集超过" + returnQueryNum + "条，查询sql是" + sql + "，请在exoa-config.xml的common节点配置<returnQueryNum>一次查询返回的记录总数</returnQueryNum>");
                        err.printStackTrace();
                        throw err;
                    }
                }
            } finally {
                closeAll(conn, stmt, rs);
            }
            return result;
        } finally {
        }
    }

    /**
     * -1 keeps READ_COMMITTED.
     */
    public Map queryPageInfo(String sql, ArrayList params, int start, int end) throws SQLException {
        return queryPageInfo(sql, params, start, end, -1);
    }

    /**
     * Runs the whole query with a scroll-insensitive cursor and moves to the last row to learn the
     * total count. It then reads rows start to end inclusive, 1-based, with 0 read as 1. For 45
     * rows with start 41 and end 60, pageTotal is 45 and pageList holds rows 41 to 45, and start
     * 50 gives an empty list. A negative start, or a start above end, throws.
     */
    public Map queryPageInfo(String sql, ArrayList params, int start, int end, int tIsolationLevel) throws SQLException {
        try {
            if (start >= 0 && start <= end) {
                Connection conn = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;
                HashMap result = null;
                try {
                    conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
                    if (tIsolationLevel > -1) {
                        conn.setTransactionIsolation(tIsolationLevel);
                    }
                    stmt = conn.prepareStatement(transformSqlCase(sql), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    if (params != null && params.size() >= 1) {
                        for (int i = 0; i < params.size(); i++) {
                            if (params.get(i) != null) {
                                stmt.setObject(i + 1, params.get(i));
                            }
                        }
                    }
                    long begin = System.currentTimeMillis();
                    rs = stmt.executeQuery();
                    if (isSqlDebug()) {
                        System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
                    }
                    ArrayList pageList = new ArrayList();
                    // On an empty result last finds no row and getRow gives 0, so every start
                    // yields an empty list with total 0.
                    rs.last();
                    int pageTotal = rs.getRow();
                    if (start > pageTotal) {
                        result = new HashMap();
                        result.put("pageTotal", new Integer(pageTotal));
                        result.put("pageList", pageList);
                        return result;
                    }
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int columnCount = rsmd.getColumnCount();

                    Map row = null;
                    Object field = null;
                    Object value = null;
                    if (start == 0) {
                        start = 1;
                    }
                    // absolute moves to row start. The loop reads that row and then advances while
                    // rows remain and start, which now counts the next row, is at most end. For
                    // start 1 and end 20 on 45 rows it reads exactly 20.
                    if (rs.absolute(start)) {
                        do {
                            row = new HashMap();
                            for (int i = 0; i < columnCount; i++) {
                                field = rsmd.getColumnLabel(i + 1);
                                value = getObjectFromRS(rs, rsmd, i + 1);
                                row.put(((String) field).toLowerCase(), value);
                            }
                            pageList.add(row);
                            start++;
                        } while (rs.next() && start <= end);
                    }
                    result = new HashMap();
                    result.put("pageTotal", new Integer(pageTotal));
                    result.put("pageList", pageList);
                } finally {
                    closeAll(conn, stmt, rs);
                }
                return result;
            } else {
                throw new SQLException("Start value must be less than end value!");
            }
        } finally {
        }
    }

    /**
     * 分页查询采用在SQL中使用top 或 limit 或 语句类似 ORDER BY id ASC (SKIP 8 LIMIT 18)的效率高于该方法
     *
     * @param sql
     * @param params
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws SQLException
     * @see com.mimelor.common.util.SQLUtil#getPageRecordList(String , String , String , ArrayList , int , int) getPageRecordList
     * @see com.mimelor.common.util.SQLUtil#getPageInfo(String , String , String , ArrayList , int , int) getPageInfo
     */
    public Map queryPageInfoByPageNum(String sql, ArrayList params, int pageIndex, int pageSize) throws SQLException {
        // Unlike the five-argument form, this one corrects bad input: page 0 or below becomes 1
        // and size 0 or below becomes 25. Page 2 of size 25 then covers rows 26 to 50.
        if(pageIndex <= 0) {
        	pageIndex =1;
    	}
        if(pageSize <= 0) {
        	pageSize = 25;
    	}
        int start = (pageIndex - 1) * pageSize + 1;
        int end = start + pageSize - 1;
        return queryPageInfo(sql, params, start, end);
    }

    /**
     * 分页查询采用在SQL中使用top 或 limit 或 语句类似 ORDER BY id ASC (SKIP 8 LIMIT 18)的效率高于该方法
     *
     * @param sql
     * @param params
     * @param pageIndex
     * @param pageSize
     * @param tIsolationLevel
     * @return
     * @throws SQLException
     * @see com.mimelor.common.util.SQLUtil#getPageRecordList(String , String , String , ArrayList , int , int) getPageRecordList
     * @see com.mimelor.common.util.SQLUtil#getPageInfo(String , String , String , ArrayList , int , int) getPageInfo
     */
    public Map queryPageInfoByPageNum(String sql, ArrayList params, int pageIndex, int pageSize, int tIsolationLevel)
            throws SQLException {
        // Input is not corrected here, so page 0 gives a negative start, which queryPageInfo
        // rejects.
        int start = (pageIndex - 1) * pageSize + 1;
        int end = start + pageSize - 1;
        return queryPageInfo(sql, params, start, end, tIsolationLevel);
    }

    /**
     * Pages the same way as queryPageInfo, at READ_COMMITTED only, and returns just the rows; a
     * start beyond the row count gives an empty list.
     */
    public ArrayList queryPageList(String sql, ArrayList params, int start, int end) throws SQLException {
        try {
            if (start >= 0 && start <= end) {
                Connection conn = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
                    stmt = conn.prepareStatement(transformSqlCase(sql), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    if (params != null && params.size() >= 1) {
                        for (int i = 0; i < params.size(); i++) {
                            if (params.get(i) != null) {
                                stmt.setObject(i + 1, params.get(i));
                            }
                        }
                    }
                    long begin = System.currentTimeMillis();
                    rs = stmt.executeQuery();
                    if (isSqlDebug()) {
                        System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
                    }
                    ArrayList pageList = new ArrayList();
                    rs.last();
                    int pageTotal = rs.getRow();
                    if (start > pageTotal) {
                        return pageList;
                    }
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int columnCount = rsmd.getColumnCount();

                    Map row = null;
                    Object field = null;
                    Object value = null;
                    if (start == 0) {
                        start = 1;
                    }
                    if (rs.absolute(start)) {
                        do {
                            row = new HashMap();
                            for (int i = 0; i < columnCount; i++) {
                                field = rsmd.getColumnLabel(i + 1);
                                value = getObjectFromRS(rs, rsmd, i + 1);
                                row.put(((String) field).toLowerCase(), value);
                            }
                            pageList.add(row);
                            start++;
                        } while (rs.next() && start <= end);
                    }
                    return pageList;
                } finally {
                    closeAll(conn, stmt, rs);
                }
            } else {
                throw new SQLException("Start value must be less than end value!");
            }
        } finally {
        }
    }

    /**
     * Only SQL containing select count(*) with exactly that spacing, in any case, is accepted, so
     * select count(1) or select count( * ) throws. The result is the first column of the first
     * row, read as an int.
     */
    public int queryRecordCount(String sql, ArrayList params) throws SQLException {

        try {
            if (sql.toLowerCase().indexOf("select count(*)") < 0) {
                throw new SQLException("Must include 'count(*)', nonlicet sql!");
            }
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            int result = 0;
            try {
                conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
                stmt = conn.prepareStatement(transformSqlCase(sql));
                if (params != null && params.size() >= 1) {
                    for (int i = 0; i < params.size(); i++) {
                        if (params.get(i) != null) {
                            stmt.setObject(i + 1, params.get(i));
                        }
                    }
                }
                long begin = System.currentTimeMillis();
                rs = stmt.executeQuery();
                if (isSqlDebug()) {
                    System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
                }
                rs.next();
                result = rs.getInt(1);
            } finally {
                closeAll(conn, stmt, rs);
            }
            return result;
        } finally {
        }
    }

    /**
     * Returns the first row as a map keyed by lowercased column labels, or null when the query
     * finds nothing, and ignores further rows. The return inside the try still passes through the
     * finally, so everything is closed in both cases.
     */
    public Map queryRecordInfo(String sql, ArrayList params) throws SQLException {
        try {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            Map result = null;
            try {
                conn = getConnection(Connection.TRANSACTION_READ_COMMITTED);
                stmt = conn.prepareStatement(transformSqlCase(sql));
                if (params != null && params.size() >= 1) {
                    for (int i = 0; i < params.size(); i++) {
                        if (params.get(i) != null) {
                            stmt.setObject(i + 1, params.get(i));
                        }
                    }
                }
                long begin = System.currentTimeMillis();
                rs = stmt.executeQuery();
                if (isSqlDebug()) {
                    System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
                }
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                result = new HashMap();
                if (!rs.next()) {
                    return null;
                }
                Object field = null;
                Object value = null;
                for (int i = 0; i < columnCount; i++) {
                    field = rsmd.getColumnLabel(i + 1);
                    value = getObjectFromRS(rs, rsmd, i + 1);
                    result.put(((String) field).toLowerCase(), value);
                }
            } finally {
                closeAll(conn, stmt, rs);
            }
            return result;
        } finally {
        }
    }

    /**
     * Asks TableInfo to refresh metadata for all keys, while refreshDBStructure passes only the
     * key that currentJndiName gives.
     */
    public void refreshAllDBStructure() {
        TableInfo.getInstance().refreshTableInfo();
    }

    public void refreshDBStructure() {
        TableInfo.getInstance().refreshTableInfo(currentJndiName());
    }

    /**
     * Rolls back but leaves the connection open and autoCommit false, so later calls keep using
     * it. endTransaction is still needed to close it and return to per-call connections.
     */
    public void rollback() throws SQLException {
        if (transactionConnection != null && !transactionConnection.isClosed()) {
            transactionConnection.rollback();
        }
    }

    /**
     * Replaces the data source and at once opens a connection into transactionConnection, which
     * beginTransaction then adopts instead of taking its own. A null argument is ignored. The
     * source is not cached and jndiName is unchanged, so a tenant switch in getConnection can
     * replace it.
     */
    public void setDataSource(DataSource dataSource) throws SQLException {
        if (dataSource != null) {
            this.dataSource = dataSource;
            transactionConnection = this.dataSource.getConnection();
        }
    }

    /**
     * Writes the static field, so the mode changes for every instance, not only this one.
     */
    public void setUseJNDI(boolean useJNDI) {
        this.useJNDI = useJNDI;
    }

    /**
     * Converts a value to the Java type for the column's JDBC type. The value is first turned into
     * text, so a Date becomes "yyyy-MM-dd HH:mm:ss". A parse failure, or a field missing from
     * dataTypeMap, throws, so no statement runs with that value lost.
     */
    public static Object toSqlObject(Map dataTypeMap, String fieldName, Object fieldObject) throws SQLException {
        // Runs before the try, so a null value throws NullPointerException directly instead of the
        // wrapped SQLException.
        String text = formatValue(fieldObject);
        Object result = null;
        try {
            switch (((Integer) dataTypeMap.get(fieldName)).intValue()) {
                // BIT, TINYINT and SMALLINT go through Integer.valueOf like INTEGER, so a BIT
                // value must be given as a number such as 1; the text true throws.
                case Types.BIT:
                    result = Integer.valueOf(text);
                    break;
                case Types.TINYINT:
                    result = Integer.valueOf(text);
                    break;
                case Types.SMALLINT:
                    result = Integer.valueOf(text);
                    break;
                case Types.INTEGER:
                    result = Integer.valueOf(text);
                    break;
                case Types.BIGINT:
                    result = Long.valueOf(text);
                    break;
                case Types.FLOAT:
                    result = Float.valueOf(text);
                    break;
                case Types.REAL:
                case Types.DECIMAL:
                    result = new BigDecimal(text);
                    break;
                case Types.DOUBLE:
                    result = Double.valueOf(text);
                    break;
                // NUMERIC is bound as Double, so a value such as 0.1 becomes the nearest double,
                // while DECIMAL and REAL keep exact BigDecimal values.
                case Types.NUMERIC:
                    result = Double.valueOf(text);
                    break;
                // Text longer than 11 characters is read as date and time. Text of 16 characters,
                // as in yyyy-MM-dd HH:mm, gets :00 appended, and longer text such as a formatted
                // Date's yyyy-MM-dd HH:mm:ss is parsed as it is. Shorter text must be yyyy-MM-dd
                // and gives midnight, local time, of that day.
                case Types.DATE:
                    if (text.length() > 11) {
                        if (text.length() <= 16) {
                            text = text + ":00";
                            result = Timestamp.valueOf(text);
                        } else {
                            result = Timestamp.valueOf(text);
                        }
                    } else {
                        result = new Timestamp((java.sql.Date.valueOf(text)).getTime());
                    }
                    break;
                // TIME columns take the same date-based parsing and also produce a Timestamp, so a
                // bare time such as 12:30:00 fails in Date.valueOf and throws.
                case Types.TIME:
                    if (text.length() > 11) {
                        if (text.length() <= 16) {
                            text = text + ":00";
                            result = Timestamp.valueOf(text);
                        } else {
                            result = Timestamp.valueOf(text);
                        }
                    } else {
                        result = new Timestamp((java.sql.Date.valueOf(text)).getTime());
                    }
                    break;
                case Types.TIMESTAMP:
                    if (text.length() > 11) {
                        if (text.length() <= 16) {
                            text = text + ":00";
                            result = Timestamp.valueOf(text);
                        } else {
                            result = Timestamp.valueOf(text);
                        }
                    } else {
                        result = new Timestamp((java.sql.Date.valueOf(text)).getTime());
                    }
                    break;
                // BLOB yields null whatever the input.
                case Types.BLOB:
                    break;
                // Every other type, character columns included, is bound as the text, so a Date
                // reaches such a column formatted.
                default:
                    result = text;
                    break;
            }
        } catch (Exception e) {
            throw new SQLException("Cannot convert the value of " + fieldName + ": " + e);
        }
        return result;
    }

    /**
     * Reads common/sqlCase on every call. The value uppercase or lowercase changes the case of
     * everything outside single-quoted literals, including table names, column names and
     * double-quoted identifiers. A missing or other value returns sql unchanged, and a null sql is
     * returned at once. With sqlDebug on, the SQL that results is printed.
     */
    public static String transformSqlCase(String sql) {
        if (sql == null) return sql;
        String sqlCaseSet = ConfigHelper.fastGetConfig("common", "sqlCase");
        boolean isSqlDebug = isSqlDebug();
        boolean isUpper = false;
        if (sqlCaseSet == null) {
            if (isSqlDebug) {
                System.out.println("SQLUtil query: " + sql);
            }
            return sql;
        } else if ("uppercase".equals(sqlCaseSet)) {
            isUpper = true;
        } else if (!"lowercase".equals(sqlCaseSet)) {
            if (isSqlDebug) {
                System.out.println("SQLUtil query: " + sql);
            }
            return sql;
        }
        boolean fromStr = true;
        // Splitting on single quotes gives parts that alternate between outside and inside string
        // literals, starting outside. Only the outside parts change case, so in lowercase mode
        // "where a='Xy' and B=1" becomes "where a='Xy' and b=1". A doubled quote inside a literal
        // yields an empty part and keeps the alternation. The limit -1 keeps the empty part after a
        // closing quote at the end, so that quote is written back.
        String[] fields = sql.split("'", -1);
        StringBuffer result = new StringBuffer(200);
        for (int i = 0; i < fields.length; i++) {
            if (fromStr) {
                if (isUpper) {
                    result.append(fields[i].toUpperCase()).append("'");
                } else {
                    result.append(fields[i].toLowerCase()).append("'");
                }
            } else {
                result.append(fields[i]).append("'");
            }
            fromStr = !fromStr;
        }
        if (result.length() > 0) {
            // Every part got a trailing quote, one more than the text had, so the last one is
            // removed: select 1 becomes the single part select 1' and is restored here.
            result.deleteCharAt(result.length() - 1);
        }
        String stmt = result.toString();
        if (isSqlDebug) {
            System.out.println("SQLUtil query: " + stmt);
        }
        return stmt;
    }

    /**
     * Updates the row found by the table's key values in data.
     */
    public int update(String tableName, Map data) throws SQLException {
        return update(tableName, data, null, null);
    }

    /**
     * Sets every non-key column present in data, with keys matched in lowercase, and never changes
     * key columns. SET values are bound first and where values after, matching the order of
     * placeholders. For data holding name=x, where id=? and values 5, the statement is update t
     * set name=? where id=? bound to x and 5. Without where, the condition comes from data's key
     * values, each required and converted by type.
     */
    public int update(String tableName, Map data, String where, ArrayList values)
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            Table table = TableInfo.getInstance().getTable(currentJndiName(), conn, transformSqlCase(tableName));
            ArrayList whereValues = values;
            values = new ArrayList();
            StringBuffer sql = new StringBuffer("update " + tableName + " set ");
            String key;
            ArrayList fieldList = table.getNames();
            ArrayList keys = table.getKeys();
            Map dataTypeMap = table.getTypeInfo();
            if (data != null) {
                for (String s : (Set<String>) data.keySet()) {
                    key = s;
                    if (fieldList.contains(key.toLowerCase()) && !keys.contains(key.toLowerCase())) {
                        if (data.get(key) != null) {
                            sql.append(DBKeyword.fixKeyword(databaseName, key)).append("=?, ");
                            values.add(toSqlObject(dataTypeMap, key.toLowerCase(), data.get(key)));
                        } else {
                            sql.append(DBKeyword.fixKeyword(databaseName, key)).append("=?, ");
                            // A null in data writes SQL NULL. The value stored is the marker
                            // __null plus the column's JDBC type code, and the binding loop turns
                            // __null12 into setNull with type 12, which is VARCHAR.
                            values.add("__null" + ((Integer) dataTypeMap.get(key.toLowerCase())).intValue());
                        }
                    }
                }
            }
            // Removes the comma from the final ", ". If no column qualified, no ? is present and
            // the update is refused; a null data map ends here as well.
            sql.deleteCharAt(sql.length() - 2);
            if (sql.toString().indexOf("?") < 0) {
                throw new SQLException("No data need to update!");
            }
            if (where == null || "".equals(where)) {
                Map<String, Object> hash = new HashMap();
                for (String s : (Set<String>) data.keySet()) {
                    key = s;
                    hash.put(key.toLowerCase(), data.get(key));
                }
                Iterator it = keys.iterator();
                sql.append(" where ");
                while (it.hasNext()) {
                    key = (String) it.next();
                    if (data == null || !hash.containsKey(key)) {
                        throw new SQLException("Must has update condition or table's key value in data!");
                    }
                    sql.append(DBKeyword.fixKeyword(databaseName, key)).append("=?");

                    if (it.hasNext()) {
                        sql.append(" and ");
                    }

                    values.add(toSqlObject(dataTypeMap, key, hash.get(key)));
                }
            } else {
                sql.append(" where " + where);
                // where values are appended without conversion, after the SET values.
                if (whereValues != null) {
                    for (int k = 0; k < whereValues.size(); k++) {
                        values.add(whereValues.get(k));
                    }
                }
            }
            stmt = conn.prepareStatement(transformSqlCase(sql.toString()));
            if (values != null && values.size() >= 1) {
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) != null) {
                        // substring(6) drops the six characters of __null and leaves the type
                        // code.
                        if (values.get(i).toString().indexOf("__null") == 0) {
                            stmt.setNull(i + 1, Integer.parseInt(values.get(i).toString().substring(6)));
                        } else {
                            stmt.setObject(i + 1, values.get(i));
                        }
                    }
                }
            }
            long begin = System.currentTimeMillis();
            int rowAffects = stmt.executeUpdate();
            if (isSqlDebug()) {
                System.out.println("SQLUtil query time: " + Long.toString((System.currentTimeMillis() - begin)) + " ms");
            }

            return rowAffects;
        } finally {
            // In a transaction the connection stays open, so the update commits only with
            // endTransaction.
            closeStatement(stmt);
            closeConnection(conn);
        }
    }

    /**
     * Points every default-config instance at DriverManager by writing the static settings and
     * turning off useJNDI; only this instance's jndiName is cleared. currentJndiName then keys
     * metadata by the URL.
     */
    public void useJdbcConn(String url, String driver, String user, String password) {
        synchronized (jdbcDriver) {
            useJNDI = false;
            jdbcUrl = url;
            jdbcDriver = driver;
            jdbcUser = user;
            jdbcPassword = password;
            jndiName = null;
        }
    }
}
