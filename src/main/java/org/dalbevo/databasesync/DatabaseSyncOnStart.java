/*
 * Creates the sync daemon when the platform starts this module.
 */
package org.dalbevo.databasesync;

import org.openide.modules.OnStart;

@OnStart
public class DatabaseSyncOnStart implements Runnable {

	@Override
	public void run() {
		DatabaseSyncDaemonFactory.createDeamon();
	}

}
