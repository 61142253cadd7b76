package org.dalbevo.databaselocal;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;

import javax.xml.bind.JAXB;
import javax.xml.bind.DataBindingException;

import org.openide.modules.Places;
import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.issuetracker.IssueTrackerConstants;

/**
 * Knows the directories of the program and reads and writes the XML files of the user's lists.
 */
public class DatabaseLocal {

    /**
     * @return	the platform's user directory
     */
    public String getUserDirectory() {
        return Places.getUserDirectory().getPath();
    }

    /**
     * @return	the directory of the list files, made when missing
     */
    public Path getUserDataDirectory() {
        return folder("userdata").toPath();
    }

    /**
     * @return	the directory of the backup zip files, made when missing
     */
    public String getBackupDirectory() {
        return folder("backup").getPath();
    }

    private File folder(String name) {
        File dir = new File(getUserDirectory(), name);
        // The result of mkdirs is ignored. That makes repeat calls harmless, but a failed creation
        // still returns the path.
        dir.mkdirs();
        return dir;
    }

    /**
     * Reads one list document.
     * @param stream	the XML document
     * @return	the list; a list whose Name is null when the document can't be read
     */
    public static XmlMyList readMyListFromStream(InputStream stream) {
        try {
            // JAXB wraps read and binding failures in DataBindingException. The empty list
            // returned then has a null Name, which callers can test.
            return JAXB.unmarshal(stream, XmlMyList.class);
        } catch (DataBindingException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e);
            return new XmlMyList();
        }
    }

    /**
     * Writes the list into the user data directory, replacing the file of a list of the same name.
     * @param list		the list to write
     */
    public void writeMyListToXML(XmlMyList list) {
        try {
            // The file name is the list name plus ".xml". Two lists with one name share a file,
            // and the later write wins.
            JAXB.marshal(list, getUserDataDirectory().resolve(list.Name + ".xml").toFile());
        } catch (DataBindingException e) {
            // Reported as Major, so it is logged at SEVERE.
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, e);
        }
    }

}
