/*
 * Saves the daemon's version number when the platform stops this module.
 */
package org.dalbevo.databasesync;

import org.openide.modules.OnStop;

@OnStop
public class DatabaseSyncOnStop implements Runnable {

	@Override
	public void run() {
		
		DatabaseSyncDaemonFactory.stopDeamon();
		
	}

}
