/*
 * Checks DatabaseSyncOnStart and DatabaseSyncOnStop through the static field task of
 * DatabaseSyncDaemonFactory, read by reflection. Start must schedule the daemon unless syncenable
 * is "false". Stop must write back the version that start read from UserData.ser.
 */
package org.dalbevo.databasesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.dalbevo.Fixtures;
import org.dalbevo.optionspanel.GeneralSettingsPanel;
import org.junit.After;
import org.junit.Test;
import org.openide.util.NbPreferences;

public class DatabaseSyncOnStartStopTest {

    @After
    public void tearDown() {
        // Removes syncenable so later tests see it unset.
        NbPreferences.forModule(GeneralSettingsPanel.class).remove("syncenable");
    }

    /** The daemon the last start created; cancel() is true only where its timer was scheduled */
    private static DatabaseSyncDaemon daemon() throws Exception {
        // getDeclaredField with setAccessible reaches the field whatever its access; get(null)
        // reads it as a static field.
        Field task = DatabaseSyncDaemonFactory.class.getDeclaredField("task");
        task.setAccessible(true);
        return (DatabaseSyncDaemon) task.get(null);
    }

    @Test
    public void startSchedulesDaemonUnlessSyncDisabled() throws Exception {
        new DatabaseSyncOnStart().run();
        // true shows the first start scheduled its daemon. With syncenable "false", the second
        // start's daemon must answer false.
        assertTrue(daemon().cancel());
        NbPreferences.forModule(GeneralSettingsPanel.class).put("syncenable", "false");
        new DatabaseSyncOnStart().run();
        assertFalse(daemon().cancel());
    }

    @Test
    public void stopSavesVersionThatNextStartReadsBack() throws Exception {
        Fixtures.clean();
        Fixtures.writeVersion(7);
        NbPreferences.forModule(GeneralSettingsPanel.class).put("syncenable", "false");
        new DatabaseSyncOnStart().run();
        // The file is deleted between start and stop, so the 7 read back can only come from the
        // value start kept.
        Files.delete(Fixtures.serFile());
        new DatabaseSyncOnStop().run();
        assertEquals(Integer.valueOf(7), Fixtures.readVersion());
    }

}
