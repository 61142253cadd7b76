/*
 * Runs DatabaseSyncDaemon against a real PostgreSQL userdata table under one test account. Each
 * test starts from empty local folders, no UserData.ser and an empty table. It then sets a server
 * row and a local version, fires update events through CentralLookup and calls run() directly or
 * in a thread of its own. The test's own connection reads the row back or holds row locks. Tests
 * that expect the conflict dialog answer it through Fixtures, so the daemon thread can finish.
 */
package org.dalbevo.databasesync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalbevo.Fixtures;
import org.dalbevo.centrallookup.CentralLookup;
import org.dalbevo.database.UserData.UserData;
import org.dalbevo.databasesyncgui.SyncConflictDialog;
import org.dalbevo.optionspanel.GeneralSettingsPanel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openide.util.NbPreferences;

/** The daemon's jobs against the central database that .ci/run prepares */
public class DatabaseSyncDaemonTest {

    private static final String ACCOUNT = "daemon-test";

    private Connection con;

    @Before
    public void setUp() throws Exception {
        Fixtures.clean();
        NbPreferences.forModule(GeneralSettingsPanel.class).put("account", ACCOUNT);
        // A connection of the test's own, apart from the ones the daemon opens. Its URL is the
        // default that Database.connect falls back to once dburl is removed.
        con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/databasesync?user=databasesync&password=databasesync");
        con.createStatement().execute("DELETE FROM userdata");
    }

    @After
    public void tearDown() throws Exception {
        // Removing dburl restores Database's default URL after the unreachable-database test.
        NbPreferences.forModule(GeneralSettingsPanel.class).remove("account");
        NbPreferences.forModule(GeneralSettingsPanel.class).remove("dburl");
        con.close();
    }

    /**
     * Upsert of the account's row with computer 'laptop'. On conflict only version and xmldata
     * change, so the computer stays as first inserted. The values follow the table's column order,
     * since no column list is given.
     */
    private void serverRow(int version, byte[] xml) throws Exception {
        try (PreparedStatement st = con.prepareStatement("INSERT INTO userdata VALUES (?, ?, 'laptop', ?)"
                + " ON CONFLICT (account) DO UPDATE SET version = EXCLUDED.version, xmldata = EXCLUDED.xmldata")) {
            st.setString(1, ACCOUNT);
            st.setInt(2, version);
            st.setBytes(3, xml);
            st.executeUpdate();
        }
    }

    /**
     * Reads the first row; assertTrue fails the test when the table is empty. The statement stays
     * open until tearDown closes the connection.
     */
    private ResultSet row() throws Exception {
        ResultSet rs = con.createStatement().executeQuery("SELECT version, computer, xmldata FROM userdata");
        assertTrue(rs.next());
        return rs;
    }

    /** Runs the daemon as its timer does, in a thread of its own, since a conflict blocks it in the dialog */
    private static Thread tick(DatabaseSyncDaemon daemon) {
        Thread t = new Thread(daemon);
        t.start();
        return t;
    }

    @Test
    public void uploadsChangedListsAndTakesNewVersion() throws Exception {
        Fixtures.LOCAL.writeMyListToXML(Fixtures.list("Groceries", 0L));
        DatabaseSyncDaemon daemon = new DatabaseSyncDaemon();
        // After the event, run() is called twice. The row must then hold version 1 (local 0 + 1 in
        // callCommitUserData), this computer's host name and the exact bytes of the one list file,
        // and UserData.ser must hold 1.
        CentralLookup.getDefault().generalFirePropertyChange("EVENT_UPDATE_USER_DATA_IN_DB");
        daemon.run();
        daemon.run();
        ResultSet rs = row();
        assertEquals(1, rs.getInt(1));
        assertEquals(new UserData().getComputerName(), rs.getString(2));
        assertArrayEquals(Files.readAllBytes(Fixtures.LOCAL.getUserDataDirectory().resolve("Groceries.xml")), rs.getBytes(3));
        assertEquals(Integer.valueOf(1), Fixtures.readVersion());
    }

    @Test
    public void updateDuringCommitIsUploadedAtNextTick() throws Exception {
        // Server and local both at version 1, so the first run finds them in step.
        serverRow(1, Fixtures.xml(Fixtures.list("Groceries", 0L)));
        Fixtures.writeVersion(1);
        DatabaseSyncDaemon daemon = new DatabaseSyncDaemon();
        daemon.run();
        CentralLookup.getDefault().generalFirePropertyChange("EVENT_UPDATE_USER_DATA_IN_DB");
        // the row lock held here keeps the daemon's commit waiting until the second update has come
        con.setAutoCommit(false);
        con.createStatement().executeQuery("SELECT * FROM userdata FOR UPDATE");
        Thread t = tick(daemon);
        // pg_locks shows a request with granted false while a session waits, so the loop polls up
        // to 10 s until the daemon's SELECT ... FOR UPDATE is blocked.
        String waiting = "SELECT 1 FROM pg_locks WHERE NOT granted";
        for (int i = 0; i < 100 && !con.createStatement().executeQuery(waiting).next(); i++) {
            Thread.sleep(100);
        }
        // A second change arrives while the first commit is still waiting.
        Fixtures.LOCAL.writeMyListToXML(Fixtures.list("Hardware", 0L));
        CentralLookup.getDefault().generalFirePropertyChange("EVENT_UPDATE_USER_DATA_IN_DB");
        // Releasing the lock lets the blocked commit see server 1 equal to local 1 and store 2.
        // The extra run must then upload the second change as 3.
        con.commit();
        t.join(10000);
        daemon.run();
        assertEquals(3, row().getInt(1));
    }

