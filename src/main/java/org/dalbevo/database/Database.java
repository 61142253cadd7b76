package org.dalbevo.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.openide.util.NbPreferences;
import org.dalbevo.database.Account.AccountManager;
import org.dalbevo.database.UserData.UserData;
import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.issuetracker.IssueTrackerConstants;
import org.dalbevo.optionspanel.GeneralSettingsPanel;

/**
 * Access to the central database (schema: src/main/sql/schema.sql). The JDBC URL is the setting dburl of the
 * general settings.
 */
public class Database {

    private static final String SELECT = "SELECT version, computer, xmldata FROM userdata WHERE account = ?";

    private Connection connect() throws SQLException {
        // The setting is read on every connect, so a changed dburl takes effect at the next call.
        return DriverManager.getConnection( NbPreferences.forModule( GeneralSettingsPanel.class ).get("dburl",
                "jdbc:postgresql://localhost:5432/databasesync?user=databasesync&password=databasesync") );
    }

    /**
     * Reads the account's user data from the central database.
     * @return	the server's data, version 0 and no lists when the account has no row; null on a database error
     */
    public UserData callUpdateUserData() {
        try (Connection con = connect()) {
            // The SELECT has one parameter, the account, which read binds as parameter 1. The same
            // holds for its FOR UPDATE form.
            return read(con, SELECT);
        } catch (SQLException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e);
            return null;
        }
    }

    /**
     * Stores the local data under the next version when the server holds the same version as the local
     * data, or no row yet.
     * @param local		the local user data
     * @return	the new version with getDbAccessSuccesful() true, or else the server's data with it false;
     * 			null on a database error
     */
    public UserData callCommitUserData(UserData local) {
        try (Connection con = connect()) {
            con.setAutoCommit(false);
            // FOR UPDATE locks the account's row until commit or rollback, so a second committer
            // waits here and then sees the version stored by this one. With no row yet, the ON
            // CONFLICT clause below turns a row inserted meanwhile into an update.
            UserData server = read(con, SELECT + " FOR UPDATE");
            // Version 0 means no row, since read leaves the default. Any other mismatch means the
            // server moved on: the lock is released and the server's data returned with
            // dbAccessSuccesful still false.
            if (server.getVersionNumber() != 0 && !server.getVersionNumber().equals(local.getVersionNumber())) {
                con.rollback();
                return server;
            }
            // Example: local and server both 3, so 4 is stored.
            int next = local.getVersionNumber() + 1;
            try (PreparedStatement st = con.prepareStatement("INSERT INTO userdata (account, version, computer, xmldata)"
                    + " VALUES (?, ?, ?, ?) ON CONFLICT (account) DO UPDATE"
                    + " SET version = EXCLUDED.version, computer = EXCLUDED.computer, xmldata = EXCLUDED.xmldata")) {
                st.setString(1, AccountManager.getAccountName());
                st.setInt(2, next);
                st.setString(3, local.getComputerName());
                st.setBytes(4, local.xmlData.toByteArray());
                st.executeUpdate();
            }
            con.commit();
            // The result carries no xmlData, only the version, this data's computer and the flag.
            UserData stored = new UserData();
            stored.setVersionNumber(next);
            stored.setComputerName(local.getComputerName());
            stored.setDbAccessSuccesful(true);
            return stored;
        } catch (SQLException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e);
            return null;
        }
    }

    /**
     * When the account has no row, the defaults stay: version 0, this computer's name and empty
     * xmlData.
     */
    private UserData read(Connection con, String sql) throws SQLException {
        UserData data = new UserData();
        try (PreparedStatement st = con.prepareStatement(sql)) {
            st.setString(1, AccountManager.getAccountName());
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    data.setVersionNumber(rs.getInt(1));
                    data.setComputerName(rs.getString(2));
                    data.xmlData.writeBytes(rs.getBytes(3));
                }
            }
        }
        return data;
    }

}
