package pku.as.datasvc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionCreator {
    private static Log m_logger = LogFactory.getLog(ConnectionCreator.class);

    /**
     * Get a connection on an url, using the optional user and passwd
     * 
     * @param User
     *            the user of the connection
     * @param Passwd
     *            the password of the user
     * @param Url
     *            the url to connect with
     * @return the connection that has to be closed by the caller
     * @throws SQLException
     *             when connection reception fails
     */
    public static Connection createConnection(String User, String Passwd,
            String Url) throws SQLException {
        Connection conn = null;
        try {
            // A null or empty user means only the url is passed to the driver, so any credentials
            // must be in the url itself. Otherwise user and password are both passed.
            if (User == null || User.length() == 0) {
                conn = DriverManager.getConnection(Url);

            } else {
                conn = DriverManager.getConnection(Url, User, Passwd);
            }
            return conn;

        } catch (SQLException sqle) {
            m_logger.debug("Could not get Connection on " + Url + ":\n" + sqle);
            // The thrown exception names only the url and the user. The driver's exception appears
            // only in the debug log.
            throw new SQLException("Could not get Connection on url : " + Url
                    + " for user : " + User);

        }
    }
}
