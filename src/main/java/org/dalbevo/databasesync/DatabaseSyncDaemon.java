package org.dalbevo.databasesync;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dalbevo.backup.Backup;
import org.dalbevo.centrallookup.CentralLookup;
import org.dalbevo.database.Account.AccountManager;
import org.dalbevo.database.Database;
import org.dalbevo.database.UserData.UserData;
import org.dalbevo.databaselocal.DatabaseLocal;
import org.dalbevo.databasesyncgui.SyncConflictDialog;
import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.issuetracker.IssueTrackerConstants;

/**
 * Daemon managing the synchronization to the central database. A task is started to check periodically for new
 * synchronized data.
 *
 *
 */
public class DatabaseSyncDaemon extends TimerTask {

	/** Object knowiung the directories of the program */
	private DatabaseLocal	dbLocal;

	/** Object checking for synchronization issues */
    private Database		db;

    /** Directory with user data */
    private Path			dir;

    /** Flag if there are new user data files to synchronize */
    private boolean 		needToUploadLists = false;

    /** Flag if the user data has been downloaded from the central server */
    private boolean			haveUserDataFromServer = false;

    /** The user data */
    private UserData 		userData;

    /** Local backup of the user data */
    private Backup			backup;

    /** Constructor for the Daemon class */
    public DatabaseSyncDaemon() {
    	
    	// Order matters: dbLocal must exist before the directories are read, and userData before
    	// readSerializedData sets its version.
    	dbLocal 	= new DatabaseLocal();
    	db 			= new Database();
    	dir 		= dbLocal.getUserDataDirectory();
    	
    	// register an event listener to be informed when there are new files to upload
        CentralLookup.getDefault().generalAddPropertyChangeListener( new EventUpdateUserData() );
        userData 	= new UserData( );
        backup 		= new Backup( dbLocal.getBackupDirectory(), dbLocal.getUserDataDirectory() );
        // read the last version number
        readSerializedData();

    }

    /**
     * Overridden method of the TimerTask. Called when this task is stopped
     */
    @Override
    public boolean cancel() {
        return super.cancel();
    }

    /**
     * Overridden method of the TimerTask. Task is run periodically. If there are new files to
     * synchronize, these files are commited to the central server.
     */
    @Override
    public void run() {

        // we only synchronize when the user of the program has been registered
        if( !AccountManager.isRegistered()) {
        	return;
        }
        
        // Uploads wait until the server data has been matched once; until then every tick retries
        // the download.
        if( haveUserDataFromServer) {
        	if( needToUploadLists){
                // The flag is cleared before the commit, so an update event during the commit is
                // uploaded at the next tick; a failed upload is not retried until the next update event.
                uploadLists(false);
                commitUserData();
            }
        } else {
        	// download user data from the server
        	haveUserDataFromServer = updateUserData();
        }

    }

    /**
     * Updates	the local user data with the data from the central server
     * @return	true if the synchronization was successful, false otherwise
     */
    private boolean updateUserData(){
    	
    	UserData data = db.callUpdateUserData();
    	
        if ( data == null ){
            return false;
        }

        int version 		= data.getVersionNumber();
        int localVersion 	= userData.getVersionNumber();

        // if the version number from the server is the same as the local version number, the synchronization was
        // successful. Otherwise there may be more recent data on the server. 
        if( version == localVersion ){
            return true;
        } else {
        	// inform the user that there are more recent versions of his lists on the server
            informUser( data );
            // Returning false keeps the download running on the next tick, so the dialog may come
            // up again each second until the versions match.
            return false;
        }
    }

    /**
     * Informs the user about statuses and possible conflicts
     * @param data 		The UserData object to load the adequate user data
     */
    private void informUser(UserData data){

        // The dialog is built on the timer thread and shown on the EDT; invokeAndWait blocks this
        // thread until the modal dialog closes.
        final SyncConflictDialog dialog = new SyncConflictDialog( new JFrame() , true);

        // we let the window appear at the center of the screen
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        double x = (d.getWidth() - dialog.getWidth()) / 2;
        double y = (d.getHeight() - dialog.getHeight()) / 2;
        dialog.setLocation((int) x, (int) y);

        try {
            userData.xmlData.flush();
        } catch (IOException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e );
        }
        // The buffer is refilled from the XML files on disk, so the dialog and the server see what
        // is currently stored locally.
        userData.xmlData.reset();
        userData.xmlData = readLocalXmlFiles();

