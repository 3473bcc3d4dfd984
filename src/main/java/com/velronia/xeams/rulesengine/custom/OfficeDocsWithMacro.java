/*
 * Scores a message when an attachment, or a document inside a zip attachment, looks like an Office
 * document with macros. parseMessage walks up to four attachments and stops at the first hit.
 * isMacroDocument filters by extension and passes the bytes to hasVbaProject. That method inspects
 * zip entry names when the bytes form an archive, and otherwise falls back to hasMacroSignature, a
 * scan for fixed byte patterns followed by a MIME multipart test. hasMacroInZip extracts matching
 * entries from a .zip attachment and runs the same check on each.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.util.EmailAttachment;
import com.velronia.xeams.util.VelroniaMail;

import com.velronia.commons.net.mail.MailPart;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import com.velronia.commons.util.ByteSearch;
import com.velronia.commons.util.Zipper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class OfficeDocsWithMacro extends CustomFilter {
    @Override
    public String getFilterName() {
        return ("Macro Detector");
    }
    
    @Override
    public String getFilterDescription() {
    	return ("Detects macros in an MS Word/Excel documents. Often MS Office Documents contain macros that download viruses from malicious website.");
    }

    @Override
    public int parseMessage(final EmailMessage message, final StringBuffer buffer, SMProfile profile, MessageDetail details) {
    	// The cast requires a FormattedEmail. A message with no attachment, or more than four,
    	// scores 0 without any unpacking.
    	final FormattedEmail msg = (FormattedEmail) message;
    	final List attachments = msg.getAttachments();
    	if (attachments == null || attachments.size() == 0) { return (0); }
    	
    	// Messages with more than four attachments are not checked
    	if (attachments.size() > 4)     		
    		return 0 ;

    	for (int index = 0; index < attachments.size(); index++) {
    		final EmailAttachment attachment = (EmailAttachment)attachments.get(index);
    		// The name is lower-cased here, so extension checks on attachments ignore case. Names
    		// of entries inside a zip are not lower-cased and must match the lower-case extensions
    		// exactly.
    		final String filename = attachment.getFileName().toLowerCase();
    		if (isMacroDocument(filename, attachment.getBytes())) {
    			printScoreString(buffer, weight, "An MS Office document was found containing a macro");
    			return weight;
    		}
    		if (hasMacroInZip(filename, attachment.getBytes())) {
    			printScoreString(buffer, weight, "An MS Office document was found containing a macro");
    			return weight;
    		}
    	}
    	return 0;
    }
    
    /**
     * Returns true when any .doc, .docx, .dot, .rtf or .xls entry of a .zip attachment passes
     * isMacroDocument. Each entry is extracted by name from a new stream over the whole archive,
     * and any Throwable yields false.
     */
    private boolean hasMacroInZip(String filename, byte[] raw) {
		if (!filename.endsWith(".zip")) {
        	return false ;
		}

		try {
	    	// If it has a zip file inside, unpack it and check.
	    	final List entryNames = Zipper.extractContents(raw);
	    	for (final Iterator iterator = entryNames.iterator(); iterator.hasNext();) {
	    		final String fn = (String) iterator.next();
	    		if (!fn.endsWith(".doc") && !fn.endsWith(".docx") && !fn.endsWith(".dot") && !fn.endsWith(".rtf") && !fn.endsWith(".xls") && !fn.endsWith(".xls")) continue ;
	        	final ByteArrayInputStream bais = new ByteArrayInputStream(raw);
	        	final ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
	        	Zipper.extractZipFile(bais, baos, fn);
	        	final byte[] entryBytes = baos.toByteArray();
	        	// Check if this extracted file is an MS-Word file
	        	if (isMacroDocument(fn, entryBytes)) {
	        		return true ;
				}
	    	}
		} catch (Throwable t) {}
    	return false ;
    }

	/**
	 * Only the extensions .doc, .docx, .dot, .rtf and .xls are examined; every other file name
	 * returns false without reading the bytes.
	 */
	private boolean isMacroDocument(String filename, byte[] raw) {
    	if (	!filename.endsWith(".doc")  && !filename.endsWith(".docx") && 
    			!filename.endsWith(".dot")  && !filename.endsWith(".rtf") && 
    			!filename.endsWith(".xls")  && !filename.endsWith(".xls")) {
        	return false ;
		}

    	if (hasVbaProject(raw, filename)) return true ;
    	return false ;
	}

	/**
	 * A non-empty list of entry names means the bytes form a zip container. A .doc, .xls or .rtf
	 * name on such a container counts as a macro at once. A .docx or .dot container counts only if
	 * an entry name ends in vbaproject.bin or starts with macros/, both tested ignoring case. An
	 * empty list, or a Throwable while listing, sends the raw bytes to hasMacroSignature.
	 */
	private boolean hasVbaProject(byte[] raw, String filename) {
    	try {
    		List list = Zipper.extractContents(raw);
    		// If it is not a zipped file, check if the body has macro signature
    		if (list == null || list.size() == 0)
    			return hasMacroSignature(raw, filename);
    		
			// If it is a new Doc with old extension, then get returned....
			if (filename.endsWith(".doc") || filename.endsWith(".xls") || filename.endsWith(".rtf")) {
				LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "New Doc with old name");
				return true ;
			}

	    	for (Iterator it = list.iterator(); it.hasNext();) {
				final String fn = (String) it.next();
				if (fn.toLowerCase().endsWith("vbaproject.bin")) {
					LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "VBA project found");
					return true ;
				}
				if (fn.toLowerCase().startsWith("macros/") ){
					LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "VBA2 project found");
					return true ;
				}
			}
    	} catch (Throwable t) {
			return hasMacroSignature(raw, filename);
    	}
    	return false;
    }

    /**
     * Patterns are tested in order, and the first one found is logged with a short tag at debug
     * level. The three Windows API names count only when all are present; each other pattern
     * counts on its own.
     */
    private boolean hasMacroSignature(byte[] raw, String filename) {
    	byte[] VBE_DLL = new byte[] {'V', 'B', 'E', '7', '.', 'D', 'L', 'L'};
    	byte[] MACROS = "Macros.".getBytes();
    	byte[] AO   = "auto_open".getBytes();
    	byte[] MSO = "x-msoXXX".getBytes();
    	byte[] op1 = "OpenProcess".getBytes();
    	byte[] op2 = "GlobalAlloc".getBytes();
    	byte[] op3 = "GlobalGetAtomName".getBytes();
    	byte[] mod = "Module=".getBytes();
    	ByteSearch search = new ByteSearch();

    	if (search.indexOf(raw, "Document=ThisDocument".getBytes()) > 0) {
    		LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "Doc=T");
			return true ;
    	}

    	if (search.indexOf(raw, mod) > 0) {
			LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "Mod=");
			return true ;
    	}
    	
    	if (search.indexOf(raw, op1) > 0 && search.indexOf(raw, op2) > 0 && search.indexOf(raw, op3) > 0) {
    		LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "Win API");
			return true ;
    	}

    	if (search.indexOf(raw, VBE_DLL) > 0) {
    		LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "VBE DLL found");
			return true ;
    	}
    	if (search.indexOf(raw, MACROS) > 0) {
    		LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "Macros. found");
			return true ;
    	}
    	if (search.indexOf(raw, AO) > 0) {
    		LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "AO. found");
			return true ;
    	}
    	if (search.indexOf(raw, MSO) > 0) {
    		LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", "MSO found");
    		return true ;
    	}

    	// A document that parses as a MIME message with several parts is treated as suspicious
    	if (hasMultipleParts(raw)) { return true ; }
    	return false;
    }
    
    /**
     * Parses the bytes as a MIME message using the JavaMail default session, and lets
     * VelroniaMail.getContents collect its parts into the vector; a count above one returns true.
     * Any Throwable is logged with its message and returns false.
     */
    private static boolean hasMultipleParts(final byte[] raw) {
	    try {
	    	final java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(raw);
	    	final javax.mail.Session session = javax.mail.Session.getDefaultInstance(new java.util.Properties());
	    	final javax.mail.internet.MimeMessage mimeMessage = new javax.mail.internet.MimeMessage(session, bais);
	    	int found = VelroniaMail.getContents(mimeMessage, new Vector<MailPart>(20,20));
	    	if (found <= 1) return false ;
	    	return true ;
		} catch (Throwable t) {
			LoggingFW.log(Level.DEBUG_INT, "OfficeDocsWithMacro", t.getMessage());
		}
    	return false ;
    }
}
