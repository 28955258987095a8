/*
 * Stand-in for the platform's database access, on H2. The URL is the system property epm.db.url
 * (an in-memory database by default); schema.sql runs when the database is first opened.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class DB {

    private static boolean schemaLoaded;

    public static synchronized Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("epm.db.url", "jdbc:h2:mem:epm;DB_CLOSE_DELAY=-1"));
        if (!schemaLoaded) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("runscript from 'classpath:/schema.sql'");
            }
            schemaLoaded = true;
        }
        return connection;
    }

    private static void setParameters(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i];
            statement.setObject(i + 1, value);
        }
    }

    /**
     * The route argument is ignored in this stub, which always uses the single connection from
     * getConnection; in the platform's DB, the route selects which database the batch runs on.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                setParameters(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
