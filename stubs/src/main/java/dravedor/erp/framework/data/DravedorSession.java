package dravedor.erp.framework.data;

import dravedor.erp.framework.exception.ERPException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in of the Dravedor platform: the thread's connection to the stand-in database (H2 in
 * memory) and its transaction; ttsbegin nests, the outermost ttscommit commits.
 */
public class DravedorSession {

    private static final String URL = "jdbc:h2:mem:dravedor;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<Integer> LEVEL = ThreadLocal.withInitial(() -> 0);

    public static Connection connection() throws SQLException {
        Connection connection = CONNECTION.get();
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
            CONNECTION.set(connection);
        }
        return connection;
    }

    public static void ttsbegin() {
        try {
            if (LEVEL.get() == 0) {
                connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new ERPException(e.getMessage());
        }
        LEVEL.set(LEVEL.get() + 1);
    }

    public static void ttscommit() {
        LEVEL.set(LEVEL.get() - 1);
        try {
            if (LEVEL.get() == 0) {
                connection().commit();
                connection().setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new ERPException(e.getMessage());
        }
    }
}
