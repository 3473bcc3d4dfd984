/*
 * Removes leftover files named like "eml<digits>.tmp" from the default temp directory when they
 * were last modified before the server started. It finds that directory through a temp file it
 * creates, and it deletes that file itself, because the file is newer than server start and the
 * loop keeps it.
 */
package com.velronia.xeams.net;

import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;

import java.io.File;

/**
 * Deletes temp EML files in the temp directory that are older than the server start.
 */
final class TempEmlCleaner implements Runnable {

	public final void run() {
		try {
			File temp = File.createTempFile( "eml", null );
			FilenameFilterAdapter fnf = new FilenameFilterAdapter();
			fnf.acceptExtension( "eml[\\d]*\\.tmp" );
			fnf.setRegex( true );

			File[] emlFiles = temp.getParentFile().listFiles( fnf );
			for ( int i = 0; i < emlFiles.length; i++ ) {
				if ( emlFiles[i].lastModified() < AppConfig.SERVER_START_TIME ) {
					emlFiles[i].delete();
				}
			}
			
			temp.delete();
		} catch ( Exception e ) {
			LoggingFW.log( Level.ERROR_INT, "SmtpProxyWorker", e.getMessage() );
		}
	}
}
