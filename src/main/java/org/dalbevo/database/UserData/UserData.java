package org.dalbevo.database.UserData;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.issuetracker.IssueTrackerConstants;

/**
 * The user data as kept in the central database: the concatenated list files, their version number and
 * the computer that last edited them.
 */
public class UserData {

    /** The concatenated XML list files */
    public ByteArrayOutputStream xmlData = new ByteArrayOutputStream();

    /** Version number of the data, 0 for new data */
    private Integer versionNumber = 0;

    /** Computer that last edited the data, this computer for local data */
    private String computerName;

    /** Flag if the last access to the central database stored the data */
    private boolean dbAccessSuccesful = false;

    /**
     * When the host name can't be resolved, computerName stays null. The failure is reported, not
     * thrown.
     */
    public UserData() {
        try {
            computerName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e);
        }
    }

    /**
     * The value is boxed, so compare it with equals, as Database does, not with ==.
     */
    public Integer getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(Integer versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    /**
     * The flag stays false unless set. Only a stored commit in Database sets it true.
     */
    public boolean getDbAccessSuccesful() {
        return dbAccessSuccesful;
    }

    public void setDbAccessSuccesful(boolean dbAccessSuccesful) {
        this.dbAccessSuccesful = dbAccessSuccesful;
    }

}
