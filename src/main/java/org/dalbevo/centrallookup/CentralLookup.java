package org.dalbevo.centrallookup;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Event bus of the program: the modules exchange named events through the single instance.
 */
public class CentralLookup {

    /**
     * The single instance shared by all modules. A listener added anywhere hears every event fired
     * anywhere.
     */
    private static final CentralLookup DEFAULT = new CentralLookup();

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public static CentralLookup getDefault() {
        return DEFAULT;
    }

    public void generalAddPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    /**
     * Hands every listener an event with the given name and no values.
     * @param name		Name of the event, e.g. "EVENT_UPDATE_USER_DATA_IN_DB"
     */
    public void generalFirePropertyChange(String name) {
        // Both values are null, and PropertyChangeSupport fires whenever a value is null, so every
        // call reaches the listeners, even the same name twice in a row.
        support.firePropertyChange(name, null, null);
    }

}
