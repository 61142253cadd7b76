package org.dalbevo.databasesync;

/**
 * Runs at startup to create the sync daemon.
 */
public class DatabaseSyncOnStart implements Runnable {

	@Override
	public void run() {
		DatabaseSyncDaemonFactory.createDeamon();
	}

}
