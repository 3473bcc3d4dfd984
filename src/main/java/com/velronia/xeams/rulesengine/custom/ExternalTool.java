/*
 * Runs configured external programs against each message and adds the filter weight for every run
 * whose exit code or output matches. parseMessage reads ExternalTool.xml from the config path on
 * every call, writes the raw message to a temporary file, and for tools whose arguments include
 * $SINGLE_ATTACHMENT writes each attachment to its own temporary file and runs the tool once per
 * attachment. replaceVariables swaps the $ENTIRE_EMAIL, $SENDER and $SINGLE_ATTACHMENT
 * placeholders in the tool's argument list in place before runExternalTool builds the command, and
 * replaceAttachmentPath puts the attachment placeholder back after each run. Temporary files are
 * deleted in finally blocks.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ProcessStarter;
import profile.ExternalToolConfig;
import com.velronia.xeams.util.EmailAttachment;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

/**
 * Use this filter to call an external program.
 *
 */
public class ExternalTool extends CustomFilter {

	public static final String VAR_SINGLE_ATTACHMENT = "$SINGLE_ATTACHMENT";
	public static final String VAR_ENTIRE_EMAIL = "$ENTIRE_EMAIL";
	public static final String VAR_SENDER = "$SENDER";
	public static final String LOG_STR = "ExternalTool";

	@Override
	public String getFilterDescription() {
	    return "Calls an external executable that can perform any custom task";
	}

	@Override
	public String getFilterName() {
		return "External Tool";
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer failureBuffer, SMProfile userData, MessageDetail messageDetail) {

		ExternalToolConfig config; 
		File configFile = new File( AppConfig.getConfigPath(), "ExternalTool.xml" );
		// No config file means the filter is off and scores 0; a file that fails to load is logged
		// and also scores 0.
		if( !configFile.exists()) {
			return 0;
		}

		try {
			config = new ExternalToolConfig( configFile );
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
			return 0;
		}

		int totalScore = 0;
		
		FormattedEmail m = (FormattedEmail)email;
		List <EmailAttachment> attachments = m.getAttachments();
		
		if( config.getTools().size() == 0 ) {
			return 0;
		}
		
		// The total grows by weight for every matching run, so one tool matching on three
		// attachments adds 3 * weight, and several tools add up.
		for( ExternalToolConfig.ToolEntry tool:config.getTools()) {
			
			File emlFile = null;
			try {
				emlFile = File.createTempFile( "attF", null );
				// The full raw message is saved once per tool so $ENTIRE_EMAIL can point at it in
				// every run of that tool.
				TGlob.saveBytesToFile(emlFile, m.getOriginalRawMessage() );
				
				// With the attachment placeholder present, a message with no attachments never
				// runs the tool.
				if( hasSingleAttachmentVar( tool )) {
					for( int i=0; i<attachments.size(); i++ ) {
						File partFile = File.createTempFile( "emlF", null );
						try {
							TGlob.saveBytesToFile(partFile, attachments.get( i ).getBytes());
							replaceVariables( tool, emlFile, partFile, m.getFromEmail());
							totalScore += runExternalTool( tool, failureBuffer );
							// Restores the placeholder so the next attachment's path can be
							// substituted into the same argument list.
							replaceAttachmentPath( tool, partFile );
						}
						finally {
							partFile.delete();
						}
					}
				}
				else {
					replaceVariables( tool, emlFile, null, m.getFromEmail() );
					totalScore += runExternalTool( tool, failureBuffer );
				}

			}
			catch( Throwable t ){
				// Any failure, an Error included, is logged and ends this tool's runs; scores
				// already added stay and the remaining tools still run.
				LoggingFW.log(Level.ERROR_INT, this, "Unable to run External program. "+t.getMessage());
			}
			finally {
				if( emlFile != null ) {
					emlFile.delete();
				}
			}
		}
		
		return totalScore ;
	}

