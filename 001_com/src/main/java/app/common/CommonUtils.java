/*
 * Static helpers for strings, numbers, dates and times, files and folders, streams, Java
 * serialization with optional gzip, simple HTTP GET and POST, HTML stripping and Swing dialogs.
 * The methods mostly call each other rather than share data. intToStr pads the fields of the date
 * and time formatters, fileCopy backs dirCopy and the rename helpers, stringDistance feeds
 * isPercentMatch, createHashCode links createMagicValue with verifyMagicString, and
 * stripHTMLComments hands its output to stripConditionalMarkup. lastDirectory is shared state:
 * each file-chooser call writes it and the next one reads it. Several methods read JVM system
 * properties at call time, and setHttpProxy writes proxy properties and a default Authenticator
 * that later URL connections in the same JVM pick up.
 */
package app.common;

import com.velronia.commons.contract.DownloadFileStatus;
import com.velronia.commons.contract.FileCopiedStatus;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.fileupload.HostNameResolver;
import streams.StreamCopier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;


public class CommonUtils {
	
	public static int debugLevel;

	/**
	 * Read once at class load. fetchUrl, getFileContents and inputStreamToStrWithLines join lines
	 * with it, so their output uses the platform's line terminator rather than the one in the
	 * input.
	 */
	public final static String LINE_SEP = System.getProperty("line.separator");
	public final static int LINE_SEP_LEN = LINE_SEP.length();

    /**
     * Millisecond spans. Each product fits in an int (a day is 86,400,000), so no long literal is
     * needed before ONETB.
     */
    public static final long ONEDAY = 3600 * 24 * 1000;
    public static final long ONEHOUR = 3600 * 1000;
    public static final long ONEMINUTE = 60 * 1000;    
    public static final long ONESECOND = 1000;

    public static final long ONEKB = 1024;
    public static final long ONEMEG = 1024 * 1024;
    public static final long ONEGB = 1024 * 1024 * 1024;
    /**
     * The first factor is a long so the product is computed in 64 bits. In int arithmetic 1024^4
     * would wrap to 0.
     */
    public static final long ONETB = 1024L * 1024 * 1024 * 1024;
    
    public static final String PATH_SEP = System.getProperty("path.separator");
    public static final String FILE_SEP = System.getProperty("file.separator");

    /**
     * These match JOptionPane's YES_OPTION, NO_OPTION and CANCEL_OPTION (0, 1, 2), so the value
     * returned by yesNoCancel can be compared with them directly.
     */
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;
    /**
     * Start folder for the next chooseFile or chooseMultipleFiles call. Both methods read it and
     * overwrite it with the path of the file just picked, and it is shared by every caller in the
     * JVM.
     */
    private static String lastDirectory = null;
   
