// Stand-in for the persistence library's relational API, over JDBC on PostgreSQL: pooled
// connections, the connection a CodeBlock transaction binds to its thread, and select queries.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.management.transaction.PreparedStatementWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    private final ConcurrentLinkedQueue<Connection> idle = new ConcurrentLinkedQueue<>();
    private final List<String> statements = new CopyOnWriteArrayList<>();
    // table name (lower case) -> its columns in table order: {NAME, default expression or null}
    private final Map<String, List<String[]>> columns = new ConcurrentHashMap<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * The thread's transaction connection, or a pooled one. Closing the returned connection gives
     * a pooled one back and leaves a transaction's open.
     */
    public Connection getConnection() throws SQLException {
        Connection tx = TRANSACTION.get();
        Connection real = tx != null ? tx : borrow();
        AtomicBoolean closed = new AtomicBoolean();
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            if (method.getName().equals("close")) {
                if (tx == null && closed.compareAndSet(false, true)) {
                    idle.offer(real);
                }
                return null;
            }
            return invoke(real, method, args);
        });
    }

    private Connection borrow() throws SQLException {
        Connection conn;
        while ((conn = idle.poll()) != null) {
            if (!conn.isClosed()) {
                return conn;
            }
        }
        return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Binds a new transaction's connection to this thread; CodeBlock commits or rolls it back. */
    public Connection beginTransaction() throws SQLException {
        Connection conn = borrow();
        conn.setAutoCommit(false);
        TRANSACTION.set(conn);
        return conn;
    }

    public void endTransaction() throws SQLException {
        Connection conn = TRANSACTION.get();
        TRANSACTION.remove();
        conn.setAutoCommit(true);
        idle.offer(conn);
    }

    /** A statement whose close() also closes the connection it was prepared on. */
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        Connection conn = getConnection();
        PreparedStatement ps;
        try {
            ps = conn.prepareStatement(sql);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class<?>[]{PreparedStatement.class}, (proxy, method, args) -> {
            if (method.getName().equals("close")) {
                ps.close();
                conn.close();
                return null;
            }
            return invoke(ps, method, args);
        });
    }

    public int getPreparedStatementID(String sql) {
        statements.add(sql);
        return statements.size() - 1;
    }

    public PreparedStatementWrapper fetchPreparedStatement(int id) {
        try {
            return new PreparedStatementWrapper(getPreparedStatement(statements.get(id)));
        } catch (Exception e) {
            throw new IllegalStateException("No statement for id " + id, e);
        }
    }

    public ResultSet executeQuery(PreparedStatement ps) throws SQLException {
        return ps.executeQuery();
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
        try {
            if (wrapper != null) {
                wrapper.getPreparedStatement().close();
            }
        } catch (SQLException ignored) {
        }
    }

    public DataSet executeQuery(SelectQuery sq, Connection conn) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = conn.prepareStatement(sq.toSQL(params));
        bind(ps, params);
        return new DataSet(ps, ps.executeQuery());
    }

    public String getSelectSQL(SelectQuery sq) {
        return sq.toSQL(new ArrayList<>());
    }

    public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    /** The table's columns, upper case, in table order, each with its default expression. */
    public List<String[]> getColumns(String table) {
        String name = table.toLowerCase();
        List<String[]> list = columns.get(name);
        if (list == null) {
            list = new ArrayList<>();
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement("SELECT column_name, column_default FROM information_schema.columns"
                         + " WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) {
                ps.setString(1, name);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    list.add(new String[]{rs.getString(1).toUpperCase(), rs.getString(2)});
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the columns of " + table, e);
            }
            if (!list.isEmpty()) {
                columns.put(name, list);
            }
        }
        return list;
    }
}
