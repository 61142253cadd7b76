package org.dalbevo.issuetracker;

/** Constants of the issue tracker */
public class IssueTrackerConstants {

    /** Priority of a reported issue */
    public enum MyPriority {
        /**
         * IssueTracker logs Normal at WARNING and Major at SEVERE.
         */
        Normal,
        Major
    }

}
