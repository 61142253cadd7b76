/*
 * Helpers shared by the tests for the program's folders, list files and the conflict dialog. The
 * local version number is kept as a single serialized Integer in UserData.ser under the user
 * directory. Most tests call clean() first, so files left by an earlier test don't count. The
 * dialog helpers poll Window.getWindows() because the daemon tests run a tick in a thread of its
 * own, and that thread opens the dialog.
 */
package org.dalbevo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXB;

import org.dalbevo.databaselocal.DatabaseLocal;
import org.dalbevo.databaselocal.XmlMyList;
import org.dalbevo.databasesyncgui.SyncConflictDialog;

/** Shared steps of the tests: the program's folders, list files and the conflict dialog */
public class Fixtures {

    /**
     * One shared DatabaseLocal. Its directory getters make the folders when they are missing, so
     * clean() can list them even on a fresh user directory.
     */
    public static final DatabaseLocal LOCAL = new DatabaseLocal();

    /** Empties the list and backup folders and removes UserData.ser */
    public static void clean() throws IOException {
        // Only entries directly inside each folder are deleted. Files.delete throws on a non-empty
        // subfolder, and that IOException reaches the calling test.
        for (Path dir : List.of(LOCAL.getUserDataDirectory(), Paths.get(LOCAL.getBackupDirectory()))) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path p : ds) {
                    Files.delete(p);
                }
            }
        }
        // deleteIfExists, so a run that never wrote the file doesn't fail.
        Files.deleteIfExists(serFile());
    }

    public static Path serFile() {
        return Paths.get(LOCAL.getUserDirectory(), "UserData.ser");
    }

    /**
     * Reads back the one Integer object that writeVersion stores, and throws when the file is
     * missing.
     */
    public static Integer readVersion() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(serFile().toFile()))) {
            return (Integer) in.readObject();
        }
    }

    /** Stores the version number of the local data as the daemon does */
    public static void writeVersion(int version) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(serFile().toFile()))) {
            out.writeObject(Integer.valueOf(version));
        }
    }

    /**
     * The updated value is milliseconds since the epoch, so list("Local A", 1000L) is one second
     * after it.
     */
    public static XmlMyList list(String name, long updated) {
        XmlMyList list = new XmlMyList();
        list.Name = name;
        list.Updated = new Date(updated);
        return list;
    }

    /** The XML documents of the lists, concatenated as the list files are */
    public static byte[] xml(XmlMyList... lists) {
        // Each marshal call writes a whole document of its own, so two lists give two documents
        // back to back in one array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (XmlMyList list : lists) {
            JAXB.marshal(list, out);
        }
        return out.toByteArray();
    }

    /** @return the conflict dialog once it is shown, null after 10 s */
    public static SyncConflictDialog shownDialog() throws InterruptedException {
        // 100 rounds of 100 ms give the 10 s limit. Only a visible dialog counts.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof SyncConflictDialog && w.isVisible()) {
                    return (SyncConflictDialog) w;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    public static void click(Container c, String text) throws Exception {
        // invokeAndWait runs the click on the event dispatch thread and returns once the button's
        // listeners have run. get() throws NoSuchElementException when no button has the text.
        SwingUtilities.invokeAndWait(() -> components(c, AbstractButton.class).stream()
                .filter(b -> b.getText().equals(text)).findFirst().get().doClick());
    }

    /**
     * Depth-first walk of the whole tree in getComponents order, each child before its own
     * children. For that reason the first JTextPane found is the one placed first.
     */
    public static <T extends Component> List<T> components(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }

}
