/*
 * Builds the sync daemon at startup, schedules it every second only when the stored syncenable
 * preference reads true (the default when unset), and saves its version number at shutdown.
 */
package org.dalbevo.databasesync;

import java.util.Timer;

import org.openide.util.NbPreferences;
import org.dalbevo.optionspanel.GeneralSettingsPanel;

/** Creates and holds the single DatabaseSyncDaemon */
public class DatabaseSyncDaemonFactory {
	
    private static DatabaseSyncDaemon task = null;     


    public static void createDeamon() {


        Boolean syncEnable = Boolean.valueOf( 
        		NbPreferences.forModule( GeneralSettingsPanel.class ).get("syncenable", 
        				Boolean.toString( true ) ) );


       	// The daemon is built even when sync is disabled, so stopDeamon still writes its stored
       	// version number.
       	task = new DatabaseSyncDaemon();
   		if( syncEnable ) {

           Timer timer;
            timer = new Timer();
            // start the daemon task after 1000 milliseconds and repeat every 1000 milliseconds
            timer.scheduleAtFixedRate(task, 1000L, 1000L);

        }

    }

    public static void stopDeamon(){
    	// Null only if createDeamon never ran.
    	if( task != null) {
    		task.writeSerializedData();
    	}
    }

}