    @Test
    public void versionsInStepOpenNoDialog() throws Exception {
        serverRow(3, Fixtures.xml(Fixtures.list("Groceries", 0L)));
        Fixtures.writeVersion(3);
        // Versions are equal, so the tick thread must end within 5 s. If it is still alive, it is
        // taken as blocked.
        Thread t = tick(new DatabaseSyncDaemon());
        t.join(5000);
        assertFalse("a dialog blocks the tick", t.isAlive());
    }

    @Test
    public void newerServerVersionReplacesListsWhenUserTakesServerData() throws Exception {
        // Server at 5 and local at 2, with a different local list, make the versions disagree.
        serverRow(5, Fixtures.xml(Fixtures.list("Server list", 0L)));
        Fixtures.writeVersion(2);
        Fixtures.LOCAL.writeMyListToXML(Fixtures.list("Local list", 0L));
        AtomicBoolean reload = new AtomicBoolean();
        // Records whether any EVENT_RELOAD_USER_DATA arrived. The OR keeps the flag true once set,
        // whatever events come after.
        CentralLookup.getDefault().generalAddPropertyChangeListener(e -> reload.set(reload.get() || e.getPropertyName().equals("EVENT_RELOAD_USER_DATA")));
        Thread t = tick(new DatabaseSyncDaemon());
        Fixtures.click(Fixtures.shownDialog(), "Use server data");
        t.join(10000);
        // After "Use server data" the server's list must be a file, the local version must be 5,
        // and a reload event must have been fired.
        assertTrue(Files.exists(Fixtures.LOCAL.getUserDataDirectory().resolve("Server list.xml")));
        assertEquals(Integer.valueOf(5), Fixtures.readVersion());
        assertTrue(reload.get());
    }

    @Test
    public void conflictingUploadChangesNothingAndOpensDialog() throws Exception {
        byte[] serverXml = Fixtures.xml(Fixtures.list("Other computer", 0L));
        serverRow(2, serverXml);
        Fixtures.writeVersion(2);
        DatabaseSyncDaemon daemon = new DatabaseSyncDaemon();
        // First run with server and local both at 2. The row then moves to 3 with the same bytes,
        // as if another computer had committed.
        daemon.run();
        serverRow(3, serverXml);
        Fixtures.LOCAL.writeMyListToXML(Fixtures.list("Local list", 0L));
        CentralLookup.getDefault().generalFirePropertyChange("EVENT_UPDATE_USER_DATA_IN_DB");
        // The commit now finds server 3 against local 2. Database.callCommitUserData rolls back
        // and returns the server data, and the dialog is expected.
        Thread t = tick(daemon);
        SyncConflictDialog dialog = Fixtures.shownDialog();
        assertNotNull(dialog);
        // The rollback must leave the row at version 3 with the other computer's bytes.
        ResultSet rs = row();
        assertEquals(3, rs.getInt(1));
        assertArrayEquals(serverXml, rs.getBytes(3));
        // Answering the dialog lets the tick thread finish; join waits up to 10 s.
        Fixtures.click(dialog, "Use local data");
        t.join(10000);
    }

    @Test
    public void unregisteredUserSendsNothing() throws Exception {
        // With no account, AccountManager.isRegistered() is false, and the table must stay empty
        // after two runs.
        NbPreferences.forModule(GeneralSettingsPanel.class).remove("account");
        Fixtures.LOCAL.writeMyListToXML(Fixtures.list("Groceries", 0L));
        DatabaseSyncDaemon daemon = new DatabaseSyncDaemon();
        CentralLookup.getDefault().generalFirePropertyChange("EVENT_UPDATE_USER_DATA_IN_DB");
        daemon.run();
        daemon.run();
        assertFalse(con.createStatement().executeQuery("SELECT * FROM userdata").next());
    }

    @Test
    public void unreachableDatabaseIsTriedAgainAtNextTick() throws Exception {
        // A URL on port 1, where the connection is expected to fail. The first run then finds no
        // database, and the runs after dburl is removed must still upload version 1.
        NbPreferences.forModule(GeneralSettingsPanel.class).put("dburl", "jdbc:postgresql://localhost:1/databasesync");
        Fixtures.LOCAL.writeMyListToXML(Fixtures.list("Groceries", 0L));
        DatabaseSyncDaemon daemon = new DatabaseSyncDaemon();
        CentralLookup.getDefault().generalFirePropertyChange("EVENT_UPDATE_USER_DATA_IN_DB");
        daemon.run();
        NbPreferences.forModule(GeneralSettingsPanel.class).remove("dburl");
        daemon.run();
        daemon.run();
        assertEquals(1, row().getInt(1));
    }

}