    /**
     * Opens the file in append mode, so existing content is kept and content is added at the end
     * without a line break. An IOException is logged and turned into false.
     */
    public static boolean appendToFile(File file, String content) {    	
    	try {
	    	FileWriter fw = new FileWriter(file, true);
			PrintWriter pw;
			pw = new PrintWriter(new BufferedWriter(fw));
			pw.write(content);
			pw.flush();
			// Closing the PrintWriter closes the BufferedWriter and FileWriter it wraps, so the
			// later fw.close() has nothing left to do.
			pw.close(); 
			fw.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage());			
		}    	
    	return false;
    }
    
    /**
     * Renders bytes for logging: printable ASCII as characters, common control bytes as escapes or
     * names, everything else as a bracketed signed number. For {0x41, ' ', '\n', (byte)0xFF} with
     * "," the result is A,SP,\n,[-1], with a literal backslash.
     */
    public static String arrayToStr(byte[] bytes, String separator) {
		int k;
		StringBuffer sb = new StringBuffer(1024);
		if (bytes == null) {
			return "";
		}
		
		boolean isFirst = true;
		for (k = 0; k < bytes.length; k++) {
			if (isFirst == false) sb.append(separator);		
			if (bytes[k] == 0) {
				sb.append("NULL");
			} else if (bytes[k] == '\n') {
				sb.append("\\n");
			} else if (bytes[k] == '\r') {
				sb.append("\\r");
			} else if (bytes[k] == '\t') {
				sb.append("\\t");
			} else if (bytes[k] == '\b') {
				sb.append("\\b");
			} else if (bytes[k] == ' ') {
				sb.append("SP");
			} else if (bytes[k] < 33 || bytes[k] > 126) {
				sb.append("[").append(bytes[k]).append("]");
			} else {
				sb.append((char)bytes[k]);
			}
			isFirst = false;
		}
		return sb.toString();		
	}
	
	/**
	 * Joins the toString() of each non-null element. A null array gives "", and null elements are
	 * skipped entirely.
	 */
	public static String arrayToStr(Object values[], String separator) {
		int k;
		StringBuffer sb = new StringBuffer(1024);
		if (values == null) {
			return "";
		}
		
		boolean isFirst = true;
		for (k = 0; k < values.length; k++) {
			if (values[k] == null) {
				continue;
			}			
			// The separator goes before every printed item except the first, so {"a", null, "b"}
			// with "," gives "a,b" with no doubled comma.
			if (isFirst == false) sb.append(separator);
			sb.append(values[k].toString());
			isFirst = false;
		}
		return sb.toString();
	}
	
	/**
	 * Modal yes/no confirm dialog. True only for YES, so NO and closing the dialog both give
	 * false.
	 */
	public static boolean ask(Component frame, String Message) {		
		int answer = JOptionPane.showConfirmDialog(frame, Message, "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shows a modal question with custom button labels and blocks until it closes. Only the first
	 * label counts as yes.
	 */
	public static boolean ask(Component frame, String title, String message, String[] button_names) {
		JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, button_names);
		JDialog dialog = pane.createDialog(frame, title);
		dialog.setVisible(true);		
		Object selectedValue = pane.getValue();	
		// A null value, for example when the dialog is closed without a choice, counts as no, and
		// so does any button other than button_names[0].
		if (selectedValue == null) {
			return false;
		} else {
			return selectedValue.equals(button_names[0]);
		}
	}
	
	/**
	 * Splits on '\n' only. StringTokenizer merges runs of delimiters, so "a\n\nb" gives {"a", "b"}
	 * and empty lines disappear. A '\r' before a '\n' stays at the end of its line.
	 */
	public static String[] breakLines(String in) {
		List<String> al = new ArrayList<String>(20);
		StringTokenizer st = new StringTokenizer(in, "\n");
		
		while (st.hasMoreTokens()) {
			al.add((String)st.nextElement());
		}
		
		String[] values = new String[al.size()];
		for (int k = 0; k < al.size(); k++) {
			values[k] = (String) al.get(k);
		}
		return values;
	}
	
	/**
	 * Re-delimits the tokens, appending NewDelim after every token including the last: ("a,b",
	 * ",", ";") gives "a;b;". Empty tokens are lost because StringTokenizer merges adjacent
	 * separators.
	 */
	public static String breakLines(String In, String separators, String NewDelim) {
		if (In == null || separators == null) {
			return "";
		}		
		StringBuffer sb = new StringBuffer(In.length());
		StringTokenizer st = new StringTokenizer(In, separators);
		while (st.hasMoreTokens()) {
			sb.append(st.nextToken()).append(NewDelim);
		}
		return sb.toString();
	}
	
	/**
	 * Returns a new array in reverse order and leaves the input untouched. A null input throws
	 * NullPointerException.
	 */
	public static byte[] byteRev(byte[] in) {
		byte[] out  = new byte[in.length];
		int k = 0;
		for (int i = in.length - 1; i >= 0; i--) {
			out[k++] = in[i];
		}		
		return out;
	}	 
	
	/**
	 * Lowercase hex, two characters per byte. Null or empty input gives "".
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}
	     StringBuffer sb = new StringBuffer(bytes.length << 1);
	     for (int i = 0; i < bytes.length; i++) {	       
	       // Masking with 0xff maps the signed byte to 0..255, so -1 becomes 255 ("ff"). Values
	       // below 16 give a single hex digit and get a leading zero, so 10 becomes "0a".
	       String intString = Integer.toHexString((int)bytes[i] & 0xff);	       
	       if (intString.length() == 1) {
	    	   sb.append("0").append(intString);
	       } else {
	    	   sb.append(intString);
	       }
	     }
	     return sb.toString();
	}

	public static String calculateDateString() {
		return calculateDateString(0);
	}	
	
	/**
	 * Formats the given instant as yyyyMMdd in the default time zone.
	 */
	public static String calculateDateString(Date when) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(when);
		
		// Calendar months count from 0, hence the +1. The year is not padded while month and day
		// are padded to two digits, so 5 March 2021 gives "20210305".
		return gc.get(Calendar.YEAR) + intToStr(gc.get(Calendar.MONTH) + 1, 2) + intToStr(gc.get(Calendar.DAY_OF_MONTH), 2);			
	}

	/**
	 * yyyyMMdd for today shifted by a number of days. Negative values give past dates, and the
	 * calendar carries across month and year ends, so -1 on 1 January yields 31 December of the
	 * year before.
	 */
	public static String calculateDateString(int daysFromToday) {
		GregorianCalendar gc = new GregorianCalendar();
		if (daysFromToday != 0) {
			gc.add(Calendar.DAY_OF_MONTH, daysFromToday);
		}
		return gc.get(Calendar.YEAR) + intToStr(gc.get(Calendar.MONTH) + 1, 2) + intToStr(gc.get(Calendar.DAY_OF_MONTH), 2);		
	}
	
	/**
	 * Start of a month relative to the current one, in epoch milliseconds: 0 is this month, -1 the
	 * previous one, 2 two months ahead.
	 */
	public static long calculateFirstDayOfMonth(int monthsFromThisMonth) {
		GregorianCalendar gc = new GregorianCalendar();
		// Stepping back (day - 1) days lands on the 1st of this month at local midnight. On the
		// 17th that is -16 days.
		long millis = calculateMidnightTimeForAddedDays(-(gc.get(Calendar.DAY_OF_MONTH) - 1));
		if (gc.get(Calendar.DAY_OF_MONTH) > 1) {
			gc.setTimeInMillis(millis);
		}
		// Months are added only after moving to the 1st, so the result never has to clamp a day
		// such as the 31st to a shorter month.
		gc.add(Calendar.MONTH, monthsFromThisMonth);
		return gc.getTimeInMillis();
	}

	/**
	 * Today's local midnight in epoch milliseconds, using the default time zone.
	 * calculateMillisSinceMidnight subtracts this from the current time.
	 */
	public static long calculateMidnightTime() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);

        return gc.getTimeInMillis();
	}
	
	/**
	 * Midnight of the local day that contains the given instant, for example the start of the day
	 * a file was modified.
	 */
	public static long calculateMidnightTime(long todaysDateInMillis) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(todaysDateInMillis);
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);
        return gc.getTimeInMillis();
	}
	
	/**
	 * Local midnight of the day that lies the given number of days from today.
	 * calculateFirstDayOfMonth uses it with a negative count.
	 */
	public static long calculateMidnightTimeForAddedDays(int days) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DAY_OF_MONTH, days);
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);

        return gc.getTimeInMillis();
	}
	
	public static long calculateMillisSinceMidnight() {		
		return (System.currentTimeMillis() - CommonUtils.calculateMidnightTime());
	}

	public static String calculateTimeString() {
		return calculateTimeString(null);
	}	

	/**
	 * Current time as hour, minute, second and milliseconds. With no delimiter the result looks
	 * like "030709.045"; with ":" it looks like "03:07:09:045".
	 */
	public static String calculateTimeString(String Delimiter) {
		GregorianCalendar gc = new GregorianCalendar();

		if (Delimiter == null || Delimiter.length() == 0) {
			// Calendar.HOUR is the 12-hour field, so 15:07 shows as 03. Milliseconds are padded to
			// three digits.
			return intToStr(gc.get(Calendar.HOUR), 2) +
			intToStr(gc.get(Calendar.MINUTE), 2) +
			intToStr(gc.get(Calendar.SECOND), 2) + '.' +
			intToStr(gc.get(Calendar.MILLISECOND), 3);
		} else {	
			return intToStr(gc.get(Calendar.HOUR), 2) + Delimiter +
			intToStr(gc.get(Calendar.MINUTE), 2) + Delimiter +
			intToStr(gc.get(Calendar.SECOND), 2) + Delimiter +			
			intToStr(gc.get(Calendar.MILLISECOND), 3);
		}
	}	
	
    public static String calculateWeekday() {
    	return calculateWeekday(System.currentTimeMillis());
    }

    /**
     * Name of the weekday in the default time zone. Calendar.DAY_OF_WEEK runs from 1 for Sunday to
     * 7 for Saturday, and those are the only values it yields.
     */
    public static String calculateWeekday(long millis) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(millis);
        int day = gc.get(Calendar.DAY_OF_WEEK);

		if 		(day == 1) return "Sunday";
		else if (day == 2) return "Monday";
		else if (day == 3) return "Tuesday";
		else if (day == 4) return "Wednesday";
		else if (day == 5) return "Thursday";
		else if (day == 6) return "Friday";
		else if (day == 7) return "Saturday";
		return "Unknown";
    }
		
	/**
	 * Positions a window either in the middle of the screen (when the second argument is null) or
	 * over another container.
	 */
	public static void centerForm(Container FormToMove, Container FormCenteredAgainst) {
		if (FormCenteredAgainst == null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = FormToMove.getSize();
			// The size used for centering is clamped to the screen, so an oversized window is
			// placed at 0,0 instead of at a negative position.
			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}
			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}
			FormToMove.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		} else {
			// This branch uses the preferred size of the window being moved and the on-screen
			// location of the other container. getLocationOnScreen throws
			// IllegalComponentStateException if that container is not showing.
			Dimension AgainstSize = FormToMove.getPreferredSize();
			Dimension midSize = FormCenteredAgainst.getSize();
			Point location = FormCenteredAgainst.getLocationOnScreen();
			FormToMove.setLocation(location.x + (midSize.width - AgainstSize.width) / 2, location.y + (midSize.height - AgainstSize.height) / 2);
		}		
	}
	
	/**
	 * A null or blank extension means no filter. Otherwise the single entry goes to the array
	 * overload and must use its "ext|description" form.
	 */
	public static File chooseFile(Component Parent, String Title, String FileExtension, boolean OpenOrSave, int SelectionMode) {
		if (FileExtension == null || FileExtension.trim().length() == 0) {
			return chooseFile(Parent, Title, (String[])null, OpenOrSave, SelectionMode);
		} else {
			return chooseFile(Parent, Title, new String[] {FileExtension}, OpenOrSave, SelectionMode);
		}		
	}
	
	/**
	 * Modal file chooser. Returns the chosen file, or null on cancel. The Title argument is the
	 * starting folder, not the dialog caption.
	 */
	public static File chooseFile(Component Parent, String Title, String[] MultipleFileExts, boolean OpenOrSave, int SelectionMode) {
		// A file filter that accepts a fixed name suffix. Each chooser method declares its own
		// copy.
		final class ExtensionFileFilter extends FileFilter{
			private String extension;
			private String description;
			
			ExtensionFileFilter(String ext, String desc) {
				extension = ext;
				description = desc;
			}
			
			@Override
			public final boolean accept(File f) {
				// Directories always pass so the user can still navigate into them. Files match by
				// a case-sensitive suffix, so ".txt" does not accept "A.TXT".
				if (f.isDirectory()) return true;
				
				return f.getName().endsWith(extension);
			}
			
			@Override
			public final String getDescription() {
				return description;
			}
		};

		JFileChooser chooser = new JFileChooser();
	
		if (OpenOrSave == true) {
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			// The caption comes from a system property when set, and the same property key serves
			// both open and save.
			chooser.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to open"));
		} else {
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
			chooser.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to save"));
		}

		// Mode 1 is files only, 2 is folders only and 3 is both. Any other value leaves
		// JFileChooser's default.
		switch (SelectionMode) {
			case 1:	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY); break;
			case 2:	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); break;
			case 3: chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); break;
		}
		
		if (MultipleFileExts != null) {
			for (int i = 0; i < MultipleFileExts.length; i++) {
				// Each entry must read "ext|description". If the "|" part is missing, the second
				// nextToken() throws NoSuchElementException.
				StringTokenizer st = new StringTokenizer(MultipleFileExts[i], "|");
				String ext = st.nextToken();
				String desc = st.nextToken();
				
				// Each call adds a filter and selects it, so the last entry in the array is the
				// one active when the dialog opens.
				chooser.setFileFilter(new ExtensionFileFilter(ext, desc));
			}
		}
		
		// When no folder is given, the last folder picked in either chooser is used, or the
		// working directory if nothing has been picked yet.
		if (Title == null || Title.trim().length() == 0) {
			if (lastDirectory != null) {
				Title = lastDirectory;
			} else {
				Title = System.getProperty("user.dir");
			}
		}
		
		if (Title != null && Title.trim().length() > 0) {
			// lastDirectory holds a file path, not a folder. When given a file, JFileChooser opens
			// that file's parent folder.
			chooser.setCurrentDirectory(new File(Title));
		}
		
		// Only APPROVE_OPTION yields a file. Cancel, close and error all lead to null.
		int returnVal = chooser.showOpenDialog(Parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			lastDirectory = chooser.getSelectedFile().getPath();
			return chooser.getSelectedFile();
		}		
		return null;
	}
	
	/**
	 * Same setup as chooseFile, but always an open dialog with multi-selection. Returns all
	 * selected files, or null on cancel.
	 */
	public static File[] chooseMultipleFiles(Component Parent, String Title, String[] MultipleFileExts, int SelectionMode) {
		final class ExtensionFileFilter extends FileFilter{
			private String extension;
			private String description;
			
			ExtensionFileFilter(String ext, String desc) {
				extension = ext;
				description = desc;
			}
			
			@Override
			public final boolean accept(File f) {
				if (f.isDirectory()) return true;
				
				return f.getName().endsWith(extension);
			}
			
			@Override
			public final String getDescription() {
				return description;
			}
		};

		JFileChooser chooser = new JFileChooser();
	
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to open"));
		
		switch (SelectionMode) {
			case 1:	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY); break;
			case 2:	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); break;
			case 3: chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); break;
		}
		
		if (MultipleFileExts != null) {
			for (int i = 0; i < MultipleFileExts.length; i++) {
				StringTokenizer st = new StringTokenizer(MultipleFileExts[i], "|");
				String ext = st.nextToken();
				String desc = st.nextToken();				
				chooser.setFileFilter(new ExtensionFileFilter(ext, desc));
			}
		}
		
		if (Title == null || Title.trim().length() == 0) {
			if (lastDirectory != null) {
				Title = lastDirectory;
			} else {
				Title = System.getProperty("user.dir");
			}
		}
		
		if (Title != null && Title.trim().length() > 0) {
			chooser.setCurrentDirectory(new File(Title));
		}
		
		// Must be enabled before the dialog is shown so the user can select more than one entry
		// and getSelectedFiles returns them all.
		chooser.setMultiSelectionEnabled(true);
		int returnVal = chooser.showOpenDialog(Parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The start folder for the next call comes from getSelectedFile(), which is one of the
			// chosen entries.
			lastDirectory = chooser.getSelectedFile().getPath();			
			return chooser.getSelectedFiles();
		}		
		return null;
	}
		
	/**
	 * Concatenates the red, green and blue channels as lowercase hex, each run through padString
	 * with '0' as the fill character.
	 */
	public static String colorToHex(Color color) {
		return padString(Integer.toHexString(color.getRed()), 2, '0')
		+ padString(Integer.toHexString(color.getGreen()), 2, '0')
		+ padString(Integer.toHexString(color.getBlue()), 2, '0');				
	}	

	/**
	 * Java-serializes the object into a gzip stream and returns the compressed bytes. decompress
	 * reverses it.
	 */
	public static byte[] compress(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzout = new GZIPOutputStream(bos);
        ObjectOutputStream oos = new ObjectOutputStream(gzout);
        oos.writeObject(object);
        oos.flush();
        // finish() writes the gzip trailer. Without it, toByteArray would return a truncated
        // stream that GZIPInputStream cannot read to the end.
        gzout.finish();
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable on the
        // next line.
        bos.close();
        return bos.toByteArray();
	}
	
	public static long computeLMDForFolderBasedOnItsContent(File folder, FilenameFilter filter) {
		return computeLMDForFolderBasedOnItsContent(folder, filter, Integer.MAX_VALUE);
	}
	
	/**
	 * Latest lastModified of the files under a folder, searched up to a depth. 0 means the folder
	 * is missing, unreadable or holds no matching files.
	 */
	public static long computeLMDForFolderBasedOnItsContent(File folder, FilenameFilter filter, int depth) {
		long t = 0; 
		File ff[] = null; 
		// Each level of recursion passes depth - 1. With depth 0 the folder's subfolders are
		// called with -1 and return 0, so only files directly inside it count.
		if (depth < 0) { 
			return 0; 
		}

		if (folder.exists() == false) { 
			return 0; 
		} 

		// A plain file is its own answer, which is also how the recursion ends on leaf entries.
		if (folder.isFile() == true) {
			return folder.lastModified(); 
		}

		// The filter applies at every level, so a subfolder is only searched if its own name
		// passes the filter.
		if (filter == null) {
			ff = folder.listFiles();
		} else {
			ff = folder.listFiles(filter);
		}

		// listFiles returns null for an I/O error or a path that is not a directory, and that
		// counts as no content.
		if (ff == null) {
			return 0; 
		}

		for (int i = 0; i < ff.length; i++) {
			long temp = 0; 
			if (ff[i].isDirectory() == true) { 				
				temp = computeLMDForFolderBasedOnItsContent(ff[i], filter, depth - 1); 
			}

			if (ff[i].isFile() == true) {
				temp = ff[i].lastModified();
            } 

			// Keeps the maximum seen. Entries that are neither file nor directory leave temp at 0
			// and are ignored.
			if (temp > t) {
				t = temp; 
			}
		}
		
		return t; 
	}

	/**
	 * Puts plain text on the system clipboard. A null clipboard gives false.
	 */
	public static boolean copyTextToClipboard(String Text) {		
		StringSelection stringSelection = new StringSelection(Text);			
	    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    if (clipboard != null) {
	    	// Losing ownership needs no cleanup here, so the owner callback is empty.
	    	clipboard.setContents(stringSelection, new ClipboardOwner() {
	    		@Override
	    		public final void lostOwnership(Clipboard clipboard, Transferable contents) {
	    		}
	    	});					    	
	    	return true;
	    } else {
	    	return false;
	    }
	}

	public static String createHashCode(String in) {
		return createHashCode(in, "Done for testing purpose only. Do not use it in production env. ");
	}

	/**
	 * Derives one hex digit per character of magic from the input, so the result has as many
	 * characters as magic.
	 */
	public static String createHashCode(String in, String magic) {		
		// Short input is extended with magic so that out[i] exists for every index used in the
		// loop further down.
		if (in.length() < magic.length()) {
			in = in + magic;
		}
		char[] salt = magic.toCharArray();		
		char[] out  = in.toCharArray();
	
		int[] s = new int[magic.length()];
		int sum = 0;
		// Position-weighted character sum, reduced modulo 90000 whenever it passes 90000 so it
		// stays bounded.
		for (int i = 0; i < in.length(); i++) {
			sum += (((int)in.charAt(i)) * i);
			if (sum > 90000) {
				sum = sum % 90000;
			}
		}
		
		for (int i = 0; i < magic.length(); i++) {
			s[i] = i;
		}
		
		for (int i = 0; i < magic.length(); i++) {
			// For ASCII input each term stays positive and the final % 16 keeps every entry in
			// 0..15, which is what makes it exactly one hex digit.
			s[i] = (((((salt[i] * sum / (i + 2)) + (out[i] * (sum + (i << 1)))))/(i + 1)) % 16);			
		}

		return intArrayToString(s);
	}	
	
	/**
	 * Builds a self-checking token: a random length, a random string of that length and its hash.
	 * verifyMagicString checks such a token.
	 */
	public static String createMagicValue() {
		int i = getARandomInt(10, 15);
		String s = getARandomString(i);
		String c = createHashCode(s, "Examplesoft");
		// The length is between 10 and 15, so it is always exactly two digits. With 12 the token
		// is "12", then 12 random characters, then 11 hash digits (one per character of
		// "Examplesoft").
		return i + s + c;		
	}	
	
    /**
     * Splits on commas with the project's Tokenizer and trims each piece.
     */
    public static List<String> csvToList(String In) {
    	List<String> v = new ArrayList<String>();
		Tokenizer st = new Tokenizer(In, ",");
		for (int i = 0; i < st.getTokenCount(); i++) {
            v.add(st.getToken(i).trim());
		}
		return v;
    }
    
	/**
	 * Parses yyyyMMdd into a Date at local midnight. Anything not 8 characters long, or with a
	 * non-numeric field, throws InvalidInputException.
	 */
	public static Date dateStrToDate(String In) throws InvalidInputException {
		if (In == null || In.length() != 8) throw new InvalidInputException("DATESTR is not 8 characters long. " + In);

		int year, month, date;

		try {
			year = Integer.parseInt(In.substring(0, 4));
			// Calendar months are 0-based, so "03" becomes 2.
			month = Integer.parseInt(In.substring(4, 6)) - 1;
			date = Integer.parseInt(In.substring(6, 8));
        } catch (java.lang.NumberFormatException e) {
			throw new InvalidInputException(In + " is not a valid date string");
		}

		GregorianCalendar gc;
		try {
			// The GregorianCalendar constructor is lenient and rolls over instead of throwing, so
			// "20210230" becomes 2 March 2021.
			gc = new GregorianCalendar(year, month, date);
		} catch (Exception e) {
			throw new InvalidInputException(In + " is not a valid date string");
		}
		return gc.getTime();
	}
	
	/**
	 * Whole days from date1 to date2, negative when date2 is earlier. Division truncates toward
	 * zero, so 47 hours count as 1 day.
	 */
	public static long daysDifference(Date date1, Date date2) {
		long days = (date2.getTime() - date1.getTime()) / ONEDAY;
		return days;
	}	    

	/**
	 * Whole days from now until the given date. A date less than 24 hours away gives 0, and a past
	 * date gives 0 or a negative count.
	 */
	public static long daysLeftFromToday(Date renewalDate) throws IllegalArgumentException {
        long days = 0;
        
		Date currDate = new Date(System.currentTimeMillis());
		days = (renewalDate.getTime() - currDate.getTime()) / ONEDAY;
		
		return days;				
	}
	
	/**
	 * Reverses encodeUrlSafe: '-' and '_' go back to '+' and '/' before Base64Encoder.decode.
	 */
	public static byte[] decodeUrlSafe(char[] code) {
		// Works on a copy so the caller's array keeps its URL-safe characters.
		code = Arrays.copyOf(code, code.length);
		for (int i = 0; i < code.length; i++) {
			if (code[i] == '-') {
				code[i] = '+';
			} else if (code[i] == '_') {
				code[i] = '/';
			}
		}
		return Base64Encoder.decode(code);
	}
	
	/**
	 * Reads one object back from bytes made by compress. It needs the object's classes on the
	 * classpath, or ClassNotFoundException is thrown.
	 */
	public static Object decompress(byte[] compressed) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        GZIPInputStream gzin = new GZIPInputStream (bis);
        ObjectInputStream ois = new ObjectInputStream(gzin);
        Object o = ois.readObject();
        bis.close();
	     return o;
	}
	
	/**
	 * Undoes encryptPassword: strips the magic random characters from each end, then applies
	 * encryptString again, which reverses its own substitution.
	 */
	public static String decryptPassword(String In, int magic) {
		// magic must match the value used when encrypting, or real characters get cut off or
		// padding is left in.
		In = In.substring(magic, In.length() - magic);		
		return encryptString(In);
	}
	 
	/**
	 * Deletes a file or a whole tree depth-first. False if the path does not exist or any entry
	 * cannot be deleted.
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir.exists() == false) {
			return false;
		}
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// Stops at the first failure, so a partly deleted tree can remain.
			for (int i = 0; i < children.length; i++) {				
				boolean success = deleteDirectory(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}			
		// By now all children are gone, so a directory is empty and can be deleted itself.
		return dir.delete();
	}
	
	/**
	 * allowedClasses is an ObjectInputFilter pattern, e.g. "java.util.Vector;java.lang.*;!*"; an
	 * object of a class it does not allow fails with an InvalidClassException.
	 */
	public static Object deserializeObjectFromBytes(boolean useCompression, byte[] bytes, String allowedClasses) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream ois;
		// The compression flag must match how the bytes were written. Gzip input read without it,
		// or plain input read with it, fails with an IOException.
		if (useCompression) {
			GZIPInputStream gzin = new GZIPInputStream (bis);
			ois = new ObjectInputStream(gzin);
		} else {
			ois = new ObjectInputStream(bis);
		}		
		// The filter is installed before the first readObject, which is when it must be set. A
		// malformed pattern makes createFilter throw IllegalArgumentException.
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(allowedClasses));
		Object o = ois.readObject();
		bis.close();
	     return o;
	}	
	 
	/**
	 * Reads one object from a file, optionally gunzipping it. IO and class errors are rethrown;
	 * any other Throwable is logged and null is returned.
	 */
	public static Object deserializeObjectFromFile(boolean useCompression, String fileName) throws FileNotFoundException, IOException, ClassNotFoundException {		
		FileInputStream fis = new FileInputStream(fileName);
		ObjectInputStream ois;
		Object o=null;		
		
		if (useCompression) {
			GZIPInputStream gzin = new GZIPInputStream (fis);
			ois = new ObjectInputStream(gzin);
		} else {
			ois = new ObjectInputStream(fis);
		}
				
		try {
			o = ois.readObject();
		} catch (IOException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Throwable e) {
			LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to deserialize " + fileName + ". " + e.getMessage());
		} finally {
			// Closing the file stream releases the file handle whether reading succeeded or
			// failed.
			fis.close();
		}

	    return o;
	}
	
	/**
	 * Copies without changing permissions: -1 means leave them as created.
	 */
	public static int dirCopy(File sourceDir, File targetDir, java.io.FileFilter filter, boolean recursive) throws IOException {
		return dirCopy(sourceDir, targetDir, filter, recursive, -1);
	}
	
	/**
	 * Copies the files of one folder into another. Returns the number of files copied directly in
	 * sourceDir, or -1 (bad source), -2 (target cannot be created) or -3 (target is not a
	 * directory).
	 */
	public static int dirCopy(File sourceDir, File targetDir, java.io.FileFilter filter, boolean recursive, int targetUnixPermission) throws IOException {
		if (sourceDir.exists() == false || sourceDir.isDirectory() == false) {
			return -1;
		}
		if (targetDir.exists() == false) {			
			if (targetDir.mkdirs() == false) {
				return -2;
			}
		} 
		
		if (targetDir.isDirectory() == false) {		
			return -3;
		}
		File[] allFiles;
		if (filter == null) {
			allFiles = sourceDir.listFiles();
		} else {
			allFiles = sourceDir.listFiles(filter);
		}
		
		File targetFile;
		int fileCount = 0;
		for (int i = 0; i < allFiles.length; i++) {			
			if (allFiles[i].isDirectory() == true && recursive == true) {
				// Subfolders are copied into same-named subfolders only when recursive is true,
				// and the files they hold are not added to fileCount.
				dirCopy(new File(sourceDir.getPath(), allFiles[i].getName()), new File(targetDir.getPath(), allFiles[i].getName()), filter, recursive, targetUnixPermission);

			} else {				
				if (allFiles[i].isFile() == true) {
					// When recursive, the parent folder is created if missing. Otherwise the
					// target path is built from the absolute target folder name.
					if (recursive == true) {
						targetFile = new File(targetDir.getPath(), allFiles[i].getName());
						if (targetFile.getParentFile().exists() == false) {							
							targetFile.getParentFile().mkdirs();
						}
					} else {
						targetFile = new File(targetDir.getAbsolutePath() + CommonUtils.FILE_SEP + allFiles[i].getName());
					}
					
					// An existing target file is deleted first and then written fresh by fileCopy.
					if (targetFile.exists()) {
						targetFile.delete();
					}
					
					fileCopy(allFiles[i], targetFile);
					// Bit 1 makes the copy readable and bit 2 writable, for all users (ownerOnly
					// false). 3 sets both, and 0 clears both.
					if (targetUnixPermission != -1) {
						targetFile.setReadable((targetUnixPermission & 1) == 1, false);
						targetFile.setWritable((targetUnixPermission & 2) == 2, false);						
					}
					
					fileCount++; 
				}				
			}			
		}
		return fileCount; 
	}
	
	/**
	 * Replaces '+' and '/' in Base64Encoder's output with '-' and '_' so the text can go into URLs
	 * and file names. decodeUrlSafe reverses it.
	 */
	public static char[] encodeUrlSafe(byte[] b) {
		char[] code = Base64Encoder.encode(b);
		for (int i = 0; i < code.length; i++) { 
			if (code[i] == '+') {
				code[i] = '-';
			} else if (code[i] == '/') {
				code[i] = '_';
			}
		}
		return code;
	}
	
	/**
	 * Wraps the input in magic random alphanumeric characters on each side, then runs
	 * encryptString over the whole. decryptPassword removes the same count.
	 */
	public static String encryptPassword(String In, int magic) {		
		char unpred[] = new char[62];
		int i = 0;
		// Walks '0'..'z' and keeps digits and letters, filling exactly 62 slots: 10 + 26 + 26.
		for (char ch = '0';  ch <= 'z'; ch++) {
			if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
				unpred[i++] = ch;
			}
		}		
		StringBuffer sb = new StringBuffer(In.length() + (magic << 1));
		for (i = 0; i < magic; i++) {
			// getARandomInt is inclusive at both ends, so 0..61 always indexes inside unpred.
			sb.append(unpred[getARandomInt(0, unpred.length - 1)]);
		}		
		sb.append(In);
		for (i = 0; i < magic; i++) {
			sb.append(unpred[getARandomInt(0, unpred.length - 1)]);
		}		
		return encryptString(sb.toString());
	}
	 
	// Symmetric character substitution: applying it twice restores the input.
	public static String encryptString(String in) {
		// The 31 pairs cover all 62 ASCII letters and digits, each exactly once, so "A1" becomes
		// "uV" and back. Other characters pass through unchanged.
		final char[][] a = { {'1', 'V'}, {'2', 'W'}, {'3', 'X'}, {'4', 'Y'}, {'5', 'Z'}, {'6', 'z'}, {'7', 'y'}, {'8', 'x'}, {'9', 'w'}, {'0', 'v'},
		   {'A', 'u'}, {'B', 't'}, {'C', 's'}, {'D', 'r'}, {'E', 'q'}, {'F', 'p'}, {'G', 'o'}, {'H', 'n'}, {'I', 'm'}, {'J', 'l'},
		   {'K', 'k'}, {'L', 'j'}, {'M', 'i'}, {'N', 'h'}, {'O', 'g'}, {'P', 'f'}, {'Q', 'e'}, {'R', 'd'}, {'S', 'c'}, {'T', 'b'},
		   {'U', 'a'}};
		
		char[] out = in.toCharArray();
		// Each character is looked up in both columns, and the break makes sure it is swapped once
		// and not swapped back by a later pair.
		for (int i = 0; i < in.length(); i++) {						
			for (int j = 0; j < a.length; j++) {
				if (out[i] == a[j][0]) {
					out[i] = a[j][1];
					break;
				} else if (out[i] == a[j][1]) {
					out[i] = a[j][0];
					break;
				}
			}
		}		
		return String.copyValueOf(out);
	}
	 
	/**
	 * Puts EscapingChar before every occurrence of CharToEscape: ("Alice's", '\'', '\\') gives
	 * "Alice\'s". Null input gives "".
	 */
	public static String escapeChar(String In, char CharToEscape, char EscapingChar) {
		if (In == null) {
			return "";
		}		
		StringBuffer sb = new StringBuffer(In.length() + 10);		
		for (int i = 0; i < In.length(); i++) {
			if (In.charAt(i) == CharToEscape) {				
				sb.append(EscapingChar).append(In.charAt(i));
			} else {
				sb.append(In.charAt(i));
			}
		}				
		return sb.toString();
	}
	
	
	/**
	 * Drops from in as many leading characters as the length of the string
	 * HostNameResolver.findFirstMatch returns for SearchString.
	 */
	public static String extractAfter(String SearchString, String in) {
		String firstPart = HostNameResolver.findFirstMatch(in, SearchString);
		// An empty match result means nothing to skip, and the input comes back unchanged.
		if (firstPart.length() == 0) return in;
		return in.substring(firstPart.length());
	}
	
	/**
	 * Keeps only characters Character.isLetterOrDigit accepts. That includes non-ASCII letters and
	 * digits, so "é-1" gives "é1".
	 */
	public static String extractAlphaNumericCharacters(String In) {
		if (In == null || In.length() == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer(In.length());
		for (int i = 0; i < In.length(); i++) {
			if (Character.isLetterOrDigit(In.charAt(i))) {
				sb.append(In.charAt(i));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Text between the first start character and the next finish character: ("x(ab)c", '(', ')')
	 * gives "ab".
	 */
	public static String extractBetween(String in, char start, char finish, boolean trim) {
		StringBuffer sb = new StringBuffer();
		char[] arr = in.toCharArray();
		int status = 0; 		
		for (int i = 0; i < arr.length; i++) {			
			if (arr[i] == start) {
				// When start and finish are the same character, its second occurrence ends the
				// text: "say \"hi\" now" with '"' gives hi.
				if (finish == start) {
					if (status == 1) break;
				}
				if (status == 0) {
					status = 1;
					// Text collected before the first start is discarded here. If start never
					// occurs, every character except finish characters is returned.
					sb = new StringBuffer();
				}				
			} else if (arr[i] == finish) {
				if (status == 1) break;				
			} else {
				sb.append(arr[i]);
			}						
		}
		if (trim) {
			return sb.toString().trim();
		} else {
			return sb.toString();
		}		
	}	
	
	public static String extractClassCAddress(String IP) {
		if (IP == null) {
			return null;
		}
		int p; 
		p = IP.lastIndexOf('.');
		if (p > 0) {
			return IP.substring(0, p);
		} else {
			return IP;
		}
	}

	public static String extractDomainFromEmail(String johnDoEmail) {		
		if (johnDoEmail == null || johnDoEmail.trim().length() == 0) {
			return "";
		}
		
		String lowerCaseString = johnDoEmail.toLowerCase();
		
		int p = lowerCaseString.indexOf('@');
		if (p == -1) {
			return "";
		}
		
		char[] chars = lowerCaseString.toCharArray();
		StringBuffer sb = new StringBuffer(50);
		for (int i = p + 1; i < chars.length; i++) {
			switch (chars[i]) {
				case '>': return sb.toString();
				case ' ': return sb.toString();
				case '\'': return sb.toString();
				case '\"': return sb.toString();
			}
			sb.append(chars[i]);
		}
		return sb.toString();
	}

	/**
	 * Parses the leading integer of a string: "42abc" gives 42. Empty or non-numeric starts, and
	 * values beyond int range, throw VelroniaException.
	 */
	public static int extractInt(String obj) throws VelroniaException {
		if (obj == null) {
			throw new VelroniaException("Input is null");
		}				
		// The limit counts the minus sign too, so "-1234567890" is read as "-123456789".
		final int MAX_LENGTH = 10;
		StringBuffer sb = new StringBuffer(20);
		
		for (int i = 0; i < obj.length(); i++) {
			// A minus is accepted only as the very first character. "--5" stops at the second '-',
			// leaving "-", which does not parse.
			if (sb.length() == 0 && obj.charAt(i) == '-') {
			    sb.append('-');
			} else if (Character.isDigit(obj.charAt(i)) == true && sb.length() < MAX_LENGTH) {
				sb.append(obj.charAt(i));
			} else {
				break;
			}			 
		}				
		try {
			return Integer.parseInt(sb.toString());
		} catch (java.lang.NumberFormatException e) {
			throw new VelroniaException("Input (" + obj + ") Does not contain a valid integer. ", e);
		}		
	}
	
	/**
	 * Like extractInt, but returns the given fallback instead of throwing.
	 */
	public static int extractInt(String obj, int valueOnFailure) {
		try {
			return extractInt(obj);
		} catch (VelroniaException e) {
			return valueOnFailure;
		}
	}
	
	/**
	 * Same scan as extractInt, allowing up to 19 characters (sign included) and parsed as a long.
	 */
	public static long extractLong(String obj) throws VelroniaException {
		if (obj == null) {
			throw new VelroniaException("Input is null");
		}
		final int MAX_LENGTH = 19;
		StringBuffer sb = new StringBuffer(20);
		
		for (int i = 0; i < obj.length(); i++) {
			if (sb.length() == 0 && obj.charAt(i) == '-') {
			    sb.append('-');
			} else if (Character.isDigit(obj.charAt(i)) == true && sb.length() < MAX_LENGTH) {
				sb.append(obj.charAt(i));
			} else {
				break;
			}			 
		}				
		try {
			return Long.parseLong(sb.toString());
		} catch (java.lang.NumberFormatException e) {
			throw new VelroniaException("Input (" + obj + ") Does not contain a valid integer. ", e);
		}		
	}	
	
	/**
	 * The default timeout comes from a system property, 3000 ms if unset. A non-numeric value
	 * makes parseInt throw NumberFormatException here.
	 */
	public static String fetchUrl(String Address) throws VelroniaException {
		return fetchUrl(Address, Integer.parseInt(System.getProperty("velronia.generic.url.conn.timeout", "3000")));
	}
	
	/**
	 * GETs a URL and returns its body as text. Both the connect timeout and the read timeout use
	 * the same value.
	 */
	public static String fetchUrl(String Address, int timeoutInMillis) throws VelroniaException {
		try {			
			URL url = new URL(Address);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(timeoutInMillis);
			conn.setReadTimeout(timeoutInMillis);
			
			// A user agent is sent only when the system property holds a non-empty value.
			String ua = System.getProperty("velronia.http.user.agent", "");
			if (ua.length() > 0) {
				conn.setRequestProperty("user-agent", ua);
			}			
			conn.connect();			
			InputStream ins = conn.getInputStream();			
			// InputStreamReader without a charset decodes with the platform default, whatever the
			// server declares.
			BufferedReader br = new BufferedReader(new InputStreamReader(ins));
			String line; 			
			StringBuffer sb = new StringBuffer(4096);
			while ((line = br.readLine()) != null) {
				// readLine strips the server's line endings and LINE_SEP is appended after every
				// line, including the last.
				sb.append(line).append(LINE_SEP);				
			}			
			br.close();			
			ins.close();
			return sb.toString();
		} catch (SSLException e1) {
			throw new VelroniaException(e1.getMessage());
		} catch (IOException e1) {			
			throw new VelroniaException(e1.getMessage());
		}
	}	
	
	/**
	 * Downloads the raw bytes of a URL with no timeouts set, so URLConnection's defaults apply.
	 */
	public static byte[] fetchUrlAsBytes(String Address) throws VelroniaException {
		try {			
			URL url = new URL(Address);
			URLConnection conn = url.openConnection();
			String ua = System.getProperty("velronia.http.user.agent", "");
			if (ua.length() > 0) {
				conn.setRequestProperty("user-agent", ua);
			}			
			InputStream ins = conn.getInputStream();
			// The inner finally closes the stream even if reading fails partway.
			try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int byteCount = 0;			
			while ((byteCount = ins.read(buffer, 0, buffer.length)) != -1) {
				baos.write(buffer, 0, byteCount);
			}
			return baos.toByteArray();
			} finally {
				ins.close();
			}
		} catch (IOException e1) {			
			throw new VelroniaException(e1.getMessage());
		}
	}
		
    public static void file2OutputStream(File file, OutputStream os) throws IOException {
    	file2OutputStream(file, os, null);
    }
    
    /**
     * Streams a file to os in 4 KB chunks, reporting progress when a DownloadFileStatus is given.
     */
    public static void file2OutputStream(File file, OutputStream os, DownloadFileStatus dfs) throws IOException {
    	BufferedInputStream bis =  new BufferedInputStream(new FileInputStream(file));
		byte[] b = new byte[4096];
		int read = 0;
		long total = 0;
		while ((read = bis.read(b)) > 0) {			
			os.write(b, 0, read);
			total += read;
            if (dfs != null) {
                // Reports the file's full length and the running total after each chunk, so a
                // listener can compute a percentage.
                dfs.updateDownloadStatus(file.length(), total);
            }
		}
		bis.close();
		// os is flushed but not closed; the caller owns it.
		os.flush();
    }
        
    /**
     * Copies the whole file.
     */
    public static void fileCopy(File in, File out) throws IOException {
    	fileCopy(in, out, in.length());
    }
    
    /**
     * A size of 0 or less means copy the whole file.
     */
    public static void fileCopy(File in, File out, long size) throws IOException {
    	if (size <= 0) {
    		size = in.length();
    	}
    	fileCopy(in, out, 0, size);
    }
    
    /**
     * Copies length bytes starting at offset in the source into out, which is created or
     * truncated.
     */
    public static void fileCopy(File in, File out, long offset, long length) throws IOException {
    	FileInputStream fis  = new FileInputStream(in);
		FileOutputStream fos = new FileOutputStream(out);
		FileChannel fc = fis.getChannel(); 
		FileChannel fcOut = fos.getChannel();
		long transferred = 0;
		// transferTo may move fewer bytes than asked, so it loops until length bytes have been
		// transferred.
		while (transferred < length) {
			long n = fc.transferTo(offset + transferred, length - transferred, fcOut);
			// Zero or fewer bytes moved, for example at the end of the source, ends the copy early
			// instead of looping forever.
			if (n <= 0) {
				break;
			}
			transferred += n;
		}
		fc.close();
	    fcOut.close();
	    fis.close();
	    fos.close();
    }    
	
	public static void fileCopyGreaterThan2Gb(File in, File out) {
	}
    
	public static boolean fillSetWithFileEntries(Collection<String> set, File file) {
		return fillSetWithFileEntries(set, file, false);
	}
	
	/**
	 * Adds each non-blank line that does not start with '#' to the collection. False if the file
	 * is missing or cannot be read.
	 */
	public static boolean fillSetWithFileEntries(Collection<String> set, File file, boolean forceLowerCase) {
		
		if (!file.exists()) {
			return false;
		}
		
		FileReader fr;
		try {
			fr = new FileReader(file);			
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			String lineTrim;
			while ((line = lnr.readLine()) != null) {
				lineTrim = line.trim();
				// The blank and comment tests use the trimmed line, so indented comments are
				// skipped too.
				if (lineTrim.length() > 0 && !lineTrim.startsWith("#")) {					
					// Only the lowercase branch trims what it stores. The other branch stores the
					// line exactly as read, surrounding spaces included.
					if (forceLowerCase) {
						set.add(line.toLowerCase().trim());
					} else {
						set.add(line);
					}					
				}
			}
			fr.close();
			return true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {			
		}		
		return false;
	}
	
	/**
	 * First token by any of the separator characters. If src holds only separators, it is returned
	 * unchanged: ("  ", " ") gives "  ".
	 */
	public static String firstToken(String src, String separators) {
		if (src == null || separators == null) {
			return "";
		}
		
		StringTokenizer st = new StringTokenizer(src, separators);
		String line = src;
		if (st.hasMoreTokens()) {
			line = st.nextToken();
		}
		return line;
	}

	/**
	 * Escapes the four characters that matter inside HTML text and attribute values.
	 */
	public static String fixHtmlString(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		// '&' is replaced first so that the '&' inside the entities added afterwards is not
		// escaped again.
		s = s.replaceAll("&", "&amp;");
		s = s.replaceAll("<", "&lt;");
		s = s.replaceAll(">", "&gt;");
		s = s.replaceAll("\"", "&quot;");
		return s;
	}
	
    /**
     * Turns every backslash into a forward slash and leaves all other characters as they are.
     */
    public static String fixPathFromWindowsToUnix(String s) {
        if (s == null) return null;
        StringBuffer sb= new StringBuffer(s.length());
        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '\\') sb.append('/');
            else sb.append(s.charAt(i));
        }
        return sb.toString();
    }
    
    /**
     * Locale-dependent currency text with symbol, from the default locale.
     */
    public static String formatCurrency(double d) {
    	return NumberFormat.getCurrencyInstance().format(d);
    }
    
    /**
     * Grouped with exactly two decimals: 1234.5 gives "1,234.50", and 0.5 gives ".50" because '#'
     * prints no leading zero. The separators follow the default locale.
     */
    public static String formatCurrencyWithoutSymbol(double d) {
    	DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
    	df.applyPattern("#,###,###.00");    	
        return df.format(d).toString();
    }
    
    public static String formatDate() {
    	return formatDate(System.currentTimeMillis());
    }
    
    /**
     * Short date and time in the default locale. Formatting errors are printed and give "".
     */
    public static String formatDate(long milliSeconds) {
        try {
            DateFormat f1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);  
            return f1.format(new Date(milliSeconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";			 
    }

    /**
     * Medium-length date only, in the default locale.
     */
    public static String formatDateOnly(long milliSeconds) {
        try {
            DateFormat f1 = DateFormat.getDateInstance(DateFormat.MEDIUM);
            return f1.format(new Date(milliSeconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Date plus 12-hour time with an AM/PM marker, as "2021-03-05 03:07 PM".
     */
    public static String formatDateYYYY_MM_DD(long milliSeconds) {
        try {
            SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            return f1.format(new Date(milliSeconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Compact yyyyMMdd of the given instant, in the default time zone.
     */
    public static String formatDateYYYYMMDD(long milliSeconds) {
        try {
            SimpleDateFormat f1 = new SimpleDateFormat("yyyyMMdd");
            return f1.format(new Date(milliSeconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * yyyyMMdd-HHmmss with a 24-hour clock, so names built from it sort in time order.
     */
    public static String formatDateToFileName(long milliSeconds) {
        try {
            SimpleDateFormat f1 = new SimpleDateFormat("yyyyMMdd-HHmmss");
            return f1.format(new Date(milliSeconds));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The thresholds are decimal but the divisors are binary: 1500 gives "1.46 KB", 999 gives "999
     * bytes", and 1,000,000 gives "0.95 MB".
     */
    public static String formatFileSize(long bytes) {
    	DecimalFormat d = new DecimalFormat("0.##");
		d.setMaximumFractionDigits(2);
        
        if (bytes < 1000) {
            return bytes + " bytes";
        }
        if (bytes < 1000000) {            
            return d.format(bytes / 1024.0) + " KB";
        }
        if (bytes < 1000000000) {
            return d.format(bytes / (1024.0 * 1024)) + " MB";
        }
        return d.format(bytes / (1024.0 * 1024 * 1024)) + " GB";        
    }
    
    public static String formatNumber(long number) {
        NumberFormat formatter = NumberFormat.getInstance();
		return formatter.format(number); 
    }

    /**
     * Plain digits with zero padding and no grouping: (7, 3) gives "007".
     */
    public static String formatNumber(long number, int minIntegerDigits) {
        NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumIntegerDigits(minIntegerDigits);
		formatter.setGroupingUsed(false);
		return formatter.format(number); 
    }

    /**
     * Takes a percentage, not a fraction: 34.564242 gives "34.56%" in a typical locale, because
     * the value is divided by 100 before formatting.
     */
    public static String formatPercent(double Percent) {
        NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(Percent / 100);
    }

    /**
     * Elapsed time as [days. ][hh:]mm:ss.mmm. 90,061,001 ms gives "1 days. 01:01:01.001", and a
     * span under an hour drops the hours part.
     */
    public static String formatTime(long millis) {
    	StringBuffer sb = new StringBuffer(32);
    	
        int hours = (int)(millis / (3600 * 1000));
        int minutes = (int) ((millis - hours * ONEHOUR) / ONEMINUTE);
        int secs = (int) ((millis - hours * ONEHOUR - minutes * ONEMINUTE) / ONESECOND);
        int ms = (int) (millis - hours * ONEHOUR - minutes * ONEMINUTE - secs * ONESECOND);

        if (hours > 0) {
            // Days are split off only above 24 hours, so exactly 24 hours shows as "24:00:00.000".
            if (hours > 24) {
                int days = hours/24;
                hours = (int) (hours - days * 24);
                sb.append(days + " days. ");
            }
            sb.append(CommonUtils.intToStr(hours, 2)).append(":");
        }
        
        sb.append(intToStr(minutes, 2))
        	.append(":")
        	.append(CommonUtils.intToStr(secs, 2))
        	.append(".")
        	.append(CommonUtils.intToStr(ms, 3));
        
        return sb.toString();
    }
    
    public static String formatTimeAmPm(long time) {
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
        return df.format(new Date(time));    	
    }
    
    /**
     * Shows only the largest non-zero unit: 3,723,000 ms gives "01:02 hrs.", 61,000 gives "01:01
     * min.", 1,500 gives "01.500 sec." and 999 gives "999 ms.".
     */
    public static String formatTimeWithUnits(long millis) {
    	StringBuffer sb = new StringBuffer(32);
    	
        int hours = (int)(millis / ONEHOUR);
        int minutes = (int) ((millis - hours * ONEHOUR) / ONEMINUTE);
        int secs = (int) ((millis - hours * ONEHOUR - minutes * ONEMINUTE) / ONESECOND);
        int ms = (int) (millis - hours * ONEHOUR - minutes * ONEMINUTE - secs * ONESECOND);
        if (hours > 0) {
            sb.append(CommonUtils.intToStr(hours, 2))
        		.append(":")
        		.append(CommonUtils.intToStr(minutes, 2))
        		.append(" hrs.");
            
        } else if (minutes > 0) {
	        sb.append(intToStr(minutes, 2))
        		.append(":")
        		.append(CommonUtils.intToStr(secs, 2))
        		.append(" min.");
	    } else if (secs > 0) {
	        sb.append(intToStr(secs, 2))
	        	.append(".")
	        	.append(CommonUtils.intToStr(ms, 3))
	        	.append(" sec.");
	    } else {
	        sb.append(millis).append(" ms.");
	    }
        return sb.toString();
    }
    
    /**
     * Reverses the string and shifts characters so that unGarber can restore it.
     */
    public static String garber(String In) {
    	StringBuffer sb = new StringBuffer();
    	for (int i = In.length() - 1; i >= 0; i--) {
    		// '1' cannot shift down to '0', because '0' is left unshifted, so '1' is mapped to
    		// char 208 and unGarber maps it back.
    		if (In.charAt(i) == '1') {
    			sb.append((char)208);
    		} else if (In.charAt(i) >= '0' && In.charAt(i) <= 'z' && In.charAt(i) != '0') {
    			sb.append((char)(In.charAt(i) - 1));
    		} else {
    			sb.append(In.charAt(i));    			
    		}    		
    	}    	
    	return sb.toString();
    }    
    
	/**
	 * Turns every character that is not an ASCII letter or digit into '_': "a b.txt" gives
	 * "a_b_txt".
	 */
	public static String generateFileName(String FileName) {
		StringBuffer sb = new StringBuffer(512);
        char[] chars = FileName.toCharArray();

        for (int i = 0; i < FileName.length(); i++) {
            if ((chars[i] >= '0' && chars[i] <= '9') || (chars[i] >= 'a' && chars[i] <= 'z') || (chars[i] >= 'A' && chars[i] <= 'Z')) {
                sb.append(chars[i]);
            } else{                
            	sb.append("_");
            }
        }
        return sb.toString();
	}
	
	/**
	 * Builds a name from the folder's own name and its absolute path. The same path always gives
	 * the same name.
	 */
	public static String generateUniqueFileNameBasedOnFolderName(File folderName, boolean includeHashCode, String extension) {
		// String.hashCode can be negative, so names like "Academic_-12345.cache" can occur.
		int intCode = folderName.getAbsolutePath().hashCode();
		String strCode = PathDigest.encode(PathDigest.hash(folderName.getAbsolutePath()));
		String fileName;		
		if (includeHashCode) {
			fileName = folderName.getName() + "_" + intCode + "_" + strCode + extension;
		} else {
			fileName = folderName.getName() + "_" + intCode + extension;
		}		 
		return fileName;
	}
	
    /**
     * Every address of every interface, loopback and IPv6 included. null if the interfaces cannot
     * be listed.
     */
    public static String[] getAllLocalIPs() {
    	List<String> list = new ArrayList<String>(10);
    	String array[] = new String[1];
    	try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
			    Enumeration<InetAddress> addrs = iface.getInetAddresses();
			    while (addrs.hasMoreElements()) {
			    	InetAddress ia = (InetAddress) addrs.nextElement();
			        list.add(ia.getHostAddress());
			    }
			}			
			return (String[]) list.toArray(array);			
		} catch (SocketException e) {			
			return null;
		}    		    	
    }

	/**
	 * Uniform integer with both ends included; arguments given in the wrong order are swapped. For
	 * (10, 15) the range covers 6 values, so the result is 10..15.
	 */
	public static int getARandomInt(int min, int max) {		
		if (min > max) {
			int tmp;
			tmp = min;
			min = max;
			max = tmp;
		}
		
		// The + 1 makes max reachable, because casting to int truncates a value in [0, 6) to 0..5.
		double dt = Math.random() * (max - min + 1);

		int j = (int)dt;
		return j+min;
	}

	/**
	 * Random string over the 62 ASCII letters and digits. 0 or negative length gives "".
	 */
	public static String getARandomString(int length) {
		if (length <= 0) {
			return "";
		}
		
		char[] allowed = new char[62];
		StringBuffer sb = new StringBuffer(length);
		
		int i = 0;
		for (char ch = '0';  ch <= 'z'; ch++) {			
			// Between '0' and 'z' the punctuation blocks ':'..'@' and '['..'`' are skipped,
			// leaving exactly 62 characters.
			if (!((ch >= ':' && ch <= '@') || (ch >= '[' && ch <= '`'))) {			
				allowed[i++] = ch;				
			}
		}
		for (i = 0; i < length; i++) {
			sb.append(allowed[getARandomInt(0, allowed.length - 1)]);
		}
		return sb.toString();
	}

	/**
	 * CRC32 of the whole file, read into memory.
	 */
	public static long getCS(String In) {		
		long cs;
		try {			
			byte[] contents = readFileToBytes(In);			
			CRC32 checksum = new CRC32();        
			checksum.update(contents);
			cs = checksum.getValue();			
		} catch (IOException e) {			
			// A read failure also yields 0, so a returned 0 does not prove the checksum is zero.
			cs = 0;
		}		
		return cs;
	}
	
	/**
	 * Joins the elements' toString() with the delimiter placed only between them. A null list
	 * gives "".
	 */
	public static String getDelimiterSeparatedValues(List<Object> In, String delimiter) {
		if (In == null) {
			return "";
		}
		
		int sz = In.size();
		
		StringBuffer sb = new StringBuffer(sz * 20);
		for (int i = 0; i < sz; i++) {
			if (i == sz - 1) {
				sb.append(In.get(i).toString());
			} else {
				sb.append(In.get(i).toString()).append(delimiter);
			}				
		}
		return sb.toString();
	}	

	/**
	 * Wraps each entry of one folder in a FileEntry and sorts them by FileEntry's natural order.
	 */
	public static List<FileEntry> getDirectoryContent(String folderSpec, FilenameFilter fnf, int depth, boolean calculateChecksumForFiles) {		
		List<FileEntry> list = new ArrayList<FileEntry>();
		File dir = new File(folderSpec);
		File[] files;
		if (fnf == null) {
			files = dir.listFiles();
		} else {
			files = dir.listFiles(fnf);
		}
		for (int i = 0; i < files.length; i++) {						
			list.add(new FileEntry(files[i], depth, calculateChecksumForFiles));
		}
		Collections.sort(list);
		return list;	
	}
	
	/**
	 * Text after the first OpenChar up to the next CloseChar, or up to the next OpenChar:
	 * ("a[bc]d[e]", '[', ']') gives "bc".
	 */
	public static String getEnclosedString(String In, char OpenChar, char CloseChar) {
		final int NOT_PROCESSING_YET = 0;
		final int PROCESSING = 1;
		final int FINISHED = 2;
		
		if (In == null || In.trim().length() == 0) {
			return "";
		}
		// A NUL open or close character disables extraction, and the input is returned whole, as
		// it is when OpenChar does not occur.
		if (OpenChar == 0 || CloseChar == 0) {
			return In;
		}
		int i = In.indexOf(OpenChar);		
		if (i < 0) {
			return In;
		} 
			
		int state = NOT_PROCESSING_YET;
		char ch;		
		char[] chs = In.toCharArray();
		StringBuffer sb = new StringBuffer(In.length());		
		for (i = 0; i < chs.length; i++) {
			ch = chs[i];
			// A second OpenChar while inside also ends extraction, so "a[bc[d" gives "bc". An
			// unclosed start returns the rest of the string.
			if (ch == OpenChar) {
				if (state == PROCESSING) {
					state = FINISHED;
				} else if (state == NOT_PROCESSING_YET) {
					state = PROCESSING;
				}				
			} else {
				if (state == PROCESSING) {
					if (ch == CloseChar) {
						state = FINISHED;
					} else {
						sb.append(ch);
					}
				}
			}			
		}		
		return sb.toString();		
	}	
	
	/**
	 * Reads the whole file as UTF-8. Every line ends with LINE_SEP, including the last one.
	 */
	public static String getFileContents(File file) throws FileNotFoundException, IOException {
		StringBuffer output = new StringBuffer(2048);		
		Reader isr = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));		
		BufferedReader br = new BufferedReader(isr);
		String line;		
		while((line = br.readLine()) != null) {
			output.append(line).append(LINE_SEP);
		}
		// Closing the reader also closes the FileInputStream it wraps.
		isr.close();
		return output.toString();
	}	
	
	/**
	 * Same as the UTF-8 version but with the named charset. An unknown name throws
	 * UnsupportedEncodingException, which is an IOException.
	 */
	public static String getFileContents(File file, String charsetName) throws FileNotFoundException, IOException {
		StringBuffer output = new StringBuffer(2048);
		InputStreamReader isr = new InputStreamReader(new FileInputStream(file), charsetName);
		LineNumberReader br = new LineNumberReader(isr);
		String line;
		while((line = br.readLine()) != null) {
			output.append(line).append(LINE_SEP);
		}
		isr.close();
		return output.toString();
	}
	
	public static String getFileContents(String fileName) throws FileNotFoundException, IOException {
		return getFileContents(new File(fileName));
	}	
	
	/**
	 * Depth-first search for the first regular file, in listFiles order. Returns the input itself
	 * if it is a file, or null if no file is found.
	 */
	public static File getFirstFile(File file) {
		if (file.isFile()) {
			return file;
		} else if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					return files[i];
				} else if (files[i].isDirectory()) {
					File temp = getFirstFile(files[i]);
					if (temp != null) {
						return temp;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Total bytes of all files below a folder, or the file's own length when given a file. Folders
	 * that cannot be listed count as 0.
	 */
	public static long getFolderSize(File folder) {
		if (folder.exists() == false) {
			return 0;
		}
		long total = 0;
		if (folder.isDirectory()) {
			File[] files = folder.listFiles();			
			if (files == null) {
				return 0;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					total += getFolderSize(files[i]);
				} else {
					total += files[i].length();
				}				
			}			
		} else {
			total = folder.length();
		}
		return total;
	}
		
    /**
     * Adds the path of the entry and of everything below it in pre-order, each folder before its
     * contents. Pass null to get a new list.
     */
    public static Collection<String> getFolderTree(File file, Collection<String> list) {
        if (list == null) list = new ArrayList<String>(1000);

        if (file.isFile())	{
        	list.add(file.getPath());
        } else {
        	list.add(file.getPath());
        	File[] files = file.listFiles();
        	if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    getFolderTree(files[i], list);
                }
        	} else {
        		return list;
        	}
        }
        return list;
    }
    
	/**
	 * Writes paths with writeUTF and returns how many were written, so the reader knows how many
	 * readUTF calls to make.
	 */
	public static int getFolderTree(File parent, FilenameFilter filter, 
                            DataOutputStream dos, boolean recursive) throws IOException {

		int count = 0;
        if (parent.isDirectory()) {
            if (recursive) {
                dos.writeUTF(parent.getPath());
                count++;
            }
            File[] files;
            if (filter == null) {
                files = parent.listFiles();
            } else {
                files = parent.listFiles(filter);
            }
            if (files != null) {
                dos.writeUTF(parent.getPath());
                count++;
                for (int i = 0; i < files.length; i++) {
                    count += getFolderTree(files[i], filter, dos, recursive);
                }
            }
        } else {
            // A plain file writes just its own path and counts 1.
            dos.writeUTF(parent.getPath());
            count++;
        }
        return count;
	}
	
	/**
	 * Looks up the name of a host or IP, which may involve a DNS lookup. Unknown hosts give "".
	 */
	public static String getHostName(String host_or_ip) {
		if (host_or_ip == null) {
			return "";
		}
		String ip = "";
		try {
			ip = host_or_ip.trim();
			InetAddress inet = InetAddress.getByName(ip);
			// getCanonicalHostName returns the address text itself when no name can be found.
			return inet.getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "";
		}
	}
	
	/**
	 * Free-text input dialog. Returns null on cancel.
	 */
	public static String getInput(Component frame, String Message) {
		return JOptionPane.showInputDialog(frame, Message, "Question", JOptionPane.QUESTION_MESSAGE);
	}
	
	/**
	 * Input dialog with the text field pre-filled with defaultValue.
	 */
	public static String getInput(Component frame, String Message, String defaultValue) {
		return JOptionPane.showInputDialog(frame, Message, defaultValue);
	}
	
	/**
	 * Divides by 1,024,000, so 2,048,000,000 bytes shows as "2000 MB".
	 */
	public static String getMemoryAllocated() {		
		return Runtime.getRuntime().totalMemory() / 1024000 + " MB";
	}

	public static String getMemoryFree() {
		return Runtime.getRuntime().freeMemory() / 1024000 + " MB";
	}

	public static String getMemoryMax() {
		return Runtime .getRuntime().maxMemory() / 1024000 + " MB";
	}

	/**
	 * Share of the maximum heap in use, as a whole percentage held in a double.
	 */
	public static double getMemoryPercentUsed() {
		long allocated = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long used = allocated - free;
		
		long max = Runtime.getRuntime().maxMemory();

		// Long arithmetic truncates before the result becomes a double: 256 MB used of a 1024 MB
		// max gives 100 - 75 = 25.0.
		return (100 - ((max - used) * 100) / max);        
    }

	public static String getMemoryUsed() {
        long freeSize = 0L;
        long allocatedSize = 0L;
        freeSize = Runtime.getRuntime().freeMemory();
        allocatedSize = Runtime.getRuntime().totalMemory();
		return (allocatedSize - freeSize) / 1024000 + " MB";
	}
	
	// Shifts a checksum by a fixed offset: added when extractOffset is true, subtracted otherwise.
	public static long getModifiedCS(long In, boolean extractOffset) {
		if (extractOffset) {
			return In + 11078652L;
		} else {
			return In - 11078652L;
		}
	}

	/**
	 * Modal password prompt. Returns the typed text on OK, or null on cancel or close.
	 */
	public static String getPassword(Component frame, String Message, String Title) {
		final JLabel label = new JLabel(Message);
		final JPasswordField passwordField = new JPasswordField();
		final JOptionPane pane = new JOptionPane(new Object[] {label, passwordField}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dlg = pane.createDialog(frame, Title);
		dlg.addComponentListener(new ComponentAdapter() {
			@Override
			public final void componentShown(ComponentEvent ce) {
				// The focus request is queued to run after the show event has been handled, so it
				// lands once the dialog is on screen.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public final void run() {
						passwordField.requestFocusInWindow();
					}
				});
			}
		});
		dlg.setVisible(true);
		Object value = pane.getValue();
		// A closed window leaves no Integer value, which is treated as CLOSED_OPTION.
		int selection = value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
		dlg.dispose();
		
		if (selection == JOptionPane.OK_OPTION) {
			char[] password = passwordField.getPassword();
			return new String(password);
		}		
		return null;
	}
	
	/**
	 * First integer at or above number that isPrime accepts. Because isPrime accepts everything
	 * below 4, inputs under 4 come back unchanged.
	 */
	public static int getPrimeNumber(int number) {
		for (int i = number; i < Integer.MAX_VALUE; i++) {
			if (isPrime(i) == true) {
				return i;
			}
		}		
		return 3;
	}
	
    /**
     * Unlike getARandomInt, the upper limit is excluded: (0, 10) gives 0..9.
     */
    public static int getRandomNumber(int lowerLimit, int upperLimit){    
        double rand = Math.random();
        int diff = upperLimit - lowerLimit;
        rand = rand * diff;
        return (lowerLimit + (int)(rand) );
    }
    
	/**
	 * Full stack trace text of a throwable, as printStackTrace would print it.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);		
		String s = sw.toString();
		pw.close();
		return s;		
	}		
	
	/**
	 * Guesses a display name from an address: "alice.smith7@host" gives "Alice Smith". Input
	 * without '@' is returned unchanged.
	 */
	public static String guessNameFromEmail(String In) {
		if (In == null || In.trim().length() == 0) {
			return "";
		}
		int position = In.indexOf('@');
		if (position == -1) {
			return In; 
		}
		In = In.substring(0, position);
		char ch; 
		char[] arr = In.toCharArray();
		StringBuffer sb = new StringBuffer(In.length());
		for (int i = 0; i < In.length(); i++) {
			ch = arr[i];
			// Separators become spaces, while digits and the listed punctuation are dropped,
			// before proper-casing.
			switch (ch) {
				case '-':	sb.append(' '); break;
				case '_':	sb.append(' '); break;
				case '.':	sb.append(' '); break;
				case ',':	sb.append(' '); break;
				case ';':	sb.append(' '); break;
				case ':':	sb.append(' '); break;
				case '~':	break;
				case '1':	break;
				case '2':	break;
				case '3':	break;
				case '4':	break;
				case '5':	break;
				case '6':	break;
				case '7':	break;
				case '8':	break;
				case '9':	break;
				case '0':	break;
				case '!':	break;
				case '<':	break;
				case '>':	break;
				case '\'':	break;
				case '\"':	break;
				case '^':	break;
				case '%':	break;
				default:	sb.append(arr[i]);
			}
		}		
		return toProperCase(sb.toString());		
	}
	
	/**
	 * Two hex characters per byte: "0aff" gives {10, -1}. Upper and lower case are both accepted
	 * by parseInt with radix 16.
	 */
	public static byte[] hexStringToBytes(String In) {
		byte[] bytes = new byte[In.length() / 2];
		String hex;
		int num;
		for (int i = 0; i < In.length(); i+=2) {
			hex = In.substring(i, i + 2);
			num = Integer.parseInt(hex, 16);
			bytes[i / 2] = (byte)num;
		}
		return bytes;
	}
	
	/**
	 * Switches the component's cursor between the wait cursor and the default cursor.
	 */
	public static void hourGlass(Component frame, boolean turnOn) {
        if (turnOn) {
            frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else {
            frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }	    
	}

    /**
     * Calls hourGlass on a new thread and returns at once.
     */
    public static void hourGlassMT(final Component frame, final boolean turnOn) {
        Runnable r = new Runnable(){
            @Override
            public final void run(){
                hourGlass(frame, turnOn);
            }
        };
        new Thread(r).start();
    }
	
	/**
	 * Plain text from HTML: cuts before the body tag, drops scripts and tags, decodes a few
	 * entities, and caps runs of blank lines.
	 */
	public static String htmlToText(String In) {
		int pos = HostNameResolver.indexOfMatch(In, "<body[ >]");
		// Text is cut only when HostNameResolver.indexOfMatch reports the body tag at a position
		// above 0.
		if (pos > 0) {
			In = In.substring(pos);
		}		
		StringBuffer sb = new StringBuffer(In.length());

		// Scripts are removed before tag stripping so their code does not end up as visible text.
		// The lazy *? stops at the first closing tag.
		In = In.replaceAll("<script[\\s\\S]*?</script>", ""); 

		// These patterns need a space after the tag name, so "<p>" stays as a normal tag while
		// "<li>" gets its own rule.
		In = In.replaceAll("<p [\\S]*>", "\r\n\r\n");
		In = In.replaceAll("<tr [\\S]*>", "\r\n");
		In = In.replaceAll("<td [\\S]*>", "\t");
		In = In.replaceAll("<li [\\S]*>", "\r\n");
		In = In.replaceAll("<li>", "\r\n");
		char[] arr = In.toCharArray();
		
		final int BEFORE_START = -1;
		final int AFTER_END = 1;		
		final int INSIDE_TAG = 0; 
		// Characters are copied only outside angle brackets. BEFORE_START covers text ahead of the
		// first '<'.
		int status = BEFORE_START;

		for (int i = 0; i < arr.length; i++) {			
			switch (arr[i]) {
				case '<': {
					status = INSIDE_TAG;
					break;
				}
				case '>': {
					status = AFTER_END;
					break;
				}
				default: {
					if (status == AFTER_END || status == BEFORE_START) {
						sb.append(arr[i]);
					}
				}
			}			
		}
		
		In = sb.toString();
		In = In.replaceAll("&nbsp;", " ");
		In = In.replaceAll("&lt;", "<");
		In = In.replaceAll("&gt;", ">");
		// "&amp;" is decoded last so that "&amp;lt;" ends as "&lt;" and not as "<".
		In = In.replaceAll("&amp;", "&");
	

		LineNumberReader lnr = new LineNumberReader(new StringReader(In));		
		sb = new StringBuffer();
		String lineIn = "";
		int blankLines = 0; 
	
		try {	
			while ((lineIn = lnr.readLine()) != null) {
				if (lineIn.trim().length() > 0) {
					blankLines = 0;
					sb.append(lineIn).append("\r\n");
				} else {
					// At most three blank lines in a row survive (blankLines 0, 1 and 2).
					if (blankLines <= 2) {
						sb.append("\r\n");
					}
					blankLines++;
				}
			}
			In = sb.toString();
		} catch (IOException e) {

		}
		
		In = In.replaceAll("[\\n]{2,}", "\r\n");
		return In;
	}

	/**
	 * Converts HTML to text through a Swing HTML document, returning the document's whole text.
	 */
	public static String htmlToTextOld(String In) throws VelroniaException {
		JEditorPane textPane = new JEditorPane();		
		textPane.setEditorKit(new HTMLEditorKit());		
		textPane.setText(In);
		try {
			System.out.println("Length = " + textPane.getDocument().getLength());
			return textPane.getDocument().getText(0, textPane.getDocument().getLength());			
		} catch (BadLocationException e) {			
			throw new VelroniaException("Unable to convert HTML to plain text", e);
		}    	
	}
	
	/**
	 * Copies a text file line by line into pw, replacing #key# tokens when a table is given.
	 * Errors are logged and also printed into pw.
	 */
	public static void includeFile(PrintWriter pw, String inFileName, Hashtable<String, String> tokenHash) {
		BufferedReader br;
		FileReader fr;
		String line;		
		int lineCount = 0;

		try {						
			fr = new FileReader(inFileName);
			br = new BufferedReader(fr);
			while ((line = br.readLine()) != null) {
				if (tokenHash == null) {
					pw.println(line);
				} else {
					pw.println(CommonUtils.replaceToken(line, tokenHash));				
				}
				lineCount++;
				// Stops after 10,001 lines.
				if (lineCount > 10000) {
					break;
				}
			}
			fr.close();
		} catch (FileNotFoundException e) {
            pw.println(e.toString());
            LoggingFW.log(40000, "com.velronia.util.TGlob", "File not found", e);			
        } catch (IOException e) {
        	LoggingFW.log(40000, "com.velronia.util.TGlob", "IO Exception occurred", e);
			pw.println(e.toString());
		}
	}

	/**
	 * Same as the writer version, but collects the output in a string.
	 */
	public static String includeFile(String inFileName, Hashtable<String, String> tokenHash) {
		StringWriter sw = new StringWriter(1024);
		PrintWriter pw = new PrintWriter(sw, true);
		includeFile(pw, inFileName, tokenHash);
		return sw.toString();
	}

	// Knuth-Morris-Pratt search: builds the failure table of the needle, then scans the haystack.
	public static int indexOf(byte[] pHaystack, byte[] pNeedle) {
		byte[] haystack = pHaystack;
		byte[] needle = pNeedle;
		int needleLength = needle.length;
		int[] failure = new int[needleLength];
		int j = 0;
		// failure[i] is the length of the longest proper prefix of the needle that is also a
		// suffix of needle[0..i]. For "ABAB" it is {0, 0, 1, 2}.
		for (int i = 1; i < needle.length; i++) {
			while (j > 0 && needle[j] != needle[i]) {
				j = failure[j - 1];
			}
			if (needle[j] == needle[i]) {
				j++;
			}
			failure[i] = j;
		}
		j = 0;
		for (int i = 0; i < haystack.length; i++) {
			// On a mismatch j falls back through the failure table instead of restarting, so no
			// haystack byte is read twice.
			while (j > 0 && needle[j] != haystack[i]) {
				j = failure[j - 1];
			}
			if (needle[j] == haystack[i]) {
				j++;
			}
			if (j == needle.length) {
				// j reaching the needle length means a full match ending at i, so the match starts
				// needle.length - 1 bytes earlier.
				return i - needle.length + 1;
			}
		}
		return -1;
	}

	/**
	 * Reads one byte at a time until end of stream. Returns null on IOException. The stream is not
	 * closed.
	 */
	public static byte[] inputStreamToBytes(InputStream is) {		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int ch;
		try {
			while ((ch = is.read()) != -1) {
				bos.write(ch);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			LoggingFW.log(20000, "com.velronia.util.TGlob", "Unable to read from input stream. " + e.getMessage());
			return null;
		}		
	}

	/**
	 * A single read into output. It may return fewer bytes than output holds, or -1 at end of
	 * stream or on error.
	 */
	public static int inputStreamToBytes(InputStream is, byte[] output) {
		if (output == null || output.length == 0) {
			return -1;
		}		
		BufferedInputStream bis = new BufferedInputStream(is);
		
		int read;
		try {
			read = bis.read(output, 0, output.length);
			return read;
		} catch (IOException e) {
			LoggingFW.log(20000, "com.velronia.util.TGlob", "Unable to read from input stream. " + e.getMessage());
			return -1;			
		}				
	}
	
	/**
	 * Copies the stream into the file in 1 KB chunks. True on success; any exception is logged and
	 * gives false. Only the file is closed.
	 */
	public static boolean inputStreamToFile(File outFile, InputStream is) {
		BufferedOutputStream bos = null;
		try {			
			bos = new BufferedOutputStream(new FileOutputStream(outFile));
			int offset = 0;
			byte[] buffer = new byte[1024];
			while ((offset = is.read(buffer, 0, buffer.length)) != -1 && offset != -1) {					
				bos.write(buffer, 0, offset);
			}
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to read entire file from input stream. " + e.getMessage());
			return false;			
		}  finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {				
			}
		}
	}
	
	/**
	 * Copies at most maxBytes from the stream into the file.
	 */
	public static boolean inputStreamToFile(File outFile, long maxBytes, InputStream is) {
		BufferedOutputStream bos = null;
		try {			
			long totalBytes = 0;
			bos = new BufferedOutputStream(new FileOutputStream(outFile));
			long offset = 0;
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize]; 
			while ((offset = is.read(buffer, 0, bufferSize)) != -1) {
				totalBytes += offset;
				bos.write(buffer, 0, (int)offset);
				if (totalBytes >= maxBytes) {
					break;
				}
				// Shrinks the request so the total lands exactly on maxBytes. With 2500 the reads
				// are 1024, 1024, then 452.
				if (totalBytes + bufferSize > maxBytes) {
					bufferSize = (int)(maxBytes - totalBytes);
				}
			}	
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to read entire file from input stream. " + e.getMessage());
			return false;			
		}  finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {				
			}
		}
	}
	
	
	/**
	 * Reads the whole stream.
	 */
	public static String inputStreamToStr(InputStream is) {				
		return inputStreamToStr(is, -1);		
	}

	/**
	 * Reads bytes, at most MaxLength of them when MaxLength is positive, and decodes them as
	 * UTF-8. A read error keeps the bytes already read.
	 */
	public static String inputStreamToStr(InputStream is, long MaxLength) {		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int ch = 0;
		long counter = 0;
		try {
			// The limit counts bytes, not characters. A cut in the middle of a multi-byte sequence
			// decodes to a replacement character.
			while ((MaxLength <= 0 || counter < MaxLength) && (ch = is.read()) != -1) {
				counter++;
				bos.write(ch);
			}
		} catch (IOException e) {			
		}

		try {
			byte[] bytes = bos.toByteArray();
			String value;
			final String UTF8 = "UTF-8";
			value = new String(bytes, UTF8);
			return value;
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage(), e);
			return "";
		}		
	}		
	
	/**
	 * Joins lines with LINE_SEP and no trailing separator, decoding with the platform charset.
	 */
	public static String inputStreamToStrWithLines(InputStream is, long MaxLength) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String line;
		boolean isFirst = true; 
		while (true) {
			try {
				line = br.readLine();
				if (line == null) {
					break;
				}
				if (isFirst == true) {
					sb.append(line);
					isFirst = false;
				} else {
					sb.append(CommonUtils.LINE_SEP).append(line);
				}
			} catch (IOException e) {
				LoggingFW.log(10000, "com.velronia.util.TGlob", "Unable to convert input stream to String. " + e.getMessage());
				break;
			}
			// Checked after a line is added, so the result can exceed MaxLength by up to one line.
			if (MaxLength > 0 && sb.length() > MaxLength) {
				break;
			}
		}
		return sb.toString();
	}	
	
	/**
	 * A positive limit goes to the line-based reader. Otherwise StreamCopier copies the whole
	 * stream as UTF-8.
	 */
	public static String inputStreamToStrXX(InputStream is, long MaxLength) {
		if (MaxLength > 0) {			
			return inputStreamToStrWithLines(is, MaxLength);
		}

		StringWriter sw = new StringWriter();
		final String UTF8 = "UTF-8";		

		try {			
			StreamCopier.copy(is, sw, UTF8);
			String t = sw.toString();
			System.out.println("Answer.Length: " + t.length());
			return t;
		} catch (IOException e) {
			LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to convert inputstream to string. ", e);
			return "";
		}  
	}	
	
	/**
	 * Concatenates unpadded lowercase hex: {1, 15, 16} gives "1f10".
	 */
	public static String intArrayToString (int[] in) {
		StringBuffer sb = new StringBuffer(in.length);
		for (int i = 0; i < in.length; i++) {
			sb.append(Integer.toHexString(in[i]));
		}
		return sb.toString();
	}
	
	public static String intToBinaryString(final int number) {        
		return Integer.toBinaryString(number);
	}

	/**
	 * Zero-pads on the left to the desired width: (7, 2) gives "07". A value already long enough,
	 * like (123, 2), is returned as is.
	 */
	public static String intToStr(int In, int Desired) {
		String result = Integer.toString(In);
		if (result.length() >= Desired) {
			return result;
		}
		int desiredLen;
		desiredLen = (int)Desired;
		char[] pad = new char[desiredLen];		
		int thisLen = result.length();
		// Fills from the right, copying digits while any remain and zeros after that.
		for (int i = desiredLen - 1; i >= 0; i--) {
			if (thisLen > 0) {
				pad[i] = result.charAt(thisLen - 1);
				thisLen--;
			} else {
				pad[i] = '0';
			}
		}		
		return new String(pad);
	}

	/**
	 * Casts to int before padding.
	 */
	public static String intToStr(long In, int Desired) {
		return intToStr((int)In, Desired);
	}
	
	/**
	 * True whenever the IsDev system property is set, to any value, even an empty one.
	 */
	public static boolean isDev() {
	    if (System.getProperty("IsDev") == null) {
	        return false;
	    }
        return true;
	}

    /**
     * False only when ".." stands as a whole path segment: "a/../b", "../x" and ".." fail, while
     * "a..b" passes. Null passes.
     */
    public static boolean isFileNameKosher(String fileName) {
    	if (fileName == null) {
    		return true;
    	}
    	
        int p = fileName.indexOf("..");
        if (p == -1) {
            return true;
        }
        
        char arr[] = fileName.toCharArray();
        int len = arr.length;
        
        while (p != -1) {
            // Both '/' and '\' count as segment boundaries, as do the start and the end of the
            // string.
            boolean before = p == 0 || arr[p - 1] == '/' || arr[p - 1] == '\\';
            boolean after = len == p + 2 || arr[p + 2] == '/' || arr[p + 2] == '\\';
            if (before && after) return false;
            p = fileName.indexOf("..", p + 1);
        }
         return true;
    }
    
    
	public static boolean isIntranetIP(String In) {
		if (In == null) {
			return false;
		}
		
		if (In.startsWith("192.168.")) {
			return true;
		}

		if (In.startsWith("127.0.0.")) {
			return true;
		}
		
		if (In.startsWith("0:0:0:0:0:0:0:")) {
			return true;
		}
		
		if (In.startsWith("10.0.")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when the strings are more than PercentMatch percent alike by edit distance. "kitten"
	 * and "sitting" have distance 3 over length 7, giving 100 - 42 = 58.
	 */
	public static boolean isPercentMatch(String In1, String In2, int PercentMatch) {
		if (In1 == null && In2 == null) {
			return true;
		}
		
		if (In1 == null || In2 == null) {
			return false;
		}
		
		// Caps input size because stringDistance allocates an (n+1) by (m+1) int table.
		final int MAX_LENGTH = 3000;
		int distance;
				
		int maxObservedStrLen = In1.length() >  In2.length() ? In1.length() : In2.length();
		if (maxObservedStrLen > MAX_LENGTH) {			
			return false;
		}
		
		distance = stringDistance(In1, In2);		
		
		if (!(distance > In1.length() || distance > In2.length())){
			// Integer division truncates the distance share before it is subtracted, and the
			// comparison below is strict.
			int k = 100 * distance/maxObservedStrLen;
			k = 100 - k;
			if (k > PercentMatch) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Trial division by every number below number. Everything under 4 is reported prime, including
	 * 0, 1 and negative values.
	 */
	public static boolean isPrime(int number) {		
		if (number < 4) {
			return true;
		}		
		for (int i = 2; i < number; i++) {
			if (number % i == 0) {
				return false;
			}
		}
		return true;		
	}
    	
    /**
     * True only if the file equals one of the file-system roots, compared as paths with
     * File.equals.
     */
    public static boolean isRootFile(File in) {
    	if (in == null) {
    		return false;
    	}
    	File[] roots = File.listRoots();
    	if (roots == null) {
    		return false;
    	} 
    	for (int i = 0; i < roots.length; i++) {
    		if (in.equals(roots[i])) {
    			return true;
    		}
    	}    	
    	return false;
    }

	/**
	 * [\w] also allows '_' and the empty string matches, so "" gives true.
	 */
	public static boolean isStringAlphaNumeric(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("[\\w]*");
	}
    
	/**
	 * Optional leading minus, then digits, at most 10 characters in all, and parseInt also rejects
	 * values beyond int range such as "9999999999".
	 */
	public static boolean isValidInteger(String In) {
		if (In == null) {
			return false;
		}
		try {
			if (In.length() > 10) {
				return false;
			}			
			char[] ch = In.toCharArray();
			for (int i = 0; i < ch.length; i++) {
				// A '-' is allowed only at index 0. A lone "-" passes this loop and is then
				// rejected by parseInt.
				if (!(i == 0 && ch[i] == '-') && !Character.isDigit(ch[i])) {
					return false;
				}
			}			
			Integer.parseInt(In);			
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	public static boolean isValidIP(String strIP) {
		return isValidIP(strIP, false);
	}
	
	/**
	 * The regex accepts four dotted numbers from 0 to 255. The other mode asks InetAddress, which
	 * also accepts any host name it can resolve.
	 */
	public static boolean isValidIP(String strIP, boolean usePropperRegex) {
		if (strIP == null || strIP.trim().length() == 0) return false;
		
		String pattern = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
				
		// getByName may do a DNS lookup, so this mode can block.
		if (usePropperRegex) {
			try {
				InetAddress.getByName(strIP);
				return true;
			} catch (Exception ex) {
				return false;
			}						
		} else {
			return strIP.matches(pattern);
		}
	}
	
	public static boolean isValidIPUntil(String In, char separator) {
		if (In == null || In.length() == 0) {
			return false;
		}		
		int i = In.indexOf(separator);
		if (i >= 0) {
			return isValidIP(In.substring(0, i));
		} else {
			return isValidIP(In);
		}		
	}
	
	/**
	 * Same as isValidInteger, with up to 19 characters and parsed as a long.
	 */
	public static boolean isValidLong(String In) {
		if (In == null) {
			return false;
		}
		try {
			if (In.length() > 19) {
				return false;
			}			
			char[] ch = In.toCharArray();
			for (int i = 0; i < ch.length; i++) {
				if (!(i == 0 && ch[i] == '-') && !Character.isDigit(ch[i])) {
					return false;
				}
			}			
			Long.parseLong(In);			
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * True when java.net.URL accepts the text, which requires a protocol known to the JVM.
	 */
	public static boolean isValidUrl(String In) {		
		try {
			new URL(In);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}		
	}

    public static String listToCSV(List<?> In) {
    	return listToCSV(In, ", ");
    }

    /**
     * Joins the toString() of each element, with the separator between them only.
     */
    public static String listToCSV(List<?> In, String separator) {
    	if (In == null) {
    		return "";
    	}
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < In.size(); i++) {
    		if (i == 0) {
    			sb.append(In.get(i).toString());
    		} else {
    			sb.append(separator).append(In.get(i).toString());
    		}
    	}
    	return sb.toString();
    }

	/**
	 * Loads a properties file. Any IOException, a missing file included, is logged and an empty
	 * Properties is returned.
	 */
	public static Properties loadPropertiesFromFile(File file) {	
		try {			
			InputStream is = new FileInputStream(file);
			Properties properties = new Properties();
			properties.load(is);
			is.close();			
			return properties;		
		} catch (IOException e) {
			LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to load " + file.getAbsolutePath() + ". Using blank properties");
			return new Properties();
		}		
	}

	public static void main (String[] args) {
		// Prints the milliseconds elapsed since local midnight, the same value
		// calculateMillisSinceMidnight returns.
		System.out.println(System.currentTimeMillis() - calculateMidnightTime());
		if (System.currentTimeMillis() > 0) return;

		long lmd = CommonUtils.computeLMDForFolderBasedOnItsContent(new File("C:\\temp"), null, 2);
		System.out.println("Max last modified date: " + CommonUtils.formatDate(lmd));
		if (System.currentTimeMillis() > 0) return;
		
		String mystr = "This is good   okay. \r\noh dear. This works with\ttabs as well.";
		String[] ar = CommonUtils.wordsToArray(mystr);
		for (String x : ar) {
			System.out.println(x);
		}
		
		System.out.println(CommonUtils.stringReverse("F7A30E-SMLT01-45821F-000000-D7BCB7-XY0415"));
		
		String test = "1.1.1.1";
		if (!CommonUtils.isValidIP(test)) {  		
	  		System.out.println("ERROR: " + test);
		}
		
		test = "12";
		if (CommonUtils.isValidIP(test)) {  		
	  		System.out.println("ERROR: " + test);
		}
		
		test = "255.255.255.255";
		if (!CommonUtils.isValidIP(test)) {  		
	  		System.out.println("ERROR: " + test);
		}
		
		test = "257.257.257.257";
		if (CommonUtils.isValidIP(test)) {  		
	  		System.out.println("ERROR: " + test);
		}
			
		System.out.println("Done"); 		

		if (System.currentTimeMillis() > 0) return;
  	
		System.out.println(CommonUtils.decryptPassword("y0PVqBYSshPNnfwqP2UCGsIXN7l28Fq5rU7EQOgjy0", 16));		
		if (System.currentTimeMillis() > 0) return;
		
		String in, out;
		
		in = "<html><>Hello<br>World</html>";
	  	out = stripEveryXMLTag(in, true);  	
	  	System.out.println(out + " - OL: " + in.length() + ", ML: " + out.length());  	
		
		in = "<html>Hello<br><li class='someclass'>World</html>";
  	out = stripEveryXMLTag(in, true);  	
  	System.out.println(out + " - OL: " + in.length() + ", ML: " + out.length());
  	
		in = "<html>Hello<br><li class='someclass'>World</html>";
  	out = stripEveryXMLTag(in, false);  	
  	System.out.println(out + " - OL: " + in.length() + ", ML: " + out.length());
  	
		
		in = "AliceSmith";
  			
  	out = stripEveryXMLTag(in, false);  	
  	System.out.println(out + " - OL: " + in.length() + ", ML: " + out.length());
  	
		if (System.currentTimeMillis() > 0) return;
		
		System.out.println(CommonUtils.generateUniqueFileNameBasedOnFolderName(new File("F:\\Websites\\Portal\\portal.example\\Data\\Files\\StudentFiles\\STU0000001\\Academic"), true, ".cache"));
		System.out.println(CommonUtils.generateUniqueFileNameBasedOnFolderName(new File("F:\\Websites\\Portal\\portal.example\\Data\\Files\\StudentFiles\\STU0000002\\Academic"), true, ".cache"));		
		try {			
			System.out.println(CommonUtils.decryptPassword("nMQAVWs2e#A7Hw@P^%d*IYrCsk9^EVr@mh@1L8TCy6wZT6Ej&amp;LU$BYnzaHdy!qygJAArv82dZQddsG9B", 8));			
			System.out.println(CommonUtils.isIntranetIP("192.168.1.2") + " true");
			System.out.println(CommonUtils.isIntranetIP("203.0.113.2") + " false");
			System.out.println(CommonUtils.isIntranetIP("") + " false");			
			System.out.println(CommonUtils.isIntranetIP("10.0.0.5") + " true");			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		if (System.currentTimeMillis() > 0) return;
		
		String s1 = "http://ssl.hosting.example/0214842718478145318021343bddf3e21edc66c";
		String s2 = "http://ssl.hosting.example/43bddf3e21edc66c10214842718478145";
		
		System.out.println("Distance: " + stringDistance(s1, s2));
		System.out.println(CommonUtils.isPercentMatch(s1, s2, (int)85) ? "Matches" : "Do not match");
		
		String sa1 = "alice";
		String sa2 = "abcdefghijklmnopqrstuvwxyz";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(sa1, sa2));
		System.out.println(CommonUtils.isPercentMatch(sa1, sa2, (int)85) ? "Matches" : "Do not match");
		
		sa1 = "alice";
		sa2 = "abcdefghijklmnopqrstuvwxyz";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(sa1, sa2));
		System.out.println(CommonUtils.isPercentMatch(sa1, sa2, (int)85) ? "Matches" : "Do not match");
		
		s1 = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
		s2 = "http://ssl.hosting.example/021484271847814531801543bddf3e21edc66c";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(s1, s2));
		System.out.println(CommonUtils.isPercentMatch(s1, s2, (int)85) ? "Matches" : "Do not match");
		
		s1 = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
		s2 = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(s1, s2));
		System.out.println(CommonUtils.isPercentMatch(s1, s2, (int)85) ? "Matches" : "Do not match");

		s1 = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
		s2 = "http://ssl.hosting.example/0214842718478145318021343bddf3e21edc66c";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(s1, s2));
		System.out.println(CommonUtils.isPercentMatch(s1, s2, (int)85) ? "Matches" : "Do not match");
		
		s1 = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
		s2 = "http://ssl.hosting.example/s0214842718478145318021343bddf3e21edc66c";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(s1, s2));
		System.out.println(CommonUtils.isPercentMatch(s1, s2, (int)85) ? "Matches" : "Do not match");
		
		s1 = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
		s2 = "http://ssl.hosting.example/s0214842718478145318021343bddf3e21edc66cg";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(s1, s2));
		System.out.println(CommonUtils.isPercentMatch(s1, s2, (int)85) ? "Matches" : "Do not match");
		
		s1 = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
		s2 = "http://ssl.hosting.example/s0214842718478145318021343bddf3e21edc66cgy69rguufrd";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(s1, s2));
		System.out.println(CommonUtils.isPercentMatch(s1, s2, (int)85) ? "Matches" : "Do not match");		
		
		s1 = "alice";
		s2 = "ecila";
		System.out.println("---------------");
		System.out.println("Distance: " + stringDistance(s1, s2));
		System.out.println(CommonUtils.isPercentMatch(s1, s2, (int)85) ? "Matches" : "Do not match");
		
		if (System.currentTimeMillis() > 0) return;
		
		in = getARandomString(10);
		System.out.println(in);
		
		if (System.currentTimeMillis() > 0) return;
		
		try {
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File("c:\\temp\\fileList.txt"))));
			int count = getFolderTree(new File("c:\\tutorial\\bcb"), null, dos, true);
			System.out.println("Total entries: " + count);
			dos.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
				
		String msgFields = "397||^^||$$NULL_VALUE$$||^^||Welcome to sampleuser - HOME||^^||||^^||||^^||-1||^^||home||^^||sampleuser||^^||2009-05-07 16:18:59.406||^^||2009-05-07 16:18:59.406||^^||0||^^||$$NULL_VALUE$$||^^||";		
		Tokenizer t = new Tokenizer(msgFields, "||^^||", (byte)0);

		for (int i = 0; i < t.getTokenCount(); i++) {
			System.out.println("Token " + i + " = " + t.getToken(i) + " [Length: " + t.getToken(i).length() + "]");
		}
		
		if (msgFields.length() > 0) return;
		
		msgFields = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ<>?\":}{|+_)(*&^%$#@!~)1234567890-=\\][';/.,`";
		String q = CommonUtils.garber(msgFields); 
		q = CommonUtils.unGarber(q);
		if (q.equals(msgFields)) {
			System.out.println("Passed");
		} else {
			System.out.println("Failed");
			System.out.println(msgFields);
			System.out.println(CommonUtils.unGarber(CommonUtils.garber(msgFields)));
			System.out.println(CommonUtils.garber(msgFields));
		}		
		
		if (4 > 0) return;
		
		System.out.println(CommonUtils.createMagicValue());
		for (int i = 0; i < 10; i++) {
			String aaa = CommonUtils.createMagicValue();
			if (verifyMagicString(aaa) == false) {
				System.out.println("Oops - input: " + aaa);
			}
		}
		System.out.println("Done");
		System.out.println(CommonUtils.escapeChar("Alice's Company", '\'', '\''));
		System.out.println(CommonUtils.escapeChar("Alice's Company", '\'', '\\'));
		System.out.println(CommonUtils.escapeChar("Alices Company", '\'', '\\'));
		System.out.println("Percentage is: " + CommonUtils.formatPercent(34.564242));
		CommonUtils.setHttpProxy("localhost", 8088, -1, null, null, null);
		
		String pageToFetch = "http://www.vendor.example/WebApp/GetHeaders.jsp";
		String str;
		try {
			str = CommonUtils.fetchUrl(pageToFetch);
			System.out.println(str);
			System.out.println("------------------------------------------------------------------");
			CommonUtils.setHttpProxy(null, -1, -1, null, null, null);
			CommonUtils.prompt("Press Enter", "");
			String str2 = CommonUtils.fetchUrl(pageToFetch);
			System.out.println(str2);
			if (str.equals(str2)) {
				System.out.println("The two values are same");
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
		System.out.println(CommonUtils.isValidInteger("2343433a") + " == false");
		System.out.println(CommonUtils.isValidInteger("2343433") + " == true");
		System.out.println(CommonUtils.isValidInteger("234343.2") + " == false");
		
		long size = CommonUtils.getFolderSize(new File("c:\\tutorial\\java\\10MinutesWeb\\"));
		System.out.println("Total size: " + CommonUtils.formatFileSize(size) + " (" + size + ")");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			long totalBytes = CommonUtils.writeFileToOutputStream(new File("/temp/IMG_3356.JPG"), baos);
			System.out.println("Total bytes: " + totalBytes + " output length: " + baos.toByteArray().length);			
			
			String temp = "alice&amp;smith";
			String temp2, temp3;
			temp2 = stripHTMLEntities(temp, true);			
			if (!temp2.equals("alice smith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, true) + "]");
			}
			
			temp3 = stripHTMLEntities(temp, false);
			if (!temp3.equals("alice     smith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, false) + "]");
			}
			
			temp = "alice&ampsmith";
			if (!stripHTMLEntities(temp, true).equals("alice&ampsmith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, true) + "]");
			}			
			if (!stripHTMLEntities(temp, false).equals("alice&ampsmith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, false) + "]");
			}
			
			temp = "alice&ampx;smith";
			if (!stripHTMLEntities(temp, true).equals("alice&ampx;smith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, true) + "]");
			}			
			if (!stripHTMLEntities(temp, false).equals("alice&ampx;smith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, false) + "]");
			}
			
			
			temp = "Alice Smith";
			if (!stripHTMLEntities(temp, true).equals("Alice Smith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, true) + "]");
			}			
			if (!stripHTMLEntities(temp, false).equals("Alice Smith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, false) + "]");
			}

			temp = "&amp;Alice Smith";
			if (!stripHTMLEntities(temp, true).equals(" Alice Smith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, true) + "]");
			}			
			if (!stripHTMLEntities(temp, false).equals("     Alice Smith")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, false) + "]");
			}
			
			temp = "&amp;Alice Smith&";
			if (!stripHTMLEntities(temp, true).equals(" Alice Smith&")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, true) + "]");
			}			
			if (!stripHTMLEntities(temp, false).equals("     Alice Smith&")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, false) + "]");
			}
			
			temp = "Alice Smithamp;";
			if (!stripHTMLEntities(temp, true).equals("Alice Smithamp;")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, true) + "]");
			}			
			if (!stripHTMLEntities(temp, false).equals("Alice Smithamp;")) {
				System.out.println("Input: " + temp + ", failed - Returned: [" + stripHTMLEntities(temp, false) + "]");
			}
			System.out.println("Done");			
		} catch (Exception e) {
			e.printStackTrace();
		}						
	}
	/**
	 * Joins all lines with nothing between them: "a\nb\r\nc" gives "abc".
	 */
	public static String mergeLines(String In) {
		if (In == null || In.length() == 0) {
			return "";
		}
		
		LineNumberReader lnr = new LineNumberReader(new StringReader(In));
		StringBuffer sb = new StringBuffer(In.length());
		while (true) {
			String line = null;
			try {
				line = lnr.readLine();
			} catch (IOException e) {
				break;
			}
			if (line == null) {
				break;
			}
			sb.append(line);
		}
		return sb.toString();
	}
	
    public static int minimum(int a, int b, int c) {
    	int mi;
    	mi = a;
    	if (b < mi) {
    		mi = b;
    	}
    	if (c < mi) {
    		mi = c;
    	}
    	return mi;
    }
    
	/**
	 * Opens the URI in the desktop's default browser through java.awt.Desktop.
	 */
	public static void openBrowser(String url) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(url)); 		
	}
		
	/**
	 * Pads on the right up to Length: ("7", 3, '0') gives "700". Longer input is returned
	 * unchanged, and null counts as "".
	 */
	public static String padString(String SourceString, int Length, char CharToUse) {
		if (SourceString == null) {
			SourceString="";
		}
		
		if (SourceString.length() >= Length) {
			return SourceString;
		}		
		
		char[] NewChars = new char[Length];		
		for (int i = 0; i < Length; i++) {
			if (i < SourceString.length()) {
				NewChars[i] = SourceString.charAt(i);
			} else {
				NewChars[i] = CharToUse; 
			}
		}
		
		return new String(NewChars);		
	}		
	    
	/**
	 * Pads on the left: ("7", 3, '0') gives "007".
	 */
	public static String padStringR(String SourceString, int Length, char CharToUse) {
		if (SourceString == null) {
			SourceString="";
		}
		
		if (SourceString.length() >= Length) {
			return SourceString;
		}
		
		char[] NewChars = new char[Length];
		int j = 0;
		
		for (int i = 0; i < Length; i++) {
			if (i < Length - SourceString.length()) {
				NewChars[i] = CharToUse;
			} else {
				NewChars[i] = SourceString.charAt(j++); 
			}
		}
		return new String(NewChars);		
	}	
	
	/**
	 * First text matching four dot-separated groups of one to three digits, as
	 * HostNameResolver.findFirstMatch returns it.
	 */
	public static String parseIP(String In) {
		return HostNameResolver.findFirstMatch(In, "[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?"); 
	}

	public static String postUrl(String strUrl, Map<String, String> params) throws IOException {
		return postUrl(strUrl, params, 0);
	}

	/**
	 * POSTs form fields and returns the response body, each line ending in CRLF. A timeout of 0 or
	 * less leaves the read timeout at its default.
	 */
	public static String postUrl(String strUrl, Map<String, String> params, int timeoutInMillis) throws IOException {
		String line; 		
		URL url = new URL(strUrl);
		URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);		
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		if (timeoutInMillis > 0) {			
			conn.setReadTimeout(timeoutInMillis);
		}		
			
		String ua = System.getProperty("velronia.http.user.agent", "");
		if (ua.length() > 0) {
			conn.setRequestProperty("user-agent", ua);
		}
		
		// The form body is written and flushed first. getInputStream then sends the request and
		// waits for the reply.
		OutputStreamWriter wr = CommonUtils.writeHttpPostParameters(conn, params);
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\r\n");
		}		
		// The writer stays open until the reply has been read, then both streams are closed.
		wr.close();
		br.close();
		return sb.toString();
	}	
	
	/**
	 * Prints a header line with the path and its type, then every path getFolderTree finds.
	 */
	public static void printFolderTree(File in) {
		System.out.println("Printing tree for: " + in.getAbsolutePath() + ", IsFile = " + in.isFile() + ", IsDirectory: " + in.isDirectory() + ", IsAbsolute: " +in.isAbsolute());
		List<String> entries = new ArrayList<String>(); 
		CommonUtils.getFolderTree(in, entries);
		for (int i = 0; i < entries.size(); i++) {
			System.out.println(entries.get(i));			
		}
		System.out.println("-----------------------------------------------------");		
	}
	
	/**
	 * Builds a two-column HTML table from the map. Keys and values are inserted without escaping.
	 */
	public static String printMapToHtml(Map<?, ?> map) {
		StringBuffer sb = new StringBuffer();
		Iterator<?> it = map.keySet().iterator();
		sb.append("<table>");
		while (it.hasNext()) {
			String key = it.next().toString();			
			Object val = map.get(key);			
			sb.append("<tr><th>").append(key.toString()).append("</th><td>").append(val.toString()).append("</td></tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
	
	/**
	 * Prints allocated, used and maximum heap under a header line.
	 */
	public static void printMemoryUsage(String message) {
		System.out.println("--------------- " + message + " ---------------");
		System.out.println("Allocated = " + getMemoryAllocated());
		System.out.println("Used = " + getMemoryUsed());
		System.out.println("Max = " + getMemoryMax());		
	}

	/**
	 * Console prompt. An empty answer, or ".." (see readLine), yields DefaultValue.
	 */
	public static String prompt(String Message, String DefaultValue) {
		if (DefaultValue.length() > 0) {
			System.out.print(Message + " [" + DefaultValue + "]");
		} else {
			System.out.print(Message + " ");
		}
		
		String value = CommonUtils.readLine().trim();		
		if (value.length() == 0) {
			value = DefaultValue;
		}
		return value;
	}
		
	/**
	 * Index of the chosen option, or -1 when the dialog is closed without a choice.
	 */
	public static int question(Component frame, String title, String question, String[] options) {			
		JOptionPane pane = new JOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
		JDialog dialog = pane.createDialog(frame, title);
		dialog.setVisible(true);		
		Object selectedValue = pane.getValue();	
		if (selectedValue == null) {
			return -1;
		} else {
			for (int i = 0; i < options.length; i++) {
				if (selectedValue.equals(options[i])) {
					return i;
				}
			}
		}		
		return -1;		
	}
	
	/**
	 * Left-pads with random uppercase letters: ("42", 5) gives something like "QXB42".
	 */
	public static String randomPadStringR(String SourceString, int Length) {
		if (SourceString == null) {
			SourceString="";
		}
		
		if (SourceString.length() >= Length) {
			return SourceString;
		}

		char[] NewChars = new char[Length];
		int j = 0;
		for (int i = 0; i < Length; i++) {
			if (i < Length - SourceString.length()) {
				NewChars[i] = (char)getARandomInt('A', 'Z');
			} else {
				NewChars[i] = SourceString.charAt(j++);
			}
		}
		return new String(NewChars);		
	}

	/**
	 * Reads all lines and ends each with "\n", the last one included. An IOException is printed
	 * and the text read so far is returned.
	 */
	public static String readerToString(Reader in) {
		BufferedReader br = new BufferedReader(in);
		String line;
		StringBuffer sb = new StringBuffer();
		try {
			line = br.readLine();
			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}
		} catch (IOException e) {			
			e.printStackTrace();
		}		
		return sb.toString();
	}				

	/**
	 * Reads the whole file into an array sized from File.length(). If a single read returns fewer
	 * bytes, an IOException is thrown.
	 */
	public static byte[] readFileToBytes(File in) throws IOException, FileNotFoundException {
		FileInputStream fis;
		int len;
		byte[] contents = new byte[len = (int)in.length()];
		fis = new FileInputStream(in);
		BufferedInputStream bis = new BufferedInputStream(fis);
		int read;
		read = bis.read(contents, 0, len);
		fis.close();
		if (read != len) {
			throw new IOException("Could not read the file completely");
		}
		return contents;
	}

	public static byte[] readFileToBytes(String In) throws IOException, FileNotFoundException {
		File f = new File(In);
		return readFileToBytes(f);
	}
	
	/**
	 * Reads one line from standard input. Returns null at end of input or on error.
	 */
	public static String readLine() {
		String line = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			line = br.readLine();

			// ".." stands for an empty answer, so prompt falls back to its default.
			if ("..".equals(line)){
				line = "";
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		return line;
	}
	
 	/**
 	 * Sends System.out and System.err to two files, truncating them. On failure both streams are
 	 * left as they were.
 	 */
 	public static void redirectStandardOutputs(String OutFile, String ErrFile) {
 		try {
 			PrintStream out = new PrintStream(new FileOutputStream(OutFile));
 			PrintStream err = new PrintStream(new FileOutputStream(ErrFile));
 			System.setErr(err);
 			System.setOut(out);
		} catch (IOException e) {
			System.out.println("Could not set the output file. " + e.getMessage());
		}
 	}	
 	
 	/**
 	 * Drops repeated words, comparing them case-insensitively and keeping the first spelling, then
 	 * joins what is left with single spaces.
 	 */
 	public static String removeDuplicatesWords(String input) {
 		StringBuffer sb = new StringBuffer(input.length());
 		Tokenizer t = new Tokenizer(input, " ");
 		String temp;
 		Set<String> set = new HashSet<String>();
 		for (int i = 0; i < t.getTokenCount(); i++) {
 			temp = t.getToken(i);
 			if (set.contains(temp.toLowerCase()) == false) {
 				set.add(temp.toLowerCase());
 				sb.append(temp).append(" ");
 			}
 		}
 		return sb.toString().trim();
 	}
 	
 	public static String removeExtraWhiteSpaces(String in) {
 		return removeExtraWhiteSpaces(in, false);
 	}
 	
 	
 	/**
 	 * Trims, then collapses each run of spaces, tabs, CR and LF into one space, or removes the run
 	 * when replaceWithWhiteSpace is true: "a \t\nb" gives "a b" or "ab".
 	 */
 	public static String removeExtraWhiteSpaces(String in, boolean replaceWithWhiteSpace) {
 		if (in == null) {
 			return "";
 		}
 		
 		in = in.trim();
 		// state 1 means the previous character was whitespace, so the rest of the run is skipped.
 		int state = 0;
 		StringBuffer out = new StringBuffer(in.length());
 		char ch;
 		
 		for (int i = 0; i < in.length(); i++) {
 			switch (ch = in.charAt(i)) {
 				case ' ':  if (state == 0) {
 								state = 1;
 								if (replaceWithWhiteSpace == false) {
 									out.append(' ');
 								}
 							}
 							break;

 				case '\t': if (state == 0) {
								state = 1;
								if (replaceWithWhiteSpace == false) {
									out.append(' ');
								}
 							}
							break;

 				case '\r': if (state == 0) {
 								state = 1;
 								if (replaceWithWhiteSpace == false) {
									out.append(' ');
								}
 							}
 							break;

 				case '\n': if (state == 0) {
					state = 1;
					if (replaceWithWhiteSpace == false) {
						out.append(' ');
					}
 							}
							break;

 				default:	state = 0;
 							out.append(ch);
 			}
 		}
 		return out.toString();
 	}
  
 	/**
 	 * If the target exists, the source is appended to it and then deleted. Otherwise the move
 	 * falls back to renameOrCopy.
 	 */
 	public static boolean renameOrAppend(File fromFile, File toFile) {
 		if (toFile.exists()) {
 	        try {        	
 	            FileOutputStream fos = new FileOutputStream(toFile, true);
 	            try {
 	            	file2OutputStream(fromFile, fos);
 	            } finally {
 	            	fos.close();
 	            }
    			// The source is deleted only after the append has finished and the target has been
    			// closed.
    			fromFile.delete();
    			return true;
    		} catch (Exception e) {    			
    			LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to rename or append data from " + fromFile.toString() + " to " + toFile.toString() + ". " + e.getMessage());
    			return false;
    		}		
 		} else {
 			return renameOrCopy(fromFile, toFile);
 		}
 	}
 	
 	public static boolean renameOrCopy(File fromFile, File toFile) {
 		return renameOrCopy(fromFile, toFile, 1000);
 	}

 	
 	/**
 	 * Moves a file. A rename is tried twice with a pause between, then a copy followed by deleting
 	 * the source.
 	 */
 	public static boolean renameOrCopy(File fromFile, File toFile, int retryDelay) {
 		if (fromFile.equals(toFile)) {
 			return true;
 		}
 		
 		// Setting this system property to "true" skips renaming and always copies.
 		boolean forceCopy = System.getProperty("force.file.copying", "false").equalsIgnoreCase("true");
 		
 		if (forceCopy == false) {    		
    		if (fromFile.renameTo(toFile)) {
    			return true;
    		}    		
    		
    		// The pause gives a file briefly held by another process time to be released before
    		// the second rename.
    		sleep(retryDelay);
    		
    		if (fromFile.renameTo(toFile)) {
    			return true;
    		}
 		}
		
		// Copying also works across file systems, where renameTo fails.
		try {
			CommonUtils.fileCopy(fromFile, toFile);
			fromFile.delete();
			return true;
    	} catch (IOException e) {
    		LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to copy " + fromFile + " to " + toFile + ". " + e.getMessage());
    	}
    	return false;
 	}

	/**
	 * Replaces the characters from start up to end: ("abcdef", 2, 4, "X") gives "abXef".
	 */
	public static String replaceStr(String in, int start, int end, String content) {
        if (in == null || in.isEmpty()) {
            return in;
        }

        // A start past the end returns the input untouched.
        if (in.length() < start) {
            return in;
        }

        // An end past the length replaces everything from start on.
        if (in.length() < end) {
            return in.substring(0, start) + content;
        }

        String preorder = in.substring(0, start);
        String postorder = in.substring(end);
        return preorder + content + postorder;
    }

	public static String replaceStr(String source, String find, String replace) {
		return replaceStr(source, find, replace, true);
	}
	
	/**
	 * Replaces the first occurrence, or all of them when replaceAll is true.
	 */
	public static String replaceStr(String source, String find, String replace, boolean replaceAll) {		
		int position = source.indexOf(find);
		String pre, post;
		
		if (position == -1) {
			return source;
		}
		
		pre = source.substring(0, position);		
		post = source.substring(position + find.length());
		
		if (replaceAll) {
			// Only the text after the replaced part is searched again, so a replacement that
			// contains find, like "a" to "aa", is not expanded a second time.
			return pre + replace + replaceStr(post, find, replace); 
		} else {
			return pre + replace + post;
		}
    }
		
	public static String replaceToken(String in, Hashtable<String, String> ht) {
		return replaceToken(in, ht, "#");
	}
		
	/**
	 * Replaces Token-delimited keys from the table: "Hi #name#, #x#" with name=Bob gives "Hi Bob,
	 * #x#".
	 */
	public static String replaceToken(String in, Hashtable<String, String> ht, String Token) {
		int pos; 
		int temp;
		String key, val;
		
		while (true) {
			pos = in.indexOf(Token);
			if (pos == -1) {
				return in;
			}
			
			// The first two delimiters found are taken as one key, so the text between them must
			// be a key.
			temp = in.indexOf(Token, pos + Token.length());
			if (temp == -1) {
				return in;
			}

			key = in.substring(pos + Token.length(), temp);
			val = ht.get(key);
			
			// The first key missing from the table stops all further replacement, and later tokens
			// stay as they are.
			if (val == null) {
				return in;
			}
			in = replaceStr(in, Token + key + Token, val);
		}
	}
	
	/**
	 * Copies every row into a String[] of column values. A null result set is logged and leads to
	 * null.
	 */
	public static Vector<String[]> resultSetToVector(ResultSet rs, int ApproxRecords) throws SQLException {
		if (rs == null) {
			LoggingFW.log(10000, "com.velronia.util.TGlob", "Inside resultSetToVector. The resultset is null");
		}
		
		int ColCount;
		
		try {
			ColCount = rs.getMetaData().getColumnCount();
        } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		Vector<String[]> vec = new Vector<String[]>(ApproxRecords);
		while (rs.next()) {
			String[] row = new String[ColCount];
			for (int j = 1; j <= ColCount; j++) {
				// JDBC columns start at 1, and array slots at 0.
				row[j - 1] = rs.getString(j);
			}
			vec.addElement(row);
		}		
		return vec;			
	}	

	/**
	 * Writes the bytes to the file, replacing it. An IOException is logged and gives false.
	 */
	public static boolean saveBytesToFile(File out, byte[] bytes) {		
		try {
			FileOutputStream fos = new FileOutputStream(out);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(bytes);
			bos.close();			
			fos.close();
			return true;
		} catch (IOException e) {			
			LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage(), e);
			return false;
		}		
	}	
	
	public static boolean saveBytesToFile(String out, byte[] bytes) {		
		return saveBytesToFile(new File(out), bytes);
	}	

	public static boolean saveToFile(File out, String In) {
		return saveToFile(out, In, null);		
	}
		
	/**
	 * Writes the text with no added line break. A null charset means FileWriter's platform
	 * default.
	 */
	public static boolean saveToFile(File out, String In, String CharSet) {
		try {
			PrintWriter pw;
			if (CharSet == null) {
				pw = new PrintWriter(new BufferedWriter(new FileWriter(out)));
			} else {
				pw = new PrintWriter(out, CharSet);
			}
			pw.write(In);
			pw.flush();
			pw.close(); 
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage());			
		}
		return false;
	}
	
	/**
	 * Removes every <TagName ...>...</TagName> block, or overwrites it with spaces so offsets and
	 * length stay the same.
	 */
	public static String scriptHTMLTag(String In, String TagName, boolean ReplaceWithBlanks) {		
		StringBuffer sb = new StringBuffer(In.length());
		char[] arr = In.toCharArray();
		
		String regex1 = "<" + TagName + "[ >]";	
		String regex2 = "</"+ TagName + ">";
		int pos1 = HostNameResolver.indexOfMatch(In, regex1);
		// The search for the closing tag starts after the opening tag name, so it does not match
		// inside the opening tag.
		int pos2 = pos1 + TagName.length() + 2;
		if (pos2 <= 0) {
			pos2 = HostNameResolver.indexOfMatch(In, regex2);
		} else {
			if (pos2 <= In.length()) {
				String k = In.substring(pos2);
				int b = HostNameResolver.indexOfMatch(k, regex2);
				if (b >= 0) {
					pos2 = pos2 + b;
				} else {
					pos2 = -1;
				}
			} else {
				pos2 = -1;
			}
		}

		// A block is handled only when both tags are found and the opening tag is not at index 0.
		if (pos1 <= 0 || pos2 <= 0) {
			return In;
		}
		
		if (ReplaceWithBlanks) {
			for (int i = pos1; i < pos2 + regex2.length(); i++) {    		
				// Characters up to '\r', such as tabs and line breaks, are kept, so line numbers
				// of the text still match.
				if (arr[i] <= '\r') continue;
				arr[i] = ' ';
			}	
			sb.append(arr);
		} else {	
			sb.append(In.substring(0, pos1));
			sb.append(In.substring(pos2 + regex2.length(), In.length()));
		}
		
		String temp;
		// Runs again on the result until no block is left.
		temp = scriptHTMLTag(sb.toString(), TagName, ReplaceWithBlanks);
		return temp;		
	}
	
	/**
	 * Looks for the file name in each folder on the PATH variable, in order, and returns the first
	 * existing match.
	 */
	public static File searchPath(String Filename) {
		String path = System.getenv("PATH");
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		Tokenizer st = new Tokenizer(path, PATH_SEP);
		File file;
		for (int i = 0; i < st.getTokenCount(); i++) {			
			file = new File(st.getToken(i), Filename);
			if (file.exists()) {
				return file;
			}
		}		
		return null;		
	}

	/**
	 * Java-serializes the object, optionally gzipped. deserializeObjectFromBytes reads it back
	 * with the same flag.
	 */
	public static byte[] serializeObjectToBytes(boolean useCompression, Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzout = null;
        ObjectOutputStream oos;
        if (useCompression) {
            gzout = new GZIPOutputStream(bos);
            oos = new ObjectOutputStream(gzout);
        } else {
            oos = new ObjectOutputStream(bos);
        }
        oos.writeObject(object);
        oos.flush();
        // finish() writes the gzip trailer before the bytes are taken.
        if (useCompression) {
            gzout.finish();
        }
        bos.close();
        return bos.toByteArray();
	}
		
	/**
	 * Same as serializeObjectToBytes, but written to a file, which is created or truncated.
	 */
	public static void serializeObjectToFile(boolean useCompression, Object object, String fileName) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(fileName);
		GZIPOutputStream gzout = null;
        ObjectOutputStream oos;
        if (useCompression) {
        	gzout = new GZIPOutputStream(fos);
        	oos = new ObjectOutputStream(gzout);
        } else {
        	oos = new ObjectOutputStream(fos);
        }
	    oos.writeObject(object);
	    oos.flush();
        if (useCompression) {
        	gzout.finish();
        }
	    fos.close();
	}

	/**
	 * Sets or clears the JVM-wide proxy system properties that later URL connections read. Empty
	 * or non-positive arguments clear their property.
	 */
	public static void setHttpProxy(String host, int port, int httpsPort, String list_of_excluded_hosts, String user, String Password) {
		if (host != null && host.length() > 0) {
			// The same host serves both HTTP and HTTPS, each with its own port.
			System.setProperty("http.proxyHost", host);
			System.setProperty("proxySet", "true");
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("proxySet");
		}
		
		if (port > 0) {
			System.setProperty("http.proxyPort", String.valueOf(port));
		} else {
			System.clearProperty("http.proxyPort");
		}

		if (host != null && host.length() > 0) {
			System.setProperty("https.proxyHost", host);
		} else {
			System.clearProperty("https.proxyHost");
		}
		
		if (httpsPort > 0) {
			System.setProperty("https.proxyPort", String.valueOf(httpsPort));
		} else {
			System.clearProperty("https.proxyPort");
		}

		if (list_of_excluded_hosts != null && list_of_excluded_hosts.length() > 0) {
			System.setProperty("http.nonProxyHosts", list_of_excluded_hosts);
		} else {
			System.clearProperty("http.nonProxyHosts");
		}		

		// Credentials are installed only when both user and password are non-empty.
		if (user != null && Password != null && user.length() > 0 && Password.length() > 0) {
			System.setProperty("velronia.http.proxy.user", user);
			System.setProperty("velronia.http.proxy.pwd", Password);
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected final PasswordAuthentication getPasswordAuthentication() {
					// Answers only proxy challenges, so a server asking for login does not get the
					// proxy credentials.
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(user, Password.toCharArray());
				}
			});
		}		
	}
	
	public static void showErrorW(Component frame, String Message) {
		JOptionPane.showMessageDialog(frame, Message, "Error", JOptionPane.ERROR_MESSAGE);		
	}	

	public static void showMsgW(Component frame, String Message) {
		JOptionPane.showMessageDialog(frame, Message, "Message", JOptionPane.INFORMATION_MESSAGE);		
	}
	
	/**
	 * Sleeps, ignoring any interrupt.
	 */
	public static void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException ie) {			
		}		
	}

	
	public static String soundex(String In) {		
		return soundex(In, 4);
	}
		
	/**
	 * Soundex-style code of the given length: "Robert" gives "R163". Shorter codes are padded with
	 * '0'.
	 */
	public static String soundex(String In, int length) {
		char[] in = In.toUpperCase().toCharArray();
		char first = in[0];
		
		for (int i = 0; i < in.length; i++) {
			switch (in[i]) {
				case 'B':  case 'F': case 'P': case 'V':
					in[i] = '1';
					break;
	
				case 'C':  case 'G': case 'J': case 'K':
				case 'Q':  case 'S': case 'X': case 'Z':
					in[i] = '2';
					break;
	
				case 'D':  case 'T':
					in[i] = '3';
					break;
					
				case 'L':
					in[i] = '4';
					break;
	
				case 'M':  case 'N':
					in[i] = '5';
					break;
	
				case 'R':
					in[i] = '6';
					break;

				default: in[i] = '0';
			}
		}
		
		StringBuffer sb = new StringBuffer(10);
		sb.append(first);
		
		// last starts as the code of the first letter, so a following letter with the same code,
		// like the F in "Pfister", is not written again.
		char last = in[0]; 
		for (int i = 1; i < in.length; i++) {
			if (in[i] != '0') {
				if (in[i] != last) {
					last = in[i];
					sb.append(last);
				}
			}
		}
		
		// Pads short codes with zeros up to length before cutting them to exactly length.
		for (int i = sb.length(); i < length; i++) {
			sb.append('0');
		}
		
		String out = sb.toString();
		out = out.substring(0, length);
		return out;
	}

	/**
	 * Levenshtein edit distance: the fewest single-character inserts, deletes or changes needed,
	 * for example 3 from "kitten" to "sitting".
	 */
	public static int stringDistance(String str1, String str2) {
		int[][] distance;
		int n = str1.length();
		int m = str2.length();
		int i;
		int j;

		char ch1;
		char ch2;
		int temp;

		if (n == 0) {
			return m;
		}
		if (m == 0) {
			return n;
		}
		// distance[i][j] is the distance between the first i characters of str1 and the first j of
		// str2. Row 0 and column 0 count pure inserts and deletes.
		distance = new int[n + 1][m + 1];

		for (i = 0; i <= n; i++) {
			distance[i][0] = i;
		}
		for (j = 0; j <= m; j++) {
			distance[0][j] = j;
		}

		for (i = 1; i <= n; i++) {
			ch1 = str1.charAt(i - 1);
			for (j = 1; j <= m; j++) {
				ch2 = str2.charAt(j - 1);
				if (ch1 == ch2) {
					temp = 0;
				} else {
					temp = 1;
				}
				// The minimum of deleting, inserting, or substituting, where a substitution of
				// equal characters costs nothing.
				distance[i][j] = minimum(distance[i - 1][j] + 1, distance[i][j - 1] + 1, distance[i - 1][j - 1] + temp);
			}
		}

		return distance[n][m];
	}	
	
	/**
	 * Reverses the bytes of the platform encoding and decodes them again: "abc" gives "cba".
	 */
	public static String stringReverse(String stringIn) {
		return new String(byteRev(stringIn.getBytes()));
	}

	/**
	 * Removes every occurrence of one character.
	 */
	public static String stripCharacters(String In, char CharToStrip) {
		StringBuffer sb = new StringBuffer();
		char[] arr = In.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != CharToStrip) {
				sb.append(arr[i]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Drops "<![...]>" markup such as "<![endif]>", or blanks it out. In blank mode the text keeps
	 * its length.
	 */
	private static String stripConditionalMarkup( String In, boolean ReplaceWithBlanks) {
		char[] arr = In.toCharArray();
		char ch;
		StringBuffer sb = new StringBuffer(In.length());
		StringBuffer comp = new StringBuffer(10);
		final int NORMAL = 4; 
		final int COMMENT = 5;
		
		int state = NORMAL;
		
		// Characters of a possible "<![" opening stay in comp until the sequence is decided;
		// comp is cleared only when the current character has been handled for good.
		for (int i = 0; i < arr.length; i++) {
			ch = arr[i];
			comp.append(ch);
			
			switch (ch) {
				case '<':
					if (state == COMMENT) {
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
					} else {
						// A '<' may open markup, so state 0 holds it in comp instead of copying
						// it.
						state = 0;
					}
					continue;

				case '>':
					if (state == COMMENT) {
						state = NORMAL;
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
						continue;
					} else if (state == NORMAL) {
						state = NORMAL;
						sb.append(comp);
						break;
					} 
					continue;
					
				case '[':
					// State 6 means "<!" was seen, so '[' completes "<![" and three blanks stand
					// in for those characters.
					if (state == 6) {
						state = COMMENT;
						if (ReplaceWithBlanks) {
							sb.append("   ");
						}
						comp.setLength(0);						
					} else if (state == COMMENT) {
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
					} else {
						// A '[' in plain text is held with state 9 and flushed by the next
						// ordinary character.
						state = 9;
					}
					continue;
				
				case '!':
					if (state == COMMENT) {
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
					} else if (state == 0) {
						state = 6;						
					} else {
						state = 9;
					} 
					continue;
					
				default:
					if (state == NORMAL) {
						sb.append(arr[i]);
					} else if (state == COMMENT) {
						if (ReplaceWithBlanks) {
							if (arr[i] <= '\r') {
								sb.append(arr[i]);
							} else {
								sb.append(' ');
							}
						}						
					} else {
						// Any pending state that meets an ordinary character is not markup, so the
						// held characters are copied as they were.
						state = NORMAL;
						sb.append(comp);						
					}
					break;
			}			
			comp.setLength(0);
		}
		return sb.toString();
	}
	
	/**
	 * Keeps text outside tags. In blank mode every tag character becomes a space ("<b>Hi</b>"
	 * gives "   Hi    "); otherwise text runs are trimmed and joined by one space
	 * ("<b>Hi</b>there" gives "Hi there").
	 */
	public static String stripEveryXMLTag(String In, boolean ReplaceWithBlanks) {
		char[] arr = In.toCharArray();
		char ch;
		StringBuffer sb = new StringBuffer(In.length());
		StringBuffer comp = new StringBuffer(10);
		final int NORMAL = 0; 
		final int TAG = 1;

		int state = NORMAL;
		
		for (int i = 0; i < arr.length; i++) {
			ch = arr[i];
			
			switch (ch) {
				// comp holds the text since the last tag and is flushed when the next tag starts.
				case '<':
					state = TAG;					
					if (ReplaceWithBlanks) {
						comp.append(' ');
					}
					if (comp.length() > 0) {
						if (ReplaceWithBlanks) {
							sb.append(comp.toString());
						} else {
							sb.append(comp.toString().trim()).append(' ');
						}						
						comp.setLength(0);
					}
					break;

				case '>':
					state = NORMAL;
					if (ReplaceWithBlanks) {
						comp.append(' ');
					}
					break;
					
				default:
					if (state == NORMAL) {
						comp.append(arr[i]);
					} else if (state == TAG) {
						if (ReplaceWithBlanks) {
							comp.append(' ');
						}
					}					
			}			
		}
		
		// Text after the last tag is still in comp and is flushed here.
		if (ReplaceWithBlanks) {
			sb.append(comp.toString());
		} else {
			sb.append(comp.toString().trim()).append(' ');
		}
		
		if (ReplaceWithBlanks) {
			return sb.toString();
		} else {
			return sb.toString().trim();
		}
	}
		
	/**
	 * Cuts at the last dot: "a.tar.gz" gives "a.tar". No dot returns the input.
	 */
	public static String stripFileNameWithoutExtension(String in) {
		if (in == null) {
			return null;
		}
		int pos = in.lastIndexOf(".");
		if (pos == -1) {
			return in;
		}
		return in.substring(0, pos);
	}
	
	/**
	 * Removes HTML comments or blanks them out. With includeConditionalMarkup, conditional comment
	 * openers and closers are removed first, and "<![...]>" markup afterwards.
	 */
	public static String stripHTMLComments(final String in, boolean ReplaceWithBlanks, boolean includeConditionalMarkup) {		
		String preprocessed=in;
		
		if (includeConditionalMarkup) {
			List<RegexMatch> list = new ArrayList<RegexMatch>();
			// Matches conditional openers of the form "<!--[...]>".
			HostNameResolver.findAllMatches(preprocessed, "<!--\\[[^\\]]*\\]>", list);
			RegexMatch br;
			
			// Works from the last match backward so that the stored offsets of earlier matches
			// stay valid after each edit.
			for (int i = list.size() - 1; i >= 0; i--) {
				br = list.get(i);			
				if (ReplaceWithBlanks) {
					// padString("", n, ' ') gives n spaces, so the text keeps its length.
					preprocessed = preprocessed.substring(0, br.getStart()) + padString("", br.getEnd() - br.getStart(), ' ') + preprocessed.substring(br.getEnd());				
				} else {
					preprocessed = preprocessed.substring(0, br.getStart()) + preprocessed.substring(br.getEnd()); 
				}
			}
			
			if (ReplaceWithBlanks) {
				// Each closer is replaced by exactly as many spaces as it has characters.
				preprocessed = replaceStr(preprocessed, "<![endif]-->", "            ", true);
				preprocessed = replaceStr(preprocessed, "<![endif]>", "          ", true);
			} else { 
				preprocessed = replaceStr(preprocessed, "<![endif]-->", "", true);
				preprocessed = replaceStr(preprocessed, "<![endif]>", "", true);			
			}
		}		
				
		char[] arr = preprocessed.toCharArray();
		char ch;
		StringBuffer sb = new StringBuffer(preprocessed.length());
		StringBuffer comp = new StringBuffer(10);
		// States: plain text, "<" seen, "<!" seen, "<!-" seen, inside a comment,
		// one "-" seen inside a comment, "--" seen inside a comment, after a closing '>', not a comment.
		final int NORMAL = 4; 
		final int STARTING = 0;
		final int MATCHING_FIRST_DASH = 6;
		final int MATCHING_SECOND_DASH = 2; 
		final int IN_COMMENT = 5;
		final int MATCHING_LAST_DASH = 7;
		final int SEARCHING_FOR_LAST_CLOSING_BRACE = 8;
		final int ENDED = 1;
		final int STOP_PROCESSING = 9;
		
		int state = NORMAL;
		
		for (int i = 0; i < arr.length; i++) {
			ch = arr[i];
			// comp collects a possible "<!--" opener until it is either confirmed or shown to be
			// ordinary text.
			comp.append(ch);
			
			switch (ch) {
				case '!':
					if (state == IN_COMMENT) {
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}						
					} else if (state == STARTING) {
						state = MATCHING_FIRST_DASH;						
					} else {
						state = STOP_PROCESSING;
					}					
					break;
					
				case '-':
					if (state == MATCHING_FIRST_DASH) {
						state = MATCHING_SECOND_DASH;						
					} else if (state == MATCHING_SECOND_DASH) {
						state = IN_COMMENT;						
						if (ReplaceWithBlanks) {
							sb.append("    ");
						}
						comp.setLength(0);
					} else if (state == IN_COMMENT) {						
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
						state = MATCHING_LAST_DASH;
					} else if (state == MATCHING_LAST_DASH) {
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
						// After "--", only a '>' closes the comment.
						state = SEARCHING_FOR_LAST_CLOSING_BRACE;						
					} else {
						state = STOP_PROCESSING;
					}
					break;

				case '<':
					if (state == IN_COMMENT) {
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
					} else {
						state = STARTING;
					}
					break;

				case '>':
					if (state != IN_COMMENT) {
						// The closing '>' ends the comment.
						if (state == SEARCHING_FOR_LAST_CLOSING_BRACE) {
							if (ReplaceWithBlanks) {
								sb.append(' ');
							}
							comp.setLength(0);
						} else {
							// An ordinary '>' outside a comment is always copied.
							sb.append('>');
							comp.setLength(0);
						}
						state = ENDED;
						break;
					}
					if (ReplaceWithBlanks) {
						sb.append(' ');
					}
					break;
					
				default:
					if (state == NORMAL) {
						sb.append(arr[i]);
					} else if (state == MATCHING_LAST_DASH) {
						state = IN_COMMENT;						
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
					} else if (state == SEARCHING_FOR_LAST_CLOSING_BRACE) {
						state = IN_COMMENT;						
						if (ReplaceWithBlanks) {
							sb.append(' ');
						}
					} else if (state == IN_COMMENT) {
						if (ReplaceWithBlanks) {							
							// Characters up to '\r' are kept inside blanked comments so line
							// breaks survive.
							if (arr[i] <= '\r') {
								sb.append(arr[i]);
							} else {
								sb.append(' ');
							}
						}
					} else {
						// The held characters, such as "<" or "<!", were not an opener, so they
						// are copied back out.
						state = NORMAL;
						sb.append(comp);						
					}
					comp.setLength(0);
					break;
			}			
		}
				
		if (includeConditionalMarkup) {
			return stripConditionalMarkup(sb.toString(), ReplaceWithBlanks);
		} else {
			return sb.toString();
		}		
	}	
	
	/**
	 * Replaces the HTML entities that HtmlEntities recognises with blanks: with WithBlanks "&amp;"
	 * becomes one space, otherwise five, one per character. Unknown entities stay.
	 */
	public static String stripHTMLEntities(final String in, boolean WithBlanks) {

		char[] arr = in.toCharArray();
				
		int len = in.length();
		StringBuffer sb = new StringBuffer(len);
		StringBuffer buff = new StringBuffer(10);
		final int NORMAL = 0; 
		final int ENTITY = 1;
		char ch;
		// Longest entity HtmlEntities knows. A buffer longer than this cannot be an entity and is
		// copied out.
		int EntityLen = HtmlEntities.getMaxEntityLength();
		int state = NORMAL;
		
		for (int i = 0; i < len; i++) {
			switch (ch = arr[i]) {
				case ';':														
						if (state == ENTITY) {
							// Too long, or not in the table, so the text is copied as is with its
							// ';'.
							if (buff.length() > EntityLen || HtmlEntities.isEntity( buff.toString() + ";") == false) {
								sb.append(buff).append(';');
								buff.setLength(0);
								state = NORMAL;
								continue;
							}
							
							// WithBlanks replaces the whole entity with a single space. The other
							// mode keeps the length by using one space per character.
							if (WithBlanks) {
								sb.append(' ');
							} else {
								sb.append(padString("", buff.length() + 1, ' '));
							}
							buff.setLength(0);
							state = NORMAL;
					} else if (state == NORMAL) {
						sb.append(arr[i]);
					}
					break;
					
				case '&':												
					if (state == NORMAL) {
						state = ENTITY;
						buff.setLength(0);
						buff.append('&');
					} else {
						sb.append(buff);
						buff.setLength(0);
						sb.append('&');
					}					
					break;
					
				default:
					if (state == NORMAL) {						
						sb.append(arr[i]);
					} else if (state == ENTITY) {
						// The buffer reached the maximum length without a ';', so it is copied as
						// plain text.
						if (buff.length() >= EntityLen) {
							buff.append(arr[i]);
							sb.append(buff);
							buff.setLength(0);
							state = NORMAL;
						} else {
							buff.append(arr[i]);
						}						
					}
					break;
			}			
		}	
		// An entity still open at the end of the input is copied as it is.
		if (state == ENTITY) {
			if (buff.length() > 0) {
				sb.append(buff);
			}
		}
		return sb.toString();
	}

	/**
	 * Epoch milliseconds from several date formats, or 0 if none fits. ISO forms are tried first,
	 * then a separator is guessed and patterns are tried.
	 */
	public static long strToDateTime(String In) {
		if (In == null) return 0;
		try {
			// java.sql.Date.valueOf takes yyyy-[m]m-[d]d and throws on anything else, which moves
			// on to the Timestamp form yyyy-[m]m-[d]d hh:mm:ss[.f].
			java.sql.Date d1 = java.sql.Date.valueOf(In);
			return d1.getTime();
		} catch (Exception e1) {
			try {
				Timestamp ts = Timestamp.valueOf(In);
				return ts.getTime();
			} catch (Exception e2) {
				String separator;
				// The first of '/', '-' or '.' found after index 0 becomes the separator for all
				// fallback patterns.
				if (In.indexOf("/") > 0) {
					separator = "/";					
				} else if (In.indexOf("-") > 0) {
					separator = "-";
				} else if (In.indexOf(".") > 0) {
					separator = ".";
				} else {
					return 0;
				}
				
				String fragment = "";
				// An am or pm in the text adds an AM/PM field to the patterns that include a time.
				if (In.toLowerCase().indexOf("am") > 0 || In.toLowerCase().indexOf("pm") > 0) {
					fragment = " a";
				}
				
				ParsePosition pos1 = new ParsePosition(0);
				SimpleDateFormat sf;
				Date underline;
				// Tries month-first then day-first, with time and then without. parse with a
				// ParsePosition returns null instead of throwing, and lenient mode rolls over
				// out-of-range fields.
				sf = new SimpleDateFormat("M" + separator + "d" + separator + "yy h:m:s" + fragment);
				sf.setLenient(true);				
				if ((underline = sf.parse(In, pos1)) == null) {
					ParsePosition pos2 = new ParsePosition(0);
					sf = new SimpleDateFormat("d" + separator + "M" + separator + "yy h:m:s" + fragment);					
					sf.setLenient(true);					
					if ((underline = sf.parse(In, pos2)) == null) {					
						ParsePosition pos3 = new ParsePosition(0);
						sf = new SimpleDateFormat("M" + separator + "d" + separator + "yy");						
						sf.setLenient(true);						
						if ((underline = sf.parse(In, pos3)) == null) {							
							ParsePosition pos4 = new ParsePosition(0);
							sf = new SimpleDateFormat("d" + separator + "M" + separator + "yy");						
							sf.setLenient(true);							
							underline = sf.parse(In, pos4);						
						}
					}
				}

				if (underline == null) {
					return 0;
				} else {
					return underline.getTime();
				}					
			}
		}
	}
	
	/**
	 * Leading number with an optional unit: "10 MB" gives 10 << 20 = 10,485,760. Without a unit
	 * the number is bytes. -1 for empty or bad input.
	 */
	public static long strToDiskSize(String In)  {
		long result;
		try {
			if (In == null || In.length() == 0) {
				return -1;
			}
			result = extractLong(In);
			// Units are found case-insensitively anywhere after the first character. A fraction is
			// cut by extractLong, so "1.5 GB" counts as 1 GB.
			if (In.toLowerCase().indexOf("kb") > 0) {				
				result = result << 10;
			} else if (In.toLowerCase().indexOf("mb") > 0) {
				result = result << 20;
			} else if (In.toLowerCase().indexOf("gb") > 0) {
				result = result << 30;
			} else if (In.toLowerCase().indexOf("tb") > 0) {
				result = result << 40;
			}
			return result;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, "StrToDiskSize", "Error occurred in determining value for disk quota. " + In);			
		}
		return -1;
	}

	/**
	 * Bytes of the string in the platform's default charset.
	 */
	public static InputStream strToInputStream(String In) {
	    ByteArrayInputStream inputStream = new ByteArrayInputStream(In.getBytes());
	    return inputStream;
	}

	/**
	 * Bytes in the named encoding, or null if the encoding is not supported.
	 */
	public static InputStream strToInputStream(String In, String encoding) {
	    ByteArrayInputStream inputStream;
        try {
            inputStream = new ByteArrayInputStream(In.getBytes(encoding));
            return inputStream;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
	}
	
	/**
	 * Skips leading zeros and spaces before parsing: "007" gives 7 and "  42" gives 42. All zeros
	 * or spaces give 0.
	 */
	public static int strToInt(String In) {
		char[] arr = In.toCharArray();
		int i;
		for (i = 0; i < arr.length; i++) {
			if (arr[i] != '0' && arr[i] != ' ') {
				break;
			}
		}
		if (i == arr.length) {
			return 0;
		}
		return (int)Integer.parseInt(In.substring(i, In.length()));	
	}
	
	/**
	 * Strict parse with a fallback for null, empty or non-numeric input.
	 */
	public static int strToInt(String In, int defaultValue) {
		if (In == null || In.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(In);
		} catch (NumberFormatException e) {
			return defaultValue;
		}	
	}

	/**
	 * Swaps two entries in place. False for a null list or any index out of range.
	 */
	public static <T> boolean swapListEntries(List<T> In, int index1, int index2) {
		if (In == null) {
			return false;
		}
		if (index1 < 0 || index2 < 0) {
			return false;
		}
		if (index1 >= In.size() || index2 >= In.size()) {
			return false;
		}
		T temp = In.get(index1);
		In.set(index1, In.get(index2));
		In.set(index2, temp);
		return true;
	}
	
    /**
     * An instant the given number of hours before now. The multiplication is done in long, because
     * ONEHOUR is a long.
     */
    public static long TimeFromNowInPastHours(int Hours) {
        return System.currentTimeMillis() - (ONEHOUR * Hours);
    }

    public static long TimeFromNowInPastMinutes(int Minutes) {
        return System.currentTimeMillis() - (ONEMINUTE * Minutes);
    }
        
    /**
     * Capitalises the first letter of every word and lowercases the rest: "HELLO world" gives
     * "Hello World".
     */
    public static String toProperCase(String In) {
    	if (In == null) {
    		return "";
    	}
    	boolean cap = true;
    	char[] ch = In.toCharArray();
    	StringBuffer sb = new StringBuffer(In.length());
    	for (int i = 0; i < ch.length; i++) {    		
    		if (cap) {
    			sb.append(Character.toUpperCase(ch[i]));
    		} else {
    			sb.append(Character.toLowerCase(ch[i]));
    		}
    		
    		// Any character below 'A', such as a space, digit, quote or hyphen, starts a new word,
    		// so "o'neil" gives "O'Neil".
    		if (ch[i] < 'A') {
    			cap = true;
    		} else {
    			cap = false;
    		}
    	}    	
    	return sb.toString();
    }
    
	/**
	 * Cuts RemoveLength characters from the end: ("file.txt", 4) gives "file".
	 */
	public static String truncateString(String In, int RemoveLength) {
		return In.substring(0, In.length() - RemoveLength);
	}

	/**
	 * Reverses garber: undoes the reversal and shifts characters back up by one, turning char 208
	 * back into '1'.
	 */
	public static String unGarber(String In) {
    	StringBuffer sb = new StringBuffer();
    	for (int i = In.length() - 1; i >= 0; i--) {
    		if (In.charAt(i) == 208) {
    			sb.append('1');
    		} else if (In.charAt(i) >= '0' && In.charAt(i) <= 'z' && In.charAt(i) != '0') {
    			sb.append((char)(In.charAt(i) + 1));
    		} else {
    			sb.append(In.charAt(i));    			
    		}
    	}    	
    	return sb.toString();
    } 
    
	/**
	 * Runs the input through org.apache.commons.lang.d_2.a and then, when a charset is given,
	 * URL-encodes the result. A null input gives "".
	 */
	public static String unicodeToHtml(String In, String CharSet) {
		if (In == null) {
			return "";
		}
		
		String out = org.apache.commons.lang.d_2.a(In);
		
		// An unsupported charset is logged, and the text from before encoding is returned.
		if (CharSet != null) {        
			try {        	
				out = URLEncoder.encode(out, CharSet);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage());
			}
		}
		return out;
	}

	/**
	 * Checks a token made by createMagicValue by recomputing the hash of its random part. Any
	 * parse or substring error gives false.
	 */
	public static boolean verifyMagicString(String In) {
		if (In == null || In.length() < 10) {
			return false;
		}
		try {
			String s1;
			int length; 						
			String c1, c2; 
			
			// The first two characters give the length of the random part that follows them.
			length = Integer.parseInt(In.substring(0, 2));
			s1 = In.substring(2, length + 2);
			c1 = In.substring(length + 2);
			c2 = createHashCode(s1, "Examplesoft");
			if (c1.equals(c2)) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
		
	public static String[] wordsToArray(String in) {
		String[] out = new String[0];
		return wordsToList(in).toArray(out);
	}
	
	/**
	 * Splits on spaces only. Tabs and line breaks stay inside words unless they sit at a word's
	 * ends, where trim removes them.
	 */
	public static List<String> wordsToList(String in) {
		StringTokenizer st;
		st = new StringTokenizer(in, " ");
		String word;
		List<String> arr = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			word = st.nextToken();
			if (word.trim().length() > 0) {
				arr.add(word.trim()); 	
			}
		}
		return arr;
	}
	
	/**
	 * Replaces a space or tab with lineFeed once a line has reached maxWidth. Words longer than
	 * that are never split.
	 */
	public static String wrapLongLine(String origLine, int maxWidth, String lineFeed) {
		if (origLine == null || origLine.length() == 0) {
			return "";
		}
		if (origLine.length() <= maxWidth) {
			return origLine;
		}
		
		StringBuffer sb = new StringBuffer(origLine.length() + 10);		
		char[] origLineChars = origLine.toCharArray();
		int k = 1;
		for (int i = 0; i < origLineChars.length; i++) {    		
			// k counts from 1, so with maxWidth 5 "aaaa bb cc" becomes "aaaa" + lineFeed + "bb
			// cc".
			if (k >= maxWidth && ((origLineChars[i] == ' ') || (origLineChars[i] == '\t'))) {
				sb.append(lineFeed);
				k = 1;
			} else {        			
				sb.append(origLineChars[i]);
				k++;
			}
		}		
		return sb.toString();
	}	

	/**
	 * Wraps each line separately and ends every line, the last one too, with lineFeed.
	 */
	public static String wrapLongLines(String origLine, int maxWidth, String lineFeed) {
		if (origLine == null || origLine.length() == 0) {
			return "";
		}
		LineNumberReader lnr = new LineNumberReader(new StringReader(origLine));
		StringBuffer sb = new StringBuffer(origLine.length() + 100);
		String line;
		try {
			while ((line = lnr.readLine()) != null) {			
				sb.append(wrapLongLine(line, maxWidth, lineFeed)).append(lineFeed);		
			}
		} catch (IOException e) {
			return origLine;
		}
		return sb.toString();
	}	
	 
	/**
	 * Copies a file to os in 1 KB chunks and returns the byte count. Errors are logged and
	 * rethrown. os is not closed.
	 */
	public static long writeFileToOutputStream(File file, OutputStream os) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis =  new BufferedInputStream(fis);		
		byte[] b = new byte[1024];
		int read;
		long total = 0;
		try {
			
			while (true) {
				read = bis.read(b);
				if (read <= 0) {
					return total;
				}
				total += read;
				os.write(b, 0, read);
				// A read shorter than the buffer is taken as the end of the file.
				if (read < b.length) {
					return total;
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, "TGlob", "Unable to send entire file (" + file.getAbsolutePath() + ") Error: " + e.getMessage(), e);
			throw e;
		} finally {
			bis.close();
			fis.close();
		}
	}
	
	/**
	 * Sends the file from startPos to its end in 4 KB chunks, calling back after each full chunk
	 * and once more at the end with the final flag set.
	 */
	public static long writeFileToOutputStream(File file, OutputStream os, long startPos, FileCopiedStatus fcs) throws IOException {		
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		raf.seek(startPos);
		byte buffer[] = new byte[4096]; 
		long cumulativeCount = 0;
		int bytesJustRead;
		int attempts = 0;
		while (true) {
			bytesJustRead = raf.read(buffer);
			attempts++;
			if (bytesJustRead <= 0) {
				bytesJustRead = 0;
				break;
			}
			cumulativeCount += bytesJustRead;
			os.write(buffer, 0, bytesJustRead);
			// A short read is taken as the end of the file, and the last chunk is reported only by
			// the final callback.
			if (bytesJustRead < buffer.length) {
				break;
			}
			if (fcs != null) {
				fcs.bytesCopiedSoFar(file, cumulativeCount, buffer.length, attempts, false);
			}			
		}
		if (fcs != null) {
			fcs.bytesCopiedSoFar(file, cumulativeCount, bytesJustRead, attempts, true);
		}
		raf.close();
		return cumulativeCount;
	}

	/**
	 * Sends the bytes from startPos up to, but not including, endPos, reporting progress like the
	 * open-ended version.
	 */
	public static long writeFileToOutputStream(File file, OutputStream os, long startPos, long endPos, FileCopiedStatus fcs) throws IOException {		
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		raf.seek(startPos);
		int bufferLen = 4096;
		byte buffer[] = new byte[bufferLen];
		// From 100 to 5000 that is 4900 bytes: one 4096-byte chunk, then a new 804-byte buffer,
		// then bufferLen drops to 0 and the loop ends.
		int totalBytesToSend = (int)(endPos - startPos);
		
		long cumulativeCount = 0;
		int bytesJustRead;
		int attempts = 0;
	
		while (true) {				
			// Near the end the buffer shrinks to what is left, so no byte past endPos is read.
			if (totalBytesToSend - cumulativeCount < bufferLen) {
				bufferLen = (int)(totalBytesToSend - cumulativeCount); 
				if (bufferLen == 0) {
					break;
				}
				buffer = new byte[bufferLen];
			}
			attempts++;
			bytesJustRead = raf.read(buffer);
			if (bytesJustRead <= 0) {
				bufferLen = 0;
				break;
			}
			cumulativeCount += bytesJustRead;
			os.write(buffer, 0, bytesJustRead);
			if (bytesJustRead < bufferLen) {
				bufferLen = bytesJustRead;
				break;
			}			
			if (fcs != null) {				
				fcs.bytesCopiedSoFar(file, cumulativeCount, bufferLen, attempts, false);
			}
		}
		
		if (fcs != null) {
			fcs.bytesCopiedSoFar(file, cumulativeCount, bufferLen, attempts, true);
		}
		raf.close();
		return cumulativeCount;
	}	

	/**
	 * Writes the map as an urlencoded form body and returns the open writer. The caller must read
	 * the reply before closing it.
	 */
	public static OutputStreamWriter writeHttpPostParameters(URLConnection conn, Map<String, String> map) throws IOException {		
		conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
		Iterator<String> it = map.keySet().iterator();
		StringBuffer data = new StringBuffer();
		while (it.hasNext()) {
			String key = it.next();
			String val = map.get(key);
			if (data.length() > 0 ) {
				data.append("&");
			}
			// URLEncoder output is plain ASCII, so the writer's platform charset cannot change the
			// bytes sent.
			data.append(URLEncoder.encode(key, "UTF-8")); 
			data.append("=");
			data.append(URLEncoder.encode(val, "UTF-8")); 
		}
		
		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		wr.write(data.toString());
		wr.flush();
		return wr;		
	}
	
	/**
	 * Returns JOptionPane's YES_OPTION, NO_OPTION or CANCEL_OPTION (0, 1, 2, matching the YES, NO
	 * and CANCEL fields), or CLOSED_OPTION (-1) when the dialog is closed.
	 */
	public static int yesNoCancel(Component frame, String Message, String Title) {
		return JOptionPane.showConfirmDialog(frame, Message, Title, JOptionPane.YES_NO_CANCEL_OPTION);
	}

}
