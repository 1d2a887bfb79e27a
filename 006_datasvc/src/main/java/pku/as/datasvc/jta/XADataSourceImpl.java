/*
 * Builds XA connections by wrapping plain JDBC connections in XAConnectionImpl. The setters store
 * the driver class name, URL, credentials and isolation level, which getXAConnection reads on each
 * call. The no-argument form uses the stored user name and password. Each call loads the driver if
 * needed, opens a connection through ConnectionCreator, turns auto-commit off and applies the
 * isolation level if one is set.
 */
package pku.as.datasvc.jta;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.datasvc.ConnectionCreator;

public class XADataSourceImpl implements XADataSource {

	private static Log m_logger = LogFactory.getLog(XADataSourceImpl.class);
	
    private String dataSourceName = null;

    private String url = null;
    
    private String className = null;

    private String userName = null;

    private String password = null;

    /**
     * The value -1 means no level is set, so getXAConnection leaves the connection's default in
     * place.
     */
    private int isolationLevel = -1;

    private int loginTimeout = 60;

    private PrintWriter log = null;

    /**
     * Stays null until Class.forName succeeds, so every call retries the lookup until then.
     */
    private Class driverClass = null;

    public PrintWriter getLogWriter() throws SQLException {
        return log;
    }

    public int getLoginTimeout() throws SQLException {
        return this.loginTimeout;
    }

    public XAConnection getXAConnection() throws SQLException {
        return this.getXAConnection(userName, password);
    }

    public XAConnection getXAConnection(String user, String passwd) throws SQLException {
        if (driverClass == null) {
            try {
                driverClass = Class.forName(className);
                DriverManager.registerDriver((java.sql.Driver) driverClass.newInstance());
            }
            catch (Exception e) {
                // The failure is only logged, and connection creation still goes ahead.
                m_logger.debug("Cannot load JDBC driver : " + e.getMessage());
            }
        }
        Connection conn = ConnectionCreator.createConnection(user, passwd, url);
        try {
            // With auto-commit off, statements are not committed one by one; if this fails, the
            // failure is only logged.
            conn.setAutoCommit(false);
        }
        catch (SQLException e) {
        		m_logger.debug("Unable to disable auto-commit." + e.getMessage());
        }
        //set the isolation level
        if (isolationLevel != -1) {
            try {
                conn.setTransactionIsolation(isolationLevel);
            }
            catch (SQLException e) {
                // A rejected level is reset to -1 for this object. Later connections then skip
                // setting it, and getIsolationLevel returns -1.
                isolationLevel = -1;
            }
        }
        return new XAConnectionImpl(conn);
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        this.log = out;
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        this.loginTimeout = seconds;
    }

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public int getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(int isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	

    /**
     * Writes the same field as setIsolationLevel.
     */
    public void setTransactionIsolation(int isolationLevel) {
        this.isolationLevel = isolationLevel;
    }
}
