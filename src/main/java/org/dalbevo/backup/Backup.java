package org.dalbevo.backup;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.dalbevo.databaselocal.zip.MyZip;

/**
 * Backs up the user data into time-stamped zip files in a local backup directory and removes the oldest
 * backup files.
 */
public class Backup {

	/** Path of the directory to store the backup zip files */
    private String 		backupDir;

    /** Path to the user files (what we want to back up) */
    private Path 		userPath;

    /**
     * Constructor for the backup object
     * @param backupDir
     * @param userPath
     */
    public Backup(String backupDir, Path userPath){
        this.backupDir = backupDir;
        this.userPath = userPath;
    }

    /**
     * Initiates the backup task. The zipping is run on the EDT.
     */
    public void backupUserData(){

        // The zip and the file list are built on the event dispatch thread; only the deletion of
        // old backups runs on a SwingWorker thread.
        SwingUtilities.invokeLater(new Runnable() {
        	
            @Override
            public void run() {

                MyZip zip = new MyZip(userPath);
                // Minute resolution: two backups within the same minute get the same name, e.g.
                // "2024-05-01-13-07.sd" for both.
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

                Date date = new Date();
               
                zip.zipIt(backupDir, sdf.format(date) + ".sd");
                List<String> files = zip.getFileList();
                // The list from the zip is handed to the task, but deletion works on the directory
                // listing, not on this list.
                RemoveBackupTask t = new RemoveBackupTask(files);
                t.execute();
                  	

            }
        });
    }


    /**
     * Deletes old backup files: only the 301 most recently modified files of the backup directory are kept.
     */
    private class RemoveBackupTask extends SwingWorker<Void, List<String> >{

        private List<String> files;

        public RemoveBackupTask( List<String> files){
            this.files = files;
        }

        @Override
        protected Void doInBackground() {

            // A backup directory that does not exist is left untouched and nothing is deleted.
            File dir = new File(backupDir);

            if( dir.exists()){
                File[] files = dir.listFiles();

                // newest files first
                Arrays.sort( files, new Comparator<File>(){
                    @Override
                    public int compare(File f1, File f2)
                    {
                        // Descending by modification time, so index 0 is the newest file; ties
                        // keep listing order because the sort is stable.
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    } });

                for( int i=0; i < files.length; i++){

                    // Indices 0 to 300 are kept, i.e. the 301 newest entries; with 305 files,
                    // indices 301 to 304 are deleted.
                    if( i > 300){

                        try {
                            // Every entry of the directory counts toward the limit, not only ".sd"
                            // files; a non-empty subdirectory makes the delete throw and is
                            // skipped.
                            Files.deleteIfExists( files[i].toPath());
                        } catch (NoSuchFileException | DirectoryNotEmptyException x) {
                        } catch (IOException x) {
                            // File permission problems are caught here.
                        }

                    }
                }

            }

            return null;
        }

        @Override
        protected void done() {
            super.done();
        }
    }




}