        try {
        	
            SwingUtilities.invokeAndWait( new Runnable() {
                @Override
                public void run() {
                    
                	dialog.setUserData( userData, data );
                    dialog.setVisible(true);
                
                }
            });
            dialog.getOwner().dispose();
            
            // 	depending on the conflict handling of the user in the GUI, we can have the situation where the
            //	user want to overwrite local data (i.e. local stock lists) with more recent data from the 
            //	server.
            if( dialog.getVersion() != null ){
            	
                // update the version number of the local data with the version number from the central db
                userData.setVersionNumber( dialog.getVersion() );
                // update the version number in the serialized file
                writeSerializedData();
                // write data to the stock list files
                CentralLookup.getDefault().generalFirePropertyChange( "EVENT_RELOAD_USER_DATA" );

            }

        } catch (InterruptedException | InvocationTargetException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e );
        }
        
    }

    /**
     * Commits user data to the central server
     */
    private void commitUserData(){

        try {
            userData.xmlData.flush();
            } catch (IOException e) {
                IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e );
        }

        userData.xmlData.reset();
        userData.xmlData = readLocalXmlFiles();

        // callCommitUserData returns also new user data on the server if there are conflicts. In that case,
        // the returned data informs the user about consequences of the conflict
        UserData returnedData = db.callCommitUserData( userData );
        // something went wrong, data could not be commited to the server
        if( returnedData == null) return;

        if( returnedData.getDbAccessSuccesful() ) {
            // adapt the version number to the new version of the db
            userData.setVersionNumber( returnedData.getVersionNumber() );
            userData.setComputerName( returnedData.getComputerName() );
            // write the version number to the serialized file
            writeSerializedData();
        } else {
            informUser( returnedData );
        }
	}

	
    /**
     * Called from the event listener thread, and from run() to clear the flag before a commit.
     */
    private synchronized void uploadLists(boolean b) {
    	needToUploadLists = b;
    } 

    /**
     * Reads all local XML files of the user data directory and appends their contents.
     * 
     * @return		Byte array with the xml data read on the local computer
     */
    private ByteArrayOutputStream readLocalXmlFiles(){

        ByteArrayOutputStream	data = new ByteArrayOutputStream();

        // Only files ending in ".xml" directly in the user data directory are read, in directory
        // order, and concatenated with no separator.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream( dir, "*.{xml}")) {

            for (Path p : ds) {

                String filename = p.getParent().toString() + File.separator + p.getFileName().toString();
               
                File file = new File( filename );
                try (InputStream dataStream = new FileInputStream (file)) {
                      	long length = file.length();
                        byte[] bytes = new byte[(int) length];
                        // Files over 2 GB overflow the int cast.
                        dataStream.readNBytes(bytes, 0, bytes.length);
                        // A file that fails to read is reported and left out, so the result can
                        // hold only some of the files.
                        data.write( bytes );

                } catch (FileNotFoundException e) {
                	IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e );
                } catch (IOException e) {
                	IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e );
                }
              
            }

        } catch (IOException x) {
        	IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, x );
        }
      
        return data;

    }

    private class EventUpdateUserData implements PropertyChangeListener{

        @Override
        public void propertyChange(PropertyChangeEvent evt) {

            // The same event both schedules an upload for the next tick and starts a local backup.
            if( evt.getPropertyName().equals( "EVENT_UPDATE_USER_DATA_IN_DB" ) ){
             
            	uploadLists(true);
                backup.backupUserData();

            }
        }
    }


    /**
     * Write serialized data (i.e. version number of the user's data)
     */
    public void writeSerializedData(){

        try (FileOutputStream fileOut = new FileOutputStream( dbLocal.getUserDirectory() + File.separator + "UserData.ser");
            ObjectOutputStream out = new ObjectOutputStream( fileOut )) {
            // Only the version number is stored, as a boxed Integer; readSerializedData casts it
            // back.
            out.writeObject( userData.getVersionNumber() );
        } catch (FileNotFoundException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Normal, e );
        } catch (IOException e) {
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, e );
        }
    }

    /**
     * Reads the version number of the local user data
     */
    private void readSerializedData(){

        try (FileInputStream fileIn  = new FileInputStream( dbLocal.getUserDirectory() + File.separator + "UserData.ser");
            ObjectInputStream in = new ObjectInputStream(fileIn)) {
            // A missing or unreadable file leaves the version UserData was created with.
            userData.setVersionNumber( (Integer) in.readObject() );
        } catch (IOException | ClassNotFoundException e) {
            // no stored version number available; the default is kept
        }

    }


}
