package org.dalbevo.databasesync;

/**
 * Runs at shutdown to save the version number of the user data.
 */
public class DatabaseSyncOnStop implements Runnable {

	@Override
	public void run() {
		
		DatabaseSyncDaemonFactory.stopDeamon();
		
	}

}
