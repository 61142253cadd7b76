/*
 * Checks the backup that follows an update event. A daemon built after two list files are written
 * must zip them into a file named after the current minute. It must also trim the backup folder to
 * 301 files, dropping the oldest. 305 empty files with rising modification times stand as older
 * backups.
 */
package org.dalbevo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.dalbevo.Fixtures;
import org.dalbevo.centrallookup.CentralLookup;
import org.dalbevo.databasesync.DatabaseSyncDaemon;
import org.junit.Test;

public class BackupTest {

    @Test
    public void updateEventZipsListFilesAndKeeps301NewestBackups() throws Exception {
        Fixtures.clean();
        Path backupDir = Paths.get(Fixtures.LOCAL.getBackupDirectory());
        for (int i = 0; i < 305; i++) {
            // old i gets modification time (i + 1) * 1,000,000 ms, so old0 is the oldest. With the
            // new zip there are 306 files, and keeping 301 must remove exactly old0 to old4.
            File old = Files.createFile(backupDir.resolve("old" + i + ".sd")).toFile();
            old.setLastModified(1000000L * (i + 1));
        }
        Fixtures.LOCAL.writeMyListToXML(Fixtures.list("Groceries", 0L));
        Fixtures.LOCAL.writeMyListToXML(Fixtures.list("Tools", 0L));
        new DatabaseSyncDaemon();

        // The expected zip name is the current minute in this pattern with .sd appended.
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + ".sd";
        CentralLookup.getDefault().generalFirePropertyChange("EVENT_UPDATE_USER_DATA_IN_DB");

        Path zip = backupDir.resolve(name);
        // Waits up to 10 s for the folder to reach 301 files, ending as soon as it does.
        for (int i = 0; i < 100 && backupDir.toFile().list().length != 301; i++) {
            Thread.sleep(100);
        }
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // Entries are sorted so the check doesn't depend on walk order. Names are relative to
            // the list folder, so they carry no directory prefix.
            List<String> entries = Collections.list(zipFile.entries()).stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
            assertEquals(List.of("Groceries.xml", "Tools.xml"), entries);
        }
        assertEquals(301, backupDir.toFile().list().length);
        for (int i = 0; i < 5; i++) {
            assertFalse(backupDir.resolve("old" + i + ".sd").toFile().exists());
        }
    }

}
