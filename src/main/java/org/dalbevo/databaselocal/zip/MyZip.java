package org.dalbevo.databaselocal.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.issuetracker.IssueTrackerConstants;

/**
 * Zips every file under a folder.
 */
public class MyZip {

    /** The folder to zip */
    private Path folder;

    /** Names of the entries written */
    private List<String> fileList = new ArrayList<String>();

    public MyZip(Path folder) {
        this.folder = folder;
    }

    /**
     * Writes dir/name, a zip of every file under the folder with entry names relative to it.
     * @param dir		directory of the zip file
     * @param name		name of the zip file
     */
    public void zipIt(String dir, String name) {
        // Both streams close on exit. The walk keeps directory handles open until closed.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
                Stream<Path> files = Files.walk(folder)) {
            // Only regular files become entries, so empty folders vanish from the zip. The
            // Iterable cast lets the IOException of Files.copy propagate, which a forEach lambda
            // would not allow.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The name is relative to the folder, e.g. folder/a/b.xml becomes a/b.xml, with
                // the platform's separator.
                String entry = folder.relativize(p).toString();
                out.putNextEntry(new ZipEntry(entry));
                Files.copy(p, out);
                out.closeEntry();
                // The list grows across calls. After an IOException it holds the entries written
                // before the failure.
                fileList.add(entry);
            }
        } catch (IOException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e);
        }
    }

    public List<String> getFileList() {
        return fileList;
    }

}
