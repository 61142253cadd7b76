/*
 * Checks SyncConflictDialog with local data at version 4 holding two lists and server data at
 * version 6 from laptop. The server data holds two readable lists around one cut-off document.
 * setUserData hands the dialog both sides. The tests read its labels and text panes, or click its
 * buttons through Fixtures.
 */
package org.dalbevo.databasesyncgui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.xml.bind.JAXB;

import org.dalbevo.Fixtures;
import org.dalbevo.database.UserData.UserData;
import org.dalbevo.databaselocal.XmlMyList;
import org.junit.Before;
import org.junit.Test;

public class SyncConflictDialogTest {

    private SyncConflictDialog dialog;

    @Before
    public void setUp() throws Exception {
        Fixtures.clean();
        UserData local = new UserData();
        local.setVersionNumber(4);
        local.xmlData.write(Fixtures.xml(Fixtures.list("Local A", 1000L), Fixtures.list("Local B", 2000L)));
        UserData server = new UserData();
        server.setVersionNumber(6);
        server.setComputerName("laptop");
        server.xmlData.write(Fixtures.xml(Fixtures.list("Server A", 3000L)));
        // A truncated document between two whole ones. The listing must leave it out and still
        // show Server B after it.
        server.xmlData.write("<?xml version=\"1.0\"?><xmlMyList><Name>damaged".getBytes(StandardCharsets.UTF_8));
        server.xmlData.write(Fixtures.xml(Fixtures.list("Server B", 4000L)));
        dialog = new SyncConflictDialog(null, false);
        dialog.setUserData(local, server);
    }

    @Test
    public void showsVersionsComputersAndListsLeavingOutDamagedOnes() {
        List<String> labels = Fixtures.components(dialog, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
        // The two version numbers must appear as label texts.
        assertTrue(labels.containsAll(Arrays.asList("4", "6")));
        List<JTextPane> panes = Fixtures.components(dialog, JTextPane.class);
        // Each pane lists one line per list: the time in this pattern, " - ", then the name. The
        // local pane names this computer because the UserData constructor sets the host name and
        // setUp keeps it.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("Last edited on Computer: " + new UserData().getComputerName() + "\n\n"
                + df.format(1000L) + " - Local A\n" + df.format(2000L) + " - Local B\n", panes.get(0).getText());
        assertEquals("Last edited on Computer: laptop\n\n"
                + df.format(3000L) + " - Server A\n" + df.format(4000L) + " - Server B\n", panes.get(1).getText());
    }

    @Test
    public void useServerWritesServerListsAndTakesServerVersion() throws Exception {
        // Server B's round trip must keep Updated at 4000 ms.
        Fixtures.click(dialog, "Use server data");
        assertEquals(Integer.valueOf(6), dialog.getVersion());
        File[] files = Fixtures.LOCAL.getUserDataDirectory().toFile().listFiles();
        // Only Server A.xml and Server B.xml are expected; the damaged document yields no file.
        assertEquals(2, files.length);
        XmlMyList stored = JAXB.unmarshal(Fixtures.LOCAL.getUserDataDirectory().resolve("Server B.xml").toFile(), XmlMyList.class);
        assertEquals("Server B", stored.Name);
        assertEquals(4000L, stored.Updated.getTime());
    }

    @Test
    public void useLocalWritesNothingAndTakesServerVersion() throws Exception {
        Fixtures.click(dialog, "Use local data");
        // No files are written, yet the version becomes the server's 6. With 6 as local version,
        // callCommitUserData would find the versions equal and store 7.
        assertEquals(Integer.valueOf(6), dialog.getVersion());
        assertArrayEquals(new File[0], Fixtures.LOCAL.getUserDataDirectory().toFile().listFiles());
    }

}