	/**
	 * This method invokes the specified program. 
	 * @param tool The external program to invoke
	 * @param failureBuffer Receives the message to show if the exit code or the output matches the configuration  
	 */
	private int runExternalTool(ExternalToolConfig.ToolEntry tool, StringBuffer failureBuffer ) {

		// A configured path that does not exist scores 0 without spawning anything.
		File f = new File( tool.getPath());
		if( !f.exists()) {
			return 0;
		}
		
		ProcessStarter	 runner = new ProcessStarter();
		// The executable path takes slot 0 and the arguments follow in order, so a path with two
		// arguments gives a three-element command.
		String [] command = new String[tool.getArguments().size() + 1];		// Extra one is for the executable filename
		command[0] = tool.getPath();

		int pos = 1 ;
		Iterator <String> itr = tool.getArguments().iterator();
		while( itr.hasNext()) {
			command[pos++] = itr.next();
		}

		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();

		LoggingFW.log(Level.DEBUG_INT, LOG_STR, "Executing [" + TGlob.arrayToStr(command, " ") + "]");
		// stdout and stderr are gathered in memory for the output match below.
		int exitCode = runner.spawnChild( command, stdout, stderr, null );
		LoggingFW.log(Level.DEBUG_INT, LOG_STR, "Exit code: "+exitCode);

		// A configured exit code scores at once, without looking at the output.
		if( tool.getExitCodes().contains(exitCode)) {
			printScoreString( failureBuffer, weight, f.getName() + " was applied. Exit Code: " + exitCode);
			return weight;
		}
		
		try {
			
			// stderr is appended straight after stdout with no separator, the pattern is tested
			// against the combined text, and the whole output is echoed into the reason.
			String finalOutput = stdout.toString( "UTF-8" ) + stderr.toString( "UTF-8" );
			LoggingFW.log(Level.DEBUG_INT, LOG_STR, "Output: "+finalOutput);
			String pattern = tool.getMatchPattern();
			if( !com.velronia.commons.fileupload.PatternUtil.matches( finalOutput, pattern, false )) {
				return 0;
			}

			printScoreString( failureBuffer, weight, f.getName() + " was applied. " + finalOutput );
			return weight;
		}
		catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			return 0;
		}
	}

	/**
	 * This method replaces variables like $SENDER, $ENTIRE_EMAIL, etc with actual values
	 */
	private static void replaceVariables( ExternalToolConfig.ToolEntry tool, File emlFile, File attachmentFile, String sender) {
		
		// Placeholders are compared exactly and case-sensitively, and each match is overwritten in
		// the argument list itself.
		for( int i=0; i<tool.getArguments().size(); i++ ) {
			if( tool.getArguments().get( i ).equals( VAR_ENTIRE_EMAIL )) {
				//replace variable with filename
				tool.getArguments().set(i, emlFile.getAbsolutePath());
			}
			else if( tool.getArguments().get( i ).equals( VAR_SENDER )) {
				//replace the variable with sender email
				tool.getArguments().set(i, sender );
			}
			else if( tool.getArguments().get( i ).equals( VAR_SINGLE_ATTACHMENT )) {
				//replace the variable with file that will be passed
				tool.getArguments().set(i, attachmentFile.getAbsolutePath() );
			}
		}
	}	

	private static void replaceAttachmentPath( ExternalToolConfig.ToolEntry tool, File attachmentFile ) {
		for( int i=0; i<tool.getArguments().size(); i++ ) {
			// Matches the exact absolute path written by replaceVariables, so only that
			// attachment's slot is turned back.
			if( tool.getArguments().get( i ).equals( attachmentFile.getAbsolutePath() )) {
				//put the variable back in place of the file that was passed
				tool.getArguments().set(i, VAR_SINGLE_ATTACHMENT );
			}
		}
	}

	private static boolean hasSingleAttachmentVar( ExternalToolConfig.ToolEntry tool ) {
		Iterator <String> i = tool.getArguments().iterator();
		while( i.hasNext() ) {
			String arg = i.next();
			// Unlike replaceVariables, this check trims and ignores case, so ' $single_attachment
			// ' is found here.
			if( arg.trim().equalsIgnoreCase( VAR_SINGLE_ATTACHMENT )) {
				return true;
			}
		}
		return false;
	}
	
}
