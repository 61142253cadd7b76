package org.dalbevo.issuetracker;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Reports the issues of the program through java.util.logging */
public class IssueTracker {

    private static final Logger LOG = Logger.getLogger(IssueTracker.class.getName());

    /**
     * Logs the exception, a Major issue at a higher level than a Normal one.
     * @param priority		Priority of the issue
     * @param e				The exception to report
     */
    public static void reportIssue(IssueTrackerConstants.MyPriority priority, Exception e) {
        // Major maps to SEVERE and every other priority to WARNING. The message may be null; the
        // record still carries the stack trace.
        LOG.log(priority == IssueTrackerConstants.MyPriority.Major ? Level.SEVERE : Level.WARNING, e.getMessage(), e);
    }

}
