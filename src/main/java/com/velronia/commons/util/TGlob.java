package com.velronia.commons.util;

import com.velronia.commons.contract.DownloadFileStatus;
import com.velronia.commons.contract.FileCopiedStatus;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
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
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLEditorKit;

/**
 * All global functions.
 * 
 */

public class TGlob {
    public static int debugLevel = 0;

    public static final String LINE_SEP = System.getProperty("line.separator");

    public static final int LINE_SEP_LEN = LINE_SEP.length();

    public static final long ONEDAY = 24 * 60 * 60 * 1000;

    public static final long ONEHOUR = 60 * 60 * 1000;

    public static final long ONEMINUTE = 60 * 1000;

    public static final long ONESECOND = 1000;

    public static final long ONEKB = 1024; // 1 kilo byte.

    public static final long ONEMEG = 1048576; // 1 mega byte.

    public static final long ONEGB = 1073741824; // 1 giga byte.

    public static final long ONETB = 1099511627776L; // 1 tera byte.

    public static final String PATH_SEP = System.getProperty("path.separator");

    public static final String FILE_SEP = System.getProperty("file.separator");

    public static final int YES = JOptionPane.OK_OPTION;

    public static final int NO = JOptionPane.NO_OPTION;

    public static final int CANCEL = JOptionPane.CANCEL_OPTION;

    private static String lastDirectory = null;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Append a string to the given file.
     * 
     * @param file target file to which input will be appended.
     * @param strToAppend string to be written to the target file.
     * 
     * @return <code>true</code> upon success <code>false</code> otherwise.
     */
    public static boolean appendToFile(final File file, final String strToAppend) {
        try (final FileWriter fileWriter = new FileWriter(file, true);
             final PrintWriter printWriter = new PrintWriter(new BufferedWriter(fileWriter));) {
            printWriter.write(strToAppend);
            printWriter.flush();
            return true;
        } catch (IOException ioException) {
            LoggingFW.log(40000, "com.velronia.util.TGlob", ioException.getMessage());
        }
        return false;
    }

    /**
     * Conver byte array to string separated by given separator.
     */
    public static String arrayToStr(final byte[] values, final String separator) {
        StringBuffer buffer = new StringBuffer(1024);
        if (values == null) {
            return "";
        }
        boolean isFirst = true;
        for (int index = 0; index < values.length; index++) {
            if (isFirst == false) {
                buffer.append(separator);
            }
            if (values[index] == 0) {
                buffer.append("NULL");
            } else if (values[index] == 10) {
                buffer.append("\\n");
            } else if (values[index] == 13) {
                buffer.append("\\r");
            } else if (values[index] == 9) {
                buffer.append("\\t");
            } else if (values[index] == 8) {
                buffer.append("\\b");
            } else if (values[index] == 32) {
                buffer.append("SP");
            } else if (values[index] >= 33 && values[index] <= 126) {
                buffer.append((char)values[index]);
            } else {
                buffer.append("[").append(values[index]).append("]");
            }
            isFirst = false;
        }
        return buffer.toString();
    }

    public static String arrayToStr(final Object[] array, final String separator) {
        StringBuffer buffer = new StringBuffer(1024);
        if (array == null) {
            return "";
        }
        boolean isFirst = true;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                if (isFirst == false) {
                    buffer.append(separator);
                }
                buffer.append(array[i].toString());
                isFirst = false;
            }
        }
        return buffer.toString();
    }

    /**
     * Displays a message in a confirm dialog.
     * 
     * @param parent the parent component if the dialog.
     * @param message the message to be displayed.
     * 
     * @return Boolean, <code>true</code> indicating the that option Yes was selected
     *         and <code>false</code> otherwise.
     */
    public static boolean ask(final Component parent, final String message) {
        final int option = JOptionPane.showConfirmDialog(parent, message, "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (option == JOptionPane.OK_OPTION) {
            return true;
        }
        return false;
    }

    /**
     * Ask questions to user.
     * 
     * @param parent component
     * @param title title of the dialog
     * @param message question to be displayed
     * @param buttons captions of the buttons; the first one means "yes".
     * @return true if the first button was pressed.
     */
    public static boolean ask(final Component parent, final String title, final String message, final String[] buttons) {
        final JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttons);

        final JDialog dialog = pane.createDialog(parent, title);
        dialog.setVisible(true);
        final Object obj = pane.getValue();
        if (obj == null) {
            return false;
        }
        return obj.equals(buttons[0]);
    }

    /**
     * Breaks the given string at line breaks.
     * <p>
     * Blank lines in the input content are lost.
     * <p>
     * Instead; use breakLines(String,String,String).
     * 
     * 
     * @param content string to be broken at line breaks.
     * @return broken lines in string array format.
     * 
     */
    public static String[] breakLines(final String content) {
        final List list = new ArrayList(20);
        final StringTokenizer tokenizer = new StringTokenizer(content, "\n");
        while (tokenizer.hasMoreTokens()) {
            list.add((String)tokenizer.nextElement());
        }
        final String[] out = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            out[i] = (String)list.get(i);
        }
        return out;
    }

    /**
     * Breaks the input on input string and backs into a string joined with the given
     * separator.
     * <p>
     * This function should be used over the breaklines(String) function.
     */
    public static String breakLines(final String content, final String oldNewLineChar, final String newNewLineToken) {
        if (content == null || oldNewLineChar == null) {
            return "";
        }
        final StringBuffer buffer = new StringBuffer(content.length());
        final StringTokenizer tokenizer = new StringTokenizer(content, oldNewLineChar);
        while (tokenizer.hasMoreTokens()) {
            buffer.append(tokenizer.nextToken()).append(newNewLineToken);
        }
        return buffer.toString();
    }

    /**
     * Returns the given bytes in reverse order.
     * 
     * @param inputString bytes to be reversed.
     * @return reversed bytes.
     */
    public static byte[] byteRev(final byte[] inputString) {
        final byte[] data = new byte[inputString.length];
        int j = 0;
        for (int index = inputString.length - 1; index >= 0; index--) {
            data[j++] = inputString[index];
        }
        return data;
    }

    /**
     * Converts byte array into hex.
     * 
     * @param bytes byte array bytes.
     * @return the bytes encoded in hex.
     */
    public static String bytesToHexString(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        final StringBuffer buffer = new StringBuffer(bytes.length << 1);
        String hex;
        for (int i = 0; i < bytes.length; i++) {
            hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() == 1) {
                buffer.append("0").append(hex);
            } else {
                buffer.append(hex);
            }
        }

        return buffer.toString();
    }

    /**
     * Calculates date string (yyyyMMdd).
     */
    public static String calculateDateString() {
        return TGlob.calculateDateString(0);
    }

    /**
     * Calculates DATESTR from the given date. This shoudl be the engine to calculate
     * DATESTR to ensure consistence.
     * 
     * @param theDate the date to be used to cacluate DATESRT.
     * 
     * @return DATESTR in yyyyMMdd form.
     */
    public static String calculateDateString(final Date theDate) {
        final GregorianCalendar greg = new GregorianCalendar();
        greg.setTime(theDate);
        return greg.get(GregorianCalendar.YEAR) + TGlob.intToStr(greg.get(GregorianCalendar.MONTH) + 1, 2) + TGlob.intToStr(greg.get(GregorianCalendar.DAY_OF_MONTH), 2);
    }

    /**
     * Calculates date string adding the given number of days.
     */
    public static String calculateDateString(final int addDays) {
        final GregorianCalendar greg = new GregorianCalendar();
        if (addDays != 0) {
            greg.add(Calendar.DATE, addDays);
        }
        return greg.get(GregorianCalendar.YEAR) + TGlob.intToStr(greg.get(GregorianCalendar.MONTH) + 1, 2) + TGlob.intToStr(greg.get(GregorianCalendar.DAY_OF_MONTH), 2);
    }

    /**
     * Returns the first day of the current month at midnight with the month rolled
     * by the given number of months.
     * <p>
     * When today is already the first day of the month the current time of day is
     * kept.
     */
    public static long calculateFirstDayOfMonth(final int monthsToRoll) {
        final GregorianCalendar greg = new GregorianCalendar();
        long now = calculateMidnightTimeForAddedDays(-1 *  (greg.get(Calendar.DATE) -1));
        if(greg.get(Calendar.DATE) > 1) {
            greg.setTimeInMillis(now);
        }
        greg.add(Calendar.MONTH, monthsToRoll);
        return greg.getTimeInMillis();
    }

    /**
     * Returns the time of today's midnight.
     * 
     * @return time at which today started.
     */
    public static long calculateMidnightTime() {
        final GregorianCalendar greg = new GregorianCalendar();
        // Let's reset the time to midnight
        greg.set(Calendar.HOUR_OF_DAY, 0);
        greg.set(Calendar.MINUTE, 0);
        greg.set(Calendar.SECOND, 0);
        greg.set(Calendar.MILLISECOND, 0);
        return greg.getTimeInMillis();
    }

    public static long calculateMidnightTime(final long ts) {
        final GregorianCalendar greg = new GregorianCalendar();
        greg.setTimeInMillis(ts);
        // Let's reset the time to midnight
        greg.set(Calendar.HOUR_OF_DAY, 0);
        greg.set(Calendar.MINUTE, 0);
        greg.set(Calendar.SECOND, 0);
        greg.set(Calendar.MILLISECOND, 0);
        return greg.getTimeInMillis();
    }

    /**
     * Returns date as when midnight expires num_days_to_roll away from today.
     * <p>
     * Do note the time portion is discarded and set to midnight.
     * 
     * @param num_days_to_roll days away from today.
     * @return time at which midnight expires.
     */
    public static long calculateMidnightTimeForAddedDays(final int num_days_to_roll) {
        final GregorianCalendar greg = new GregorianCalendar();
        greg.add(Calendar.DATE, num_days_to_roll);
        // Let's reset the time to midnight
        greg.set(Calendar.HOUR_OF_DAY, 0);
        greg.set(Calendar.MINUTE, 0);
        greg.set(Calendar.SECOND, 0);
        greg.set(Calendar.MILLISECOND, 0);
        return greg.getTimeInMillis();
    }

    /**
     * Returns milli seconds elapsed since midnight.
     */
    public static long calculateMillisSinceMidnight() {
        return System.currentTimeMillis() - TGlob.calculateMidnightTime();
    }

    /**
     * Calculates TIMSTR from system time without separators.
     * 
     * @return time string in "hhmmss.SSS" format.
     */
    public static String calculateTimeString() {
        return TGlob.calculateTimeString(null);
    }

    /**
     * Calculates TIMESTR from the system clock.
     * 
     * @param separator separator between time components.
     * @return time string in "hh:mm:ss:SSS" (with the given separator) or "hhmmss.SSS" format.
     */
    public static String calculateTimeString(final String separator) {
        final GregorianCalendar gc = new GregorianCalendar();
        if (separator == null || separator.length() == 0) {
            return TGlob.intToStr(gc.get(GregorianCalendar.HOUR_OF_DAY), 2) + TGlob.intToStr(gc.get(GregorianCalendar.MINUTE), 2) + TGlob.intToStr(gc.get(GregorianCalendar.SECOND), 2) + "."
                    + TGlob.intToStr(gc.get(GregorianCalendar.MILLISECOND), 3);
        } else {
            return TGlob.intToStr(gc.get(GregorianCalendar.HOUR_OF_DAY), 2) + separator + TGlob.intToStr(gc.get(GregorianCalendar.MINUTE), 2) + separator + TGlob.intToStr(gc.get(GregorianCalendar.SECOND), 2)
                    + separator + TGlob.intToStr(gc.get(GregorianCalendar.MILLISECOND), 3);
        }
    }

    /**
     * Returns the weekday for current time.
     */
    public static String calculateWeekday() {
        return calculateWeekday(System.currentTimeMillis());
    }

    /**
     * Returns the weekday for given time.
     */
    public static String calculateWeekday(final long thisDate) {
        final GregorianCalendar greg = new GregorianCalendar();
        greg.setTimeInMillis(thisDate);
        final int day = greg.get(Calendar.DAY_OF_WEEK);
        if (day == 1) {
            return "Sunday";
        } else if (day == 2) {
            return "Monday";
        } else if (day == 3) {
            return "Tuesday";
        } else if (day == 4) {
            return "Wednesday";
        } else if (day == 5) {
            return "Thursday";
        } else if (day == 6) {
            return "Friday";
        } else if (day == 7) {
            return "Saturday";
        } else {
            return "Unknown";
        }
    }

    /**
     * Centers the given form.
     * 
     * @param form Form to be centered.
     * @param parent, can be null in which case centering is done with respect to the
     *            screen.
     */
    public static void centerForm(final Container form, final Container parent) {
        if (parent == null) { // In which case center to the current screen.
            final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            final Dimension dim = form.getSize();
            if (dim.height > screen.height) {
                dim.height = screen.height;
            }
            if (dim.width > screen.width) {
                dim.width = screen.width;
            }
            form.setLocation((screen.width - dim.width) / 2, (screen.height - dim.height) / 2);
        } else {
            final Dimension dim = form.getPreferredSize();
            final Dimension parDim = parent.getSize();
            final Point where = parent.getLocationOnScreen();
            form.setLocation((int)((parDim.width - dim.width) / 2) + where.x, (int)((parDim.height - dim.height) / 2) + where.y);
        }
    }

    /**
     * Get a file name.
     * <p>
     * Chooses a file based on the given constraints.
     * 
     * @param parent the parent component if the dialog.
     * @param startDirectory default starting direction. Can be null.
     * @param fileExtension filter in the form "description|extension". Can be null.
     * @param openDialog The dialog type - used when choosing a file. A value of
     *            <code>true<code> means 
     *            this is an "open" dialog and <code>false<code> means it is a
     *            "save" dialog.
     * @param fileSelectionMode designates the file selection mode: 1 for files
     *            only, 2 for directories only and 3 for files and directories.
     * 
     * @return File object.
     */
    public static File chooseFile(final Component parent, final String startDirectory, final String fileExtension, final boolean openDialog, final int fileSelectionMode) {
        if (fileExtension == null || fileExtension.trim().length() == 0) {
            return TGlob.chooseFile(parent, startDirectory, (String[]) null, openDialog, fileSelectionMode);
        } else {
            return TGlob.chooseFile(parent, startDirectory, new String[] { fileExtension }, openDialog, fileSelectionMode);
        }
    }

    /**
     * Choose a file.
     * 
     * @param parent the parent component if the dialog.
     * @param startDirectory default starting direction. Can be null.
     * @param fileDescription filters in the form "description|extension".
     *            Can be null
     * @param openDialog The dialog type - used when choosing a file. A value of
     *            <code>true<code> means 
     *            this is an "open" dialog and <code>false<code> means it is a
     *            "save" dialog.
     * @param fileSelectionMode designates the file selection mode: 1 for files
     *            only, 2 for directories only and 3 for files and directories.
     * 
     * @return File object.
     * @see javax.swing.JFileChooser
     * @see ExtensionFileFilter
     */
    public static File chooseFile(final Component parent, String startDirectory, final String[] fileDescription, final boolean openDialog, final int fileSelectionMode) {
        final JFileChooser chooser = new JFileChooser();
        if (openDialog == true) {
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to open"));
        } else {
            chooser.setDialogType(JFileChooser.SAVE_DIALOG);
            chooser.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to save"));
        }

        switch (fileSelectionMode) {
        case 1:
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            break;
        case 2:
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            break;
        case 3:
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            break;
        }
        if (fileDescription != null) {
            for (int i = 0; i < fileDescription.length; i++) {
                StringTokenizer t = new StringTokenizer(fileDescription[i], "|");
                String desc = t.nextToken();
                String ext = t.nextToken();
                chooser.setFileFilter(new ExtensionFileFilter(desc, ext));
            }
        }

        if (startDirectory == null || startDirectory.trim().length() == 0) {
            if (lastDirectory != null) {
                startDirectory = lastDirectory;
            } else {
                startDirectory = System.getProperty("user.dir");
            }
        }
        if (startDirectory != null && startDirectory.trim().length() > 0) {
            chooser.setCurrentDirectory(new File(startDirectory));
        }

        if (chooser.showDialog(parent, null) == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getSelectedFile().getPath();
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Choose multiple files.
     * 
     * @param parent the parent component if the dialog.
     * @param startDirectory default starting direction. Can be null.
     * @param fileDescription filters in the form "description|extension".
     *            Can be null
     * @param fileSelectionMode designates the file selection mode: 1 for files
     *            only, 2 for directories only and 3 for files and directories.
     * 
     * @return selected files.
     * @see javax.swing.JFileChooser
     * @see MultiExtensionFileFilter
     */
    public static File[] chooseMultipleFiles(final Component parent, String startDirectory, final String[] fileDescription, final int fileSelectionMode) {
        final JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to open"));

        switch (fileSelectionMode) {
        case 1:
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            break;
        case 2:
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            break;
        case 3:
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            break;
        }
        if (fileDescription != null) {
            for (int i = 0; i < fileDescription.length; i++) {
                StringTokenizer t = new StringTokenizer(fileDescription[i], "|");
                String desc = t.nextToken();
                String ext = t.nextToken();
                chooser.setFileFilter(new MultiExtensionFileFilter(desc, ext));
            }
        }

        if (startDirectory == null || startDirectory.trim().length() == 0) {
            if (lastDirectory != null) {
                startDirectory = lastDirectory;
            } else {
                startDirectory = System.getProperty("user.dir");
            }
        }
        if (startDirectory != null && startDirectory.trim().length() > 0) {
            chooser.setCurrentDirectory(new File(startDirectory));
        }
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getSelectedFile().getPath();
            return chooser.getSelectedFiles();
        }
        return null;
    }

    /**
     * Converts a color into its hex equivalent.
     * 
     * @param c Color object
     * @return a String which represents hex equivalent of the given color.
     */
    public static String colorToHex(final Color c) {
        return padString(Integer.toHexString(c.getRed()), 2, '0') + padString(Integer.toHexString(c.getGreen()), 2, '0') + padString(Integer.toHexString(c.getBlue()), 2, '0');
    }

    /**
     * Compress an object into byte array.
     * 
     * @param thing object to be serialized.
     * @return byte array corresponding to the given object.
     * 
     * @throws IOException.
     */
    public static byte[] compress(final Object thing) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(gzipOutputStream);
        objectOutputStream.writeObject(thing);
        objectOutputStream.flush();
        gzipOutputStream.finish();
        baos.close();

        return baos.toByteArray();

    }

    /**
     * Returns the latest last-modified time of all files under the given path,
     * scanning sub directories recursively.
     * 
     * @param path file or folder
     * @return latest modification time, 0 if none.
     */
    public static long computeLMDForFolderBasedOnItsContent(final File path, final FilenameFilter filter) {
        return TGlob.computeLMDForFolderBasedOnItsContent(path, filter, Integer.MAX_VALUE);
    }

    /**
     * Returns the latest last-modified time of all files under the given path,
     * scanning sub directories down to the given depth.
     * 
     * @param path file or folder
     * @return latest modification time, 0 if none.
     */
    public static long computeLMDForFolderBasedOnItsContent(final File path, final FilenameFilter filter, final int recurse_level) {
        long max = 0;
        if (recurse_level < 0) {
            return 0;
        }
        if (!path.exists()) {
            return 0;
        }
        if (path.isFile()) {
            return path.lastModified();
        }
        File list[] = null;
        if (filter == null) {
            list = path.listFiles();
        } else {
            list = path.listFiles(filter);
        }
        if (list == null) {
            return max;
        }
        for (int i = 0; i < list.length; i++) {
            long lmd = 0;
            if (list[i].isDirectory() == true) {
                lmd = TGlob.computeLMDForFolderBasedOnItsContent(list[i], filter, recurse_level - 1);
            }
            if (list[i].isFile() == true) {
                lmd = list[i].lastModified();
            }
            if (lmd > max) {
                max = lmd;
            }
        }
        return max;
    }

    /**
     * Copy text to the clip board.
     * 
     * @param text to be copied to the clip board
     * @return true for success and false otherwise.
     */
    public static boolean copyTextToClipboard(final String text) {
        final StringSelection stringSelection = new StringSelection(text);
        final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        if (clipboard != null) {
            clipboard.setContents(stringSelection, new EmptyClipboardOwner());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a hash code for the given string.
     * <p>
     * For better security, use another overridden function to provide a password.
     * 
     * @param magic string
     * 
     * @return hash code string.
     */
    public static String createHashCode(final String magic) {
        final String password = "Done for testing purpose only. Do not use it in production env. ";
        return TGlob.createHashCode(magic, password);
    }

    /**
     * Creates a hash code for the given string.
     * 
     * @param magic string
     * 
     * @return hash code string.
     */
    public static String createHashCode(String magic, final String password) {
        // Ensure magic is minimum password length.
        if (magic.length() < password.length()) {
            magic += password;
        }
        final char[] pwdChar = password.toCharArray();
        final char[] magicChar = magic.toCharArray();

        int hashingFactor = 0;
        final int[] calculated = new int[password.length()];

        for (int i = 0; i < magic.length(); i++) {
            hashingFactor += magic.charAt(i) * i;
            if (hashingFactor > 90000) {
                hashingFactor = hashingFactor % 90000;
            }
        }

        for (int i = 0; i < password.length(); i++) {
            calculated[i] = i;
        }
        for (int i = 0; i < password.length(); i++) {
            calculated[i] = (pwdChar[i] * hashingFactor / (i + 2) + magicChar[i] * (hashingFactor + (i << 1))) / (i + 1) % 16;
        }
        return TGlob.intArrayToString(calculated);
    }

    public static String createMagicValue() {
        final int LEN_RANDOM_STRING = TGlob.getARandomInt(10, 15);
        final String randomStr = TGlob.getARandomString(LEN_RANDOM_STRING);
        final String hashcode = TGlob.createHashCode(randomStr, "Velronia");
        final String orig = LEN_RANDOM_STRING + randomStr + hashcode;
        return orig;
    }

    /**
     * Converts comma separated values stored in a string into an arrayList.
     * 
     * @param str for which CSVs are to be extracted.
     * @return a list representing CSV of the given string.
     */
    public static List csvToList(final String str) {
        final List list = new ArrayList();
        final TokenHolder t = new TokenHolder(str, ",");
        for (int i = 0; i < t.getTokenCount(); i++) {
            list.add(t.getTokenAt(i).trim());
        }
        return list;
    }

    public static Date dateStrToDate(final String dateStr) throws InvalidInputException {
        if (dateStr == null || dateStr.length() != 8) {
            throw new InvalidInputException("DATESTR is not 8 characters long. " + dateStr);
        }
        int year, month, day;
        try { // let's do this in separate steps
            year = Integer.parseInt(dateStr.substring(0, 4));
            month = Integer.parseInt(dateStr.substring(4, 6)) - 1;
            day = Integer.parseInt(dateStr.substring(6, 8));
        } catch (final NumberFormatException e) {
            throw new InvalidInputException(dateStr + " is not a valid date string");
        }
        GregorianCalendar greg = null;
        try {
            greg = new GregorianCalendar(year, month, day);
        } catch (final Exception e) {
            throw new InvalidInputException(dateStr + " is not a valid date string");
        }
        return greg.getTime();
    }

    public static long daysDifference(final Date earlierTime, final Date laterTime) {
        return (laterTime.getTime() - earlierTime.getTime()) / 86400000;
    }

    public static long daysLeftFromToday(final Date futureDate) {
        final Date today = new Date(System.currentTimeMillis());
        final long days = TGlob.daysDifference(today, futureDate);
        return days;
    }

    /**
     * Decompress an object from byte array.
     * 
     * @param bytes binary input.
     * @return the object
     * 
     * @throws IOException.
     */
    public static Object decompress(final byte[] bytes) throws IOException, ClassNotFoundException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        final GZIPInputStream gunzipInputStream = new GZIPInputStream(bais);
        final ObjectInputStream objectInputStream = new ObjectInputStream(gunzipInputStream);
        final Object obj = objectInputStream.readObject();
        bais.close();
        return obj;
    }

    /**
     * Decrypts a password produced by encryptPassword.
     * 
     * @param rotatedPassLong encrypted password
     * @param rotationLeft rotation factor - the same value that was used in the
     *            encryption code.
     * 
     * @return original password.
     */
    public static String decryptPassword(final String rotatedPassLong, final int rotationLeft) {
        // Step 1; Take out the left "rotation" characters
        final String rotatedPass = rotatedPassLong.substring(rotationLeft, rotatedPassLong.length() - rotationLeft);
        final String encrPass = TGlob.encryptString(rotatedPass);
        return encrPass;
    }

    /**
     * Delete the given directory and its contents.
     * 
     * @param path directory to be deleted.
     * 
     * @return <code>true</code> upon success and <code>false</code> otherwise.
     */
    public static boolean deleteDirectory(final File path) {
        if (path.exists()) {
            if (path.isDirectory()) {
                final String[] files = path.list();
                for (int i = 0; i < files.length; i++) {
                    final boolean success = TGlob.deleteDirectory(new File(path, files[i]));
                    if (success == false) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return path.delete();
    }

    /**
     * allowedClasses is an ObjectInputFilter pattern, e.g. "java.util.Vector;java.lang.*;!*"; an
     * object of a class it does not allow fails with an InvalidClassException.
     */
    public static Object deserializeObjectFromBytes(final boolean compressed, final byte[] bytes, final String allowedClasses) throws IOException, ClassNotFoundException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream objectInputStream = null;
        if (compressed) {
            final GZIPInputStream gunzipInputStream = new GZIPInputStream(bais);
            objectInputStream = new ObjectInputStream(gunzipInputStream);
        } else {
            objectInputStream = new ObjectInputStream(bais);
        }
        objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(allowedClasses));
        final Object obj = objectInputStream.readObject();
        bais.close();
        return obj;
    }

    /**
     * Deserialize an object from a file.
     * <p>
     * I/O errors are rethrown without being declared; other failures are logged and
     * null is returned.
     * 
     * @param compressed whether file was compressed or not.
     * @param path file name.
     */
    public static Object deserializeObjectFromFile(final boolean compressed, final String path) throws IOException, ClassNotFoundException {
        try {
            final FileInputStream fis = new FileInputStream(path);
            try {
                ObjectInputStream objectInputStream = null;
                if (compressed) {
                    final GZIPInputStream gunzipInputStream = new GZIPInputStream(fis);
                    objectInputStream = new ObjectInputStream(gunzipInputStream);
                } else {
                    objectInputStream = new ObjectInputStream(fis);
                }
                return objectInputStream.readObject();
            } catch (final IOException ioex) {
                // I/O errors are passed on to the caller.
                throw ioex;
            } catch (final Throwable ex) {
                LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to deserialize " + path + ". " + ex.getMessage());
                return null;
            } finally {
                fis.close();
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Makes a copy of all files of given types (empty for all) from the input
     * directory to the target directory.
     * <p>
     * The target directory will be created if it does not exist. At the end of the
     * process, given target directory will contain all the files from the source
     * directory.
     * 
     * @param inputDir source directory from which to copy files.
     * @param filter, can be null to mean all files
     * @param targetDir target directory to which files will be copied. This directory
     *            is created when missing.
     * @param recursive true if files from childrens should be copied as well.
     * @param permissions posix style permissions that the target files will have
     * 
     * @return number of files copied directly into the target directory; -1 if the
     *         input is not a directory, -2 if the target cannot be created and -3
     *         if the target is not a directory.
     * @throws IOException upon error.
     */
    public static int dirCopy(final File inputDir, final File targetDir, final FileFilter filter, final boolean recursive) throws IOException {
        return dirCopy(inputDir, targetDir, filter, recursive, -1);
    }

    public static int dirCopy(final File inputDir, final File targetDir, final FileFilter filter, final boolean recursive, final int posixPermissions) throws IOException {
        if (inputDir.exists() == false || inputDir.isDirectory() == false) {
            return -1;
        }
        if (targetDir.exists() == false) {
            boolean b = targetDir.mkdirs();
            if (b == false) {
                return -2;
            }
        }
        if (targetDir.isDirectory() == false) {
            return -3;
        }
        File[] list = null;
        if (filter != null) {
            list = inputDir.listFiles(filter);
        } else {
            list = inputDir.listFiles();
        }

        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if ((list[i].isDirectory() == true) && (recursive == true)) {
                TGlob.dirCopy(new File(inputDir.getPath(), list[i].getName()), new File(targetDir.getPath(), list[i].getName()), filter, recursive, posixPermissions);
            } else if (list[i].isFile()) {
                File targetFile = null;
                if (recursive == true) { // Creating a folder structure
                    targetFile = new File(targetDir.getPath(), list[i].getName());
                    if (targetFile.getParentFile().exists() == false) {
                        targetFile.getParentFile().mkdirs();
                    }
                } else { // Copy files into the given target directoy.
                    targetFile = new File(targetDir.getAbsolutePath() + FILE_SEP + list[i].getName());
                }
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                // Now copy the file
                TGlob.fileCopy(list[i], targetFile);

                // now we have a target file. Set the file permissions
                if (posixPermissions != -1) {
                    targetFile.setReadable((posixPermissions & 1) == 1, false);
                    targetFile.setWritable((posixPermissions & 2) == 2, false);
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Encrypt password based on an existing string.
     * 
     * @param encrPass password
     * @param rotationFactor number of random characters added at each end.
     * 
     * @return encrypted password.
     */
    public static String encryptPassword(final String encrPass, final int rotationFactor) {
        StringBuffer rotatedPass;
        char[] magic = new char[62];
        int cnt = 0, rotationRight = rotationFactor;

        // Step 0:
        // Prepare the magic. i.e an array of values that added at the
        // beginning and the end of the encrypted password.

        for (char i = '0'; i <= 'z'; i++) {
            if ((i >= '0' && i <= '9') || (i >= 'A' && i <= 'Z') || (i >= 'a' && i <= 'z')) {
                magic[cnt] = i;
                cnt++;
            }
        }

        // Step 1:
        // Pad the password with random characters on both sides.

        rotatedPass = new StringBuffer(encrPass.length() + (rotationRight << 1));

        for (int i = 0; i < rotationRight; i++) {
            rotatedPass.append(magic[TGlob.getARandomInt(0, 61)]);
        }
        rotatedPass.append(encrPass);
        for (int i = 0; i < rotationRight; i++) {
            rotatedPass.append(magic[TGlob.getARandomInt(0, 61)]);
        }
        final String rotatedPassStr = rotatedPass.toString();
        return TGlob.encryptString(rotatedPassStr);
    }

    /**
     * Encodes a string by swapping characters according to a fixed table.
     * Applying it twice returns the original string.
     * 
     * @param rotatedPassStr String to be encrypted.
     * @return encrypted string.
     * 
     */
    public static String encryptString(final String rotatedPassStr) {
        char[] magic = { '1', 'V' }, orig, temp;
        final char[][] padding = { magic, { '2', 'W' }, { '3', 'X' }, { '4', 'Y' }, { '5', 'Z' }, { '6', 'z' }, { '7', 'y' }, { '8', 'x' }, { '9', 'w' }, { '0', 'v' }, { 'A', 'u' },
                { 'B', 't' }, { 'C', 's' }, { 'D', 'r' }, { 'E', 'q' }, { 'F', 'p' }, { 'G', 'o' }, { 'H', 'n' }, { 'I', 'm' }, { 'J', 'l' }, { 'K', 'k' }, { 'L', 'j' }, { 'M', 'i' },
                { 'N', 'h' }, { 'O', 'g' }, { 'P', 'f' }, { 'Q', 'e' }, { 'R', 'd' }, { 'S', 'c' }, { 'T', 'b' }, { 'U', 'a' } };
        orig = rotatedPassStr.toCharArray();

        for (int i = 0; i < rotatedPassStr.length(); i++) {
            for (int j = 0; j < padding.length; j++) {
                temp = padding[j];
                if (orig[i] == temp[0]) {
                    orig[i] = temp[1];
                    break;
                } else if (orig[i] == temp[1]) {
                    orig[i] = temp[0];
                    break;
                }
            }
        }
        return String.copyValueOf(orig);
    }

    public static String escapeChar(final String msg, final char origChar, final char escapeChar) {
        if (msg == null) {
            return "";
        }
        final StringBuffer buffer = new StringBuffer(msg.length() + 10);
        for (int i = 0; i < msg.length(); i++) {
            if (msg.charAt(i) == origChar) {
                buffer.append(escapeChar).append(msg.charAt(i));
            } else {
                buffer.append(msg.charAt(i));
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the input without the leading part matched by the given pattern.
     */
    public static String extractAfter(final String pattern, final String input) {
        final String extract = PatternUtil.firstMatch(input, pattern);
        if (extract.length() == 0) {
            return input;
        }
        return input.substring(extract.length());
    }

    /**
     * Extract AlphaNumeric Characters
     * 
     * @param str string to be processed
     * 
     * @return string containing alpha numeric chracters only.
     */
    public static String extractAlphaNumericCharacters(final String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        final StringBuffer buffer = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            if (Character.isLetterOrDigit(str.charAt(i)) == true) {
                buffer.append(str.charAt(i));
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the text between the first start character and the following end
     * character. If start and end characters are the same, the text between the
     * first two occurrences is returned. Useful for extracting a string between 2
     * single quotes.
     * 
     * @param input string to be search within.
     * @param forceTrim whether to trim the left and the right sides of the
     *            result string or not.
     * @return string in between.
     */
    public static String extractBetween(final String input, final char startCh, final char endCh, final boolean forceTrim) {
        final char[] data = input.toCharArray();
        StringBuffer buff = new StringBuffer();

        final int START = 0, FIRST = 1;
        int s = START;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == startCh) {
                if (endCh == startCh && s == FIRST) { // we encountered the end character after the start character.
                    break;
                }
                if (s == START) {
                    s = FIRST;
                    buff = new StringBuffer();
                }
            } else if (data[i] == endCh) {
                if (s == FIRST) {
                    break;
                }
            } else {
                buff.append(data[i]);
            }
        }
        if (forceTrim == true) {
            return buff.toString().trim();
        }
        return buff.toString();
    }

    public static String extractClassCAddress(final String str) {
        if (str == null) {
            return null;
        }
        final int index = str.lastIndexOf('.');
        if (index > 0) {
            return str.substring(0, index);
        }
        return str;
    }

    /**
     * Returns the domain name from an email address.
     * <p>
     * Email addresses with multiple at signs (@) are read starting from the left.
     * The domain ends at a blank, a quote or a '&gt;'.
     * 
     * @param email address
     * @return domain of the given email.
     **/
    public static String extractDomainFromEmail(final String email) {
        if (email == null || email.trim().length() == 0) {
            return "";
        }
        final String em;
        int position;
        if ((position = (em = email.toLowerCase()).indexOf('@')) == -1) {
            return "";
        }
        final char[] dta = em.toCharArray();
        final StringBuffer domain = new StringBuffer(50);
        for (int i = position + 1; i < dta.length; i++) {
            switch (dta[i]) {
            case ' ':
            case '"':
            case '\'':
            case '>':
                return domain.toString();
            default:
                domain.append(dta[i]);
                break;
            }
        }
        return domain.toString();
    }

    public static int extractInt(final String in) throws VelroniaException {
        if (in == null) {
            throw new VelroniaException("Input is null");
        }
        final StringBuffer buff = new StringBuffer(20);
        final int MAX_INT_LEN = 10;
        for (int i = 0; i < in.length(); i++) {
            // Only prepend - if it is not yet there
            if (buff.length() == 0 && in.charAt(i) == '-') {
                buff.append('-');
            } else {
                if (Character.isDigit(in.charAt(i)) == false || buff.length() >= MAX_INT_LEN) {
                    break;
                }
                buff.append(in.charAt(i));
            }
        }
        try {
            return Integer.parseInt(buff.toString());
        } catch (final NumberFormatException e) {
            throw new VelroniaException("Input (" + in + ") Does not contain a valid integer. ", e);
        }
    }

    public static int extractInt(final String in, final int alt) {
        try {
            return TGlob.extractInt(in);
        } catch (final VelroniaException e) {
            return alt;
        }
    }

    public static long extractLong(final String in) throws VelroniaException {
        if (in == null) {
            throw new VelroniaException("Input is null");
        }
        final StringBuffer buff = new StringBuffer(20);
        final int MAX_LONG_LEN = 19;
        for (int i = 0; i < in.length(); i++) {
            // Only prepend - if it is not yet there
            if (buff.length() == 0 && in.charAt(i) == '-') {
                buff.append('-');
            } else {
                if (Character.isDigit(in.charAt(i)) == false || buff.length() >= MAX_LONG_LEN) {
                    break;
                }
                buff.append(in.charAt(i));
            }
        }
        try {
            return Long.parseLong(buff.toString());
        } catch (final NumberFormatException e) {
            throw new VelroniaException("Input (" + in + ") Does not contain a valid integer. ", e);
        }
    }

    /**
     * Read a URL and return its contents.
     * <p>
     * Calls another function with a default timeout.
     * 
     * @param urlStr string representation of the input URL.
     * @return content of the URL
     * 
     */
    public static String fetchUrl(final String urlStr) throws VelroniaException {
        final int connTimeout = Integer.parseInt(System.getProperty("velronia.generic.url.conn.timeout", "3000"));
        return TGlob.fetchUrl(urlStr, connTimeout);
    }

    /**
     * Read a URL and return its contents.
     * 
     * @param urlStr string representation of the input URL.
     * @param connectionTimeoutMS timeout value for connecting and reading.
     * 
     * @return content of the URL
     * 
     */
    public static String fetchUrl(final String urlStr, final int connectionTimeoutMS) throws VelroniaException {
        URL url = null;
        String content;
        try {
            url = new URL(urlStr);
            final URLConnection conn = url.openConnection();
            conn.setConnectTimeout(connectionTimeoutMS);
            conn.setReadTimeout(connectionTimeoutMS);
            final String userAgent = System.getProperty("velronia.http.user.agent", "");
            if (userAgent.length() > 0) {
                conn.setRequestProperty("user-agent", userAgent);
            }
            conn.connect();
            final InputStream urlStream = conn.getInputStream();
            // Now read the content!
            final BufferedReader buffCON = new BufferedReader(new InputStreamReader(urlStream));
            final StringBuffer buffer = new StringBuffer(4096);
            String line;
            while ((line = buffCON.readLine()) != null) {
                buffer.append(line).append(TGlob.LINE_SEP);
            }
            buffCON.close();
            urlStream.close();
            content = buffer.toString();
        } catch (final IOException e) {
            throw new VelroniaException(e.getMessage());
        }
        return content;
    }

    /**
     * Read content from URL and return it as bytes.
     * 
     * @param urlStr resource URL.
     * 
     * @return byte[] corresponding to the searched resource.
     * @throws VelroniaException upon error.
     */
    public static byte[] fetchUrlAsBytes(final String urlStr) throws VelroniaException {
        URL url = null;
        InputStream inputStream = null;
        try {
            url = new URL(urlStr);
            final URLConnection conn = url.openConnection();
            final String userAgent = System.getProperty("velronia.http.user.agent", "");
            if (userAgent.length() > 0) {
                conn.setRequestProperty("user-agent", userAgent);
            }
            inputStream = conn.getInputStream();
            // Now read the content!
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int readBytes = 0;
            byte[] readData = new byte[1024];
            while ((readBytes = inputStream.read(readData, 0, 1024)) != -1) {
                out.write(readData, 0, readBytes);
            }
            return out.toByteArray();
        } catch (final IOException e) {
            throw new VelroniaException(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * Writes file content into an output stream.
     * 
     * @param f input file
     * @param out output stream to which the file will be copied.
     * @throws IOException upon error in reading from the file or writng to the
     *             output stream.
     */
    public static void file2OutputStream(final File f, final OutputStream out) throws IOException {
        TGlob.file2OutputStream(f, out, null);
    }

    /**
     * Writes file content into an output stream.
     * 
     * @param f input file
     * @param out output stream to which the file will be copied.
     * @param status implementation of DownloadFileStatus to provide progress status.
     * 
     * @throws IOException upon error in reading from the file or writng to the
     *             output stream.
     */
    public static void file2OutputStream(final File f, final OutputStream out, final DownloadFileStatus status) throws IOException {
        final InputStream fileIn = new BufferedInputStream(new FileInputStream(f));
        try {
            final byte[] bytes = new byte[4096];
            int read;
            long totalBytes = 0;
            while ((read = fileIn.read(bytes)) > 0) {
                out.write(bytes, 0, read);
                totalBytes += read;
                if (status != null) {
                    status.updateDownloadStatus(f.length(), totalBytes);
                }
            }
        } finally {
            fileIn.close();
        }
        out.flush();
    }

    /**
     * Copy the source file to the target file.
     * 
     * @param source file to be copied
     * @param target target file name.
     * 
     * @throws IOException
     *             <ul>
     *             <li>SecurityException - If a security manager exists and its
     *             java.lang.SecurityManager.checkRead(java.lang.String) method denies
     *             read access to the file.
     * 
     *             <li>SecurityException - If a security manager exists and its
     *             java.lang.SecurityManager.checkWrite(java.lang.String) method
     *             denies write access to the file.
     *             </ul>
     */
    public static void fileCopy(final File source, final File target) throws IOException {
        TGlob.fileCopy(source, target, source.length());
    }

    /**
     * Placeholder for copying files larger than 2GB; does nothing.
     * 
     * @param source file to be copied
     * @param target target file name.
     */
    public static void fileCopyGreaterThan2Gb(final File source, final File target) {
    }

    /**
     * Copy the source file to the target file.
     * 
     * @param source file to be copied
     * @param target target file name.
     * @param len bytes to be included in the copy from file offset 0.
     * 
     * @throws IOException
     *             <ul>
     *             <li>SecurityException - If a security manager exists and its
     *             java.lang.SecurityManager.checkRead(java.lang.String) method denies
     *             read access to the file.
     * 
     *             <li>SecurityException - If a security manager exists and its
     *             java.lang.SecurityManager.checkWrite(java.lang.String) method
     *             denies write access to the file.
     *             </ul>
     */
    public static void fileCopy(final File source, final File target, final long len) throws IOException {
        final long byteToBeCopied = (len <= 0) ? source.length() : len;
        TGlob.fileCopy(source, target, 0, byteToBeCopied);
    }

    /**
     * Copy the source file to the target file.
     * 
     * @param source file to be copied
     * @param target target file name.
     * @param beginPos file offset from which to copy.
     * @param byteToBeCopied number of bytes to be copied.
     * 
     * @throws IOException
     *             <ul>
     *             <li>SecurityException - If a security manager exists and its
     *             java.lang.SecurityManager.checkRead(java.lang.String) method denies
     *             read access to the file.
     * 
     *             <li>SecurityException - If a security manager exists and its
     *             java.lang.SecurityManager.checkWrite(java.lang.String) method
     *             denies write access to the file.
     *             </ul>
     */
    public static void fileCopy(final File source, final File target, final long beginPos, final long byteToBeCopied) throws IOException {
        final FileInputStream fisFrom = new FileInputStream(source);
        try {
            final FileOutputStream fosTo = new FileOutputStream(target);
            try {
                final FileChannel cFrom = fisFrom.getChannel();
                final FileChannel cTo = fosTo.getChannel();
                long copied = 0;
                while (copied < byteToBeCopied) {
                    final long n = cFrom.transferTo(beginPos + copied, byteToBeCopied - copied, cTo);
                    if (n <= 0) {
                        break;
                    }
                    copied += n;
                }
                cFrom.close();
                cTo.close();
            } finally {
                fosTo.close();
            }
        } finally {
            fisFrom.close();
        }
    }

    /**
     * Fill a collection with all non-empty and non-commented lines from the
     * given file.
     * 
     * @param set collection to be filled with entries from the file.
     * @param file which will be opened and read.
     * @return <code>true</code> upon successful file open and
     *         <code>false<code> otherwise.
     * 
     */
    public static boolean fillSetWithFileEntries(Collection set, final File file) {
        if (!file.exists()) {
            return false;
        }
        try {
            final FileReader fr = new FileReader(file);
            final LineNumberReader lnr = new LineNumberReader(fr);
            String entry;
            while ((entry = lnr.readLine()) != null) {
                final String trimmed = entry.trim();
                if (trimmed.length() > 0 && trimmed.startsWith("#") == false) {
                    set.add(entry);
                }
            }
            fr.close();
            return true;
        } catch (final FileNotFoundException fex) {
            return false;
        } catch (final IOException ex) {
            return false;
        }
    }

    /**
     * Returns the first token off the string.
     * 
     * @param str string to be tokenized
     * @param del delimiter characters
     * 
     * @return the first token only if it exists.
     */
    public static String firstToken(final String str, final String del) {
        if (str == null || del == null) {
            return "";
        }
        final StringTokenizer st = new StringTokenizer(str, del);
        if (st.hasMoreTokens()) {
            return st.nextToken();
        } else {
            return str;
        }
    }

    /**
     * Escapes &amp;, &lt;, &gt; and double quotes. This function should be used to
     * store values of variables in an attribute. E.g. onuncheck="copy('<html>');"
     * 
     */
    public static String fixHtmlString(final String htmlStr) {
        if (htmlStr == null || htmlStr.length() == 0) {
            return htmlStr;
        }
        // Reaplcement order is imporat.
        return htmlStr.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    /**
     * Format currency - calls with no locale.
     * 
     */
    public static String formatCurrency(final double value) {
        final NumberFormat nf = NumberFormat.getCurrencyInstance();
        return nf.format(value);
    }

    /**
     * Helper routine to format decimal values.
     * 
     */
    public static String formatCurrencyWithoutSymbol(final double value) {
        final DecimalFormat nf = (DecimalFormat)DecimalFormat.getInstance();
        nf.applyPattern("0.00");
        return nf.format(value);
    }

    /**
     * Formats the current time, using a locale based date string.
     */
    public static String formatDate() {
        return TGlob.formatDate(System.currentTimeMillis());
    }

    /**
     * Formats date, using a custom locale based date string. A better way of doing
     * this is to make the DateFormat constructor static and use it repetitively.
     * 
     * @param time time value in milli seconds.
     */
    public static String formatDate(final long time) {
        try {
            final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            return df.format(new Date(time));
        } catch (final Exception exce) {
            exce.printStackTrace();
            return "";
        }
    }

    public static String formatDateOnly(final long time) {
        try {
            final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            return df.format(new Date(time));
        } catch (final Exception exce) {
            exce.printStackTrace();
            return "";
        }
    }

    public static String formatDateYYYYMMDD(final long time) {
        try {
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            return formatter.format(new Date(time));
        } catch (final Exception exce) {
            exce.printStackTrace();
            return "";
        }
    }

    /**
     * Format bytes into bytes, KB, MB and GB.
     * 
     * @param bytes file size in bytes
     */
    public static String formatFileSize(final long bytes) {
        final DecimalFormat df = new DecimalFormat("0.##");
        df.setMaximumFractionDigits(2);
        if (bytes < 1000) {
            return bytes + " bytes";
        } else if (bytes < 1000000) {
            return df.format((bytes / 1024.0)) + " KB";
        } else if (bytes < 1000000000) {
            return df.format((bytes / (1024.0 * 1024.0))) + " MB";
        } else {
            return df.format((bytes / (1024.0 * 1024.0 * 1024.0))) + " GB";
        }
    }

    public static String formatNumber(final long num) {
        final NumberFormat nf = NumberFormat.getInstance();
        return nf.format(num);
    }

    public static String formatNumber(final long num, final int digits) {
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(digits);
        nf.setGroupingUsed(false);
        return nf.format(num);
    }

    public static String formatPercent(final double num) {
        final NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(num / 100);
    }

    /**
     * Formats time into hh:mm:ss.sss, based on the given input.
     * 
     * @param millis time in milliseconds.
     * @return hh:mm:ss.sss
     */
    public static String formatTime(final long millis) {
        final StringBuffer buff = new StringBuffer(32);
        int hours = (int)(millis / TGlob.ONEHOUR);
        int minutes = (int)((millis - (hours * TGlob.ONEHOUR)) / TGlob.ONEMINUTE);
        int seconds = (int)((millis - (hours * TGlob.ONEHOUR) - (minutes * TGlob.ONEMINUTE)) / TGlob.ONESECOND);
        int millisecs = (int)(millis - (hours * TGlob.ONEHOUR) - (minutes * TGlob.ONEMINUTE) - (seconds * TGlob.ONESECOND));
        if (hours > 0) {
            if (hours > 24) {
                final int numDays = (int)hours / 24;
                hours = (int)(hours - (numDays * 24));
                buff.append(numDays).append(" days. ");
            }
            buff.append(TGlob.intToStr(hours, 2)).append(":");
        }
        buff.append(TGlob.intToStr(minutes, 2)).append(":").append(TGlob.intToStr(seconds, 2)).append(".").append(TGlob.intToStr(millisecs, 3));
        return buff.toString();
    }

    /**
     * Formats with with units. The output will be <br>
     * m ms. <br>
     * ss.mmm sec. <br>
     * mm:ss min. <br>
     * hh:mm hrs.
     * 
     * @param millis time in milli seconds to be converted.
     * @return time with units.
     */
    public static String formatTimeWithUnits(final long millis) {
        final StringBuffer buff = new StringBuffer(32);
        int hours = (int)(millis / TGlob.ONEHOUR);
        int minutes = (int)((millis - (hours * TGlob.ONEHOUR)) / TGlob.ONEMINUTE);
        int seconds = (int)((millis - (hours * TGlob.ONEHOUR) - (minutes * TGlob.ONEMINUTE)) / TGlob.ONESECOND);
        int millisecs = (int)(millis - (hours * TGlob.ONEHOUR) - (minutes * TGlob.ONEMINUTE) - (seconds * TGlob.ONESECOND));
        if (hours > 0) {
            buff.append(TGlob.intToStr(hours, 2)).append(":").append(TGlob.intToStr(minutes, 2)).append(" hrs.");
        } else if (minutes > 0) {
            buff.append(TGlob.intToStr(minutes, 2)).append(":").append(TGlob.intToStr(seconds, 2)).append(" min.");
        } else if (seconds > 0) {
            buff.append(TGlob.intToStr(seconds, 2)).append(".").append(TGlob.intToStr(millisecs, 3)).append(" sec.");
        } else {
            buff.append(millis).append(" ms.");
        }
        return buff.toString();
    }

    /**
     * Encodes a string. Does the opposite of ungarber.
     * 
     */
    public static String garber(final String inStr) {
        final StringBuffer out = new StringBuffer();
        for (int i = inStr.length() - 1; i >= 0; i--) {
            if (inStr.charAt(i) == '1') {
                out.append('\u00d0');
                continue;
            } else if (inStr.charAt(i) >= '0' && inStr.charAt(i) <= 'z' && inStr.charAt(i) != '0') {
                out.append((char)(inStr.charAt(i) - 1));
            } else {
                out.append(inStr.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * Return cnly the a-z, A-Z, 0-9 characters of the inputStr so that it can be
     * used in a file name. The rest that are not kosher are represented by - _ - the
     * underscore character.
     * 
     */
    public static String generateFileName(final String inputStr) {
        final StringBuffer buff = new StringBuffer(512);
        final char[] cs = inputStr.toCharArray();
        for (int i = 0; i < inputStr.length(); i++) {
            if ((cs[i] >= '0' && cs[i] <= '9') || (cs[i] >= 'a' && cs[i] <= 'z') || (cs[i] >= 'A' && cs[i] <= 'Z')) {
                buff.append(cs[i]);
            } else {
                buff.append("_");
            }
        }
        return buff.toString();
    }

    /**
     * Creates a file name based on the given folder path.
     * <p>
     * The result has the form <b>name_hashcode_md5suffix</b> when hashes are
     * included and <b>name_hashcodesuffix</b> otherwise, where hashcode is the hash
     * code of the absolute path and md5 the MD5 of the absolute path in hex.
     * 
     * @param folder java.io.File
     * @param includeHash include the MD5 of the path as well.
     * @param suffix The last portion of the file name to be returned.
     * 
     * @return file name derived from the folder path.
     */
    public static String generateUniqueFileNameBasedOnFolderName(File folder, final boolean includeHash, final String suffix) {
        final int HC = folder.getAbsolutePath().hashCode();
        final String MD5 = DigestUtils.bytesToHexString(DigestUtils.md5(folder.getAbsolutePath()));
        String details = null;
        if (includeHash) {
            details = folder.getName() + "_" + HC + "_" + MD5 + suffix;
        } else {
            details = folder.getName() + "_" + HC + suffix;
        }
        return details;
    }

    /**
     * Return the local LAN IP addresses.
     * 
     * @return IPs as array.
     */
    public static String[] getAllLocalIPs() {
        List list = new ArrayList(10);
        final String[] dummy = new String[1];
        try {
            String ip;
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                final NetworkInterface ni = (NetworkInterface)interfaces.nextElement();
                final Enumeration addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    ip = ((InetAddress)addresses.nextElement()).getHostAddress();
                    list.add(ip);
                }
            }
            return (String[])list.toArray(dummy);
        } catch (SocketException sockExcep) {
        }
        return null;
    }

    /**
     * Returns a random integer between min and max (both included).
     * 
     */
    public static int getARandomInt(int min, int max) {
        if (min > max) {
            final int temp = min;
            min = max;
            max = temp;
        }
        final int rnd = (int)(RANDOM.nextDouble() * (max - min + 1));
        return min + rnd;
    }

    /**
     * Generate a random alpha numeric string.
     */
    public static String getARandomString(final int len) {
        if (len <= 0) {
            return "";
        }
        final char[] magic = new char[62];
        final StringBuffer result = new StringBuffer(len);
        // Prepare magic
        int cnt = 0;
        for (char i = '0'; i <= 'z'; i++) {
            if (!((i >= ':' && i <= '@') || (i >= '[' && i <= '`'))) {
                magic[cnt++] = i;
            }
        }
        for (int i = 0; i < len; i++) {
            result.append(magic[TGlob.getARandomInt(0, magic.length - 1)]);
        }
        return result.toString();
    }

    /**
     * Returns the CRC checksum of the given file's contents.
     */
    public static long getCS(final String filename) {
        try {
            byte[] buffer = TGlob.readFileToBytes(filename);
            final CRC32 crc32 = new CRC32();
            crc32.update(buffer);
            return crc32.getValue();
        } catch (IOException ioex) {
        }
        return 0L;
    }

    /**
     * Prepares a string concatenating the values in the list separated by the given
     * delimiter.
     * 
     * @param list list of values concatenated with the separator
     * @param separator delimiter
     * 
     * @return string containing concatenation
     */
    public static String getDelimiterSeparatedValues(final List list, final String separator) {
        if (list == null) {
            return "";
        }
        final int len = list.size();
        final StringBuffer buffer = new StringBuffer(len * 20);
        for (int i = 0; i < len; i++) {
            if (i == len - 1) {
                buffer.append(list.get(i).toString());
            } else {
                buffer.append(list.get(i).toString()).append(separator);
            }
        }
        return buffer.toString();
    }

    /**
     * Return all items in the given folder, sorted.
     * 
     * @param filterType sort type passed on to FileProperties.
     */
    public static List getDirectoryContent(final String path, final FilenameFilter filter, final int filterType, final boolean folderFilesFirst) {
        final List list = new ArrayList();
        File folder = new File(path);
        File list2[] = null;

        if (filter == null) {
            list2 = folder.listFiles();
        } else {
            list2 = folder.listFiles(filter);
        }
        for (int i = 0; i < list2.length; i++) {
            list.add(new FileProperties(list2[i], filterType, folderFilesFirst));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Extracts the text after the first open sign up to the next open or close
     * sign. Returns the input unchanged if it contains no open sign or if either
     * sign is 0.
     * 
     * @param input
     * @param openSign
     * @param closeSign
     * @return enclosed text.
     */
    public static String getEnclosedString(final String input, final char openSign, final char closeSign) {
        if (input == null || input.trim().length() == 0) {
            return "";
        }
        if (openSign == 0 || closeSign == 0) {
            return input;
        }

        boolean foundOpen = false;
        foundOpen = (input.indexOf(openSign) >= 0);

        if (foundOpen == false) {
            return input;
        }

        String output = input;
        final char[] d = output.toCharArray();
        final int NOT_FOUND = 0, FOUND_OPEN = 1, DONE = 2;
        int state = NOT_FOUND;
        final StringBuffer s = new StringBuffer(input.length());
        for (int i = 0; i < d.length; i++) {
            final char ch = d[i];
            if (ch == openSign) {
                if (state == FOUND_OPEN) {
                    state = DONE;
                } else if (state == NOT_FOUND) {
                    state = FOUND_OPEN;
                }
            } else if (state == FOUND_OPEN) {
                if (ch == closeSign) {
                    state = DONE;
                } else {
                    s.append(ch);
                }
            }
        }
        return s.toString();
    }

    public static String getFileContents(final File inputFile) throws IOException {
        final StringBuffer buffer = new StringBuffer(2048);
        final Reader inputFileReader = new InputStreamReader(new FileInputStream(inputFile), Charset.forName("UTF-8"));
        final BufferedReader fileReader = new BufferedReader(inputFileReader);
        String line;
        while ((line = fileReader.readLine()) != null) {
            buffer.append(line).append(TGlob.LINE_SEP);
        }
        inputFileReader.close();
        return buffer.toString();
    }

    public static String getFileContents(final File inputFile, final String chartSet) throws IOException {
        final StringBuffer buffer = new StringBuffer(2048);
        final InputStreamReader fileReader = new InputStreamReader(new FileInputStream(inputFile), chartSet);
        final LineNumberReader lineNumReader = new LineNumberReader(fileReader);
        String line;
        while ((line = lineNumReader.readLine()) != null) {
            buffer.append(line).append(TGlob.LINE_SEP);
        }
        fileReader.close();
        return buffer.toString();
    }

    public static String getFileContents(final String inputFile) throws IOException {
        return TGlob.getFileContents(new File(inputFile));
    }

    /**
     * Returns first (actual){@link File} under the given path.
     * <p>
     * Given a folder path it traverses all sub-folders looking for the first file.
     * 
     * @param path path containing folders and files.
     * @return first file.
     */
    public static File getFirstFile(final File path) {
        if (path.isFile()) {
            return path;
        }
        if (!(path.exists() && path.isDirectory())) {
            return null;
        }
        final File[] list = path.listFiles();
        for (int i = 0; i < list.length; i++) {
            if (list[i].isFile()) {
                return list[i];
            }
            if (list[i].isDirectory()) {
                final File n = TGlob.getFirstFile(list[i]);
                if (n != null) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Returns size of the folder - only the files in the given folder and its
     * children.
     * 
     * @param targetFolder
     * @return total size in bytes.
     */
    public static long getFolderSize(final File targetFolder) {
        if (!targetFolder.exists()) {
            return 0;
        }
        if (targetFolder.isDirectory()) {
            final File[] list = targetFolder.listFiles();
            long tot = 0;
            if (list == null) {
                return 0;
            }
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory()) {
                    tot += TGlob.getFolderSize(list[i]);
                } else { // size of the file.
                    tot += list[i].length();
                }
            }
            return tot;
        } else { // size of file.
            return targetFolder.length();
        }
    }

    /**
     * Returns a {@link java.util.Collection} containing the full path of all files
     * and folders under the given folder.
     * <p>
     * This method is useful only for relatively small folders. For a larger set of
     * folders the stream based getFolderTree should be used.
     * 
     * @param folder
     * @param coll, can be null - in which an ArrayList will be returned.
     * @return a {@link java.util.Collection} containing the full path of all files
     *         under the given folder.
     * 
     * @see TGlob#getFolderTree(File, FilenameFilter, DataOutputStream, boolean)
     */
    public static Collection getFolderTree(final File folder, Collection coll) {
        if (coll == null) {
            coll = new ArrayList(1000);
        }
        if (folder.isFile()) {
            coll.add(folder.getPath());
        } else {
            coll.add(folder.getPath());
            final File[] list = folder.listFiles();
            if (list == null) { // physical location no longer exists.
                return coll;
            }
            for (int i = 0; i < list.length; i++) {
                TGlob.getFolderTree(list[i], coll);
            }
        }
        return coll;
    }

    /**
     * Writes the paths under the given folder to an output stream.
     * <p>
     * The whole tree is not kept in memory.
     * 
     * @param folder
     * @param filter can be null for all files.
     * @param dos stream the paths are written to.
     * @param includeDirectories whether directory paths are written an extra time.
     * @return number of entries written.
     * 
     * @throws IOException if something goes wrong
     * 
     * @see TGlob#getFolderTree(File, java.util.Collection)
     */
    public static int getFolderTree(final File folder, final FilenameFilter filter, final DataOutputStream dos, final boolean includeDirectories) throws IOException {
        int count = 0;
        if (folder.isDirectory()) {
            if (includeDirectories == true) {
                dos.writeUTF(folder.getPath());
                count++;
            }
            File[] list = null;

            if (filter == null) {
                list = folder.listFiles();
            } else {
                list = folder.listFiles(filter);
            }
            if (list == null) { // physical location no longer exists.
                return count;
            }
            dos.writeUTF(folder.getPath());
            count++;
            for (int i = 0; i < list.length; i++) {
                count += TGlob.getFolderTree(list[i], filter, dos, includeDirectories);
            }
        } else {
            dos.writeUTF(folder.getPath());
            count++;
        }
        return count;
    }

    /**
     * Return the hostname corresponding to the given IP address.
     * 
     * @param ip ip address to be looked up
     */
    public static String getHostName(final String ip) {
        String rev;
        if (ip == null) {
            return "";
        }
        try {
            final InetAddress a = InetAddress.getByName(ip.trim());
            rev = a.getCanonicalHostName();
        } catch (final UnknownHostException exce) {
            return "";
        }
        return rev;
    }

    /**
     * Gets a string from user.
     * 
     */
    public static String getInput(final Component p, final String msg) {
        return JOptionPane.showInputDialog(p, msg, "Question", JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Gets a string from user.
     * 
     */
    public static String getInput(final Component p, final String msg, final String title) {
        return JOptionPane.showInputDialog(p, msg, title);
    }

    /**
     * Return a string representation of the total memory allocated.
     */
    public static String getMemoryAllocated() {
        return Runtime.getRuntime().totalMemory() / 1024000 + " MB";
    }

    /**
     * Return a string representation of free memory.
     */
    public static String getMemoryFree() {
        return Runtime.getRuntime().freeMemory() / 1024000 + " MB";
    }

    /**
     * Returns a string representation of maximum memory available. This happens to
     * be the Xmx switch.
     */
    public static String getMemoryMax() {
        return Runtime.getRuntime().maxMemory() / 1024000 + " MB";
    }

    /**
     * Returns a double value representing the percentage of memory used.
     * 
     * @return double value.
     */
    public static double getMemoryPercentUsed() {
        final long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        final long max = Runtime.getRuntime().maxMemory();
        final double p = 100 - ((max - used) * 100 / max);
        return p;
    }

    /**
     * Return a string representation if memory used.
     */
    public static String getMemoryUsed() {
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024000 + " MB";
    }

    /**
     * Adds or subtracts a fixed offset to the given checksum.
     * 
     * @param cs
     * @param addChars
     * @return modified checksum.
     */
    public static long getModifiedCS(final long cs, final boolean addChars) {
        return addChars ? cs + 11078652 : cs - 11078652;
    }

    /**
     * Gets a password from the user.
     */
    public static String getPassword(final Component frame, final String message, final String title) {
        final JLabel label = new JLabel(message);
        final JPasswordField pass = new JPasswordField();

        final JOptionPane pane = new JOptionPane(new Object[] { label, pass }, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        final JDialog dialog = pane.createDialog(frame, title);
        // Set the component for default focus.
        final PasswordFieldFocusListener pffl = new PasswordFieldFocusListener(pass);
        dialog.addComponentListener(pffl);
        dialog.setVisible(true);
        final Object obj = pane.getValue();
        final int value = (obj instanceof Integer) ? ((Integer)obj).intValue() : JOptionPane.CLOSED_OPTION;
        dialog.dispose();
        if (value == JOptionPane.OK_OPTION) {
            final char[] data = pass.getPassword();
            return new String(data);
        }
        return null;
    }

    /**
     * Returns the next prime number.
     */
    public static int getPrimeNumber(final int fromWhere) {
        for (int i = fromWhere; i < Integer.MAX_VALUE; i++) {
            if (TGlob.isPrime(i)) {
                return i;
            }
        }
        return 3;
    }

    /**
     * Returns a random number between the given range.
     * 
     * @param min_value start value.
     * @param max_value end value.
     * 
     * @return a random number between start and end values.
     */
    public static int getRandomNumber(final int min_value, final int max_value) {
        final double d = RANDOM.nextDouble();
        final int range = max_value - min_value;
        final int number = min_value + (int)(d * range);
        return number;
    }

    /**
     * Get a stack trace from an exception and return it in the string format.
     * 
     * @param e
     */
    public static String getStackTrace(final Throwable e) {
        final StringWriter stackWriter = new StringWriter();
        final PrintWriter stackPrinter = new PrintWriter(stackWriter);
        e.printStackTrace(stackPrinter);
        final String stack = stackWriter.toString();
        stackPrinter.close();
        return stack;
    }

    /**
     * Guesses name from the email address.
     * <p>
     * Digits and some punctuation are dropped, separators become blanks and the
     * result is put in proper case.
     * 
     * @param email address
     * @return a proper case version of the name.
     */
    public static String guessNameFromEmail(final String email) {
        if (email == null || email.trim().length() == 0) {
            return "";
        }
        final int sep = email.indexOf('@');
        if (sep == -1) {
            return email;
        }
        final char[] d = email.substring(0, sep).toCharArray();
        final StringBuffer out = new StringBuffer(email.substring(0, sep).length());
        for (int i = 0; i < email.substring(0, sep).length(); i++) {
            final char ch = d[i];
            switch (ch) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                break;
            case ':':
            case ';':
            case '-':
            case '.':
            case ',':
            case '_':
                out.append(' ');
                break;
            case '!':
            case '^':
            case '%':
            case '~':
            case '<':
            case '>':
            case '"':
            case '\'':
                // Skip these characters.
                break;
            default:
                out.append(d[i]);
                break;
            }
        }
        return TGlob.toProperCase(out.toString());
    }

    /**
     * Converts hex character into byte array.
     * 
     * @param hex string to be converted.
     * 
     * @return byte array corresponding to the given input
     */
    public static byte[] hexStringToBytes(final String hex) {
        byte[] digest = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            final String byteString = hex.substring(i, i + 2);
            final int byteValue = Integer.parseInt(byteString, 16);
            digest[i / 2] = (byte)byteValue;
        }
        return digest;
    }

    /**
     * Sets the cursor to hour glass.
     * 
     * @param applyThis if true apply hour glass otherwise remove hour glass.
     */
    public static void hourGlass(final Component target, final boolean applyThis) {
        if (applyThis == true) {
            target.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else {
            target.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Call the function in a separate thread.
     * 
     * @param target whose proeprty is to be set
     * @param applyThis whether to apply or remove the hour glass.
     */
    public static void hourGlassMT(final Component target, final boolean applyThis) {
        final HourGlassRunnable hgr = new HourGlassRunnable(target, applyThis);
        new Thread(hgr).start();
    }

    /**
     * Convert HTML into text.
     * <p>
     * Content before the body tag and script blocks are dropped, tags are removed,
     * a few entities are decoded and runs of blank lines are reduced.
     * 
     * @param html
     * @return plain text.
     */
    public static String htmlToText(String html) {
        final int bPos = PatternUtil.indexOfMatch(html, "<body[ >]");
        if (bPos > 0) {
            html = html.substring(bPos);
        }
        final StringBuffer out = new StringBuffer(html.length());
        html = html.replaceAll("<script[\\s\\S]*?</script>", "");
        html = html.replaceAll("<p [\\S]*>", "\r\n\r\n");
        html = html.replaceAll("<tr [\\S]*>", "\r\n");
        html = html.replaceAll("<td [\\S]*>", "\t");
        html = html.replaceAll("<li [\\S]*>", "\r\n");
        html = html.replaceAll("<li>", "\r\n");

        final char[] d = html.toCharArray();
        final int TAG = 0, OUTSIDE = 1, NOT_YET = -1;
        int s = NOT_YET;
        for (int i = 0; i < d.length; i++) {
            switch (d[i]) {
            case '<':
                s = TAG;
                break;
            case '>':
                s = OUTSIDE;
                break;
            default:
                if (s == OUTSIDE || s == NOT_YET) {
                    out.append(d[i]);
                }
            }
        }
        // Now fix the HTML entities
        final String js =
                out.toString().replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
        html = js;
        final LineNumberReader reader = new LineNumberReader(new StringReader(js));
        out.setLength(0);
        String block;
        int blank = 0;
        try {
            while ((block = reader.readLine()) != null) {
                if (block.trim().length() > 0) {
                    blank = 0;
                    out.append(block).append("\r\n");
                } else {
                    if (blank <= 2) {
                        out.append("\r\n");
                    }
                    blank++;
                }
            }
            html = out.toString();
        } catch (IOException io) {
            // if something goes wrong, keep the text without blank line handling.
        }
        html = html.replaceAll("[\\n]{2,}", "\r\n");
        return html;
    }

    /**
     * Convert HTML into text using a Swing HTML document.
     * 
     * @param html
     * @return plain text.
     */
    public static String htmlToTextOld(final String html) throws VelroniaException {
        final JEditorPane pane = new JEditorPane();
        pane.setEditorKit(new HTMLEditorKit());
        pane.setText(html);

        try {
            System.out.println("Length = " + pane.getDocument().getLength());
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException ble) {
            throw new VelroniaException("Unable to convert HTML to plain text", ble);
        }

    }

    /**
     * Include an HTML file by reading it line by line and writing it out to the
     * PrintWriter, replacing tokens when given. At most about 10000 lines are
     * copied. The file that is to be included must be a plain HTML content, i.e.
     * not starting with &lt;start&gt; &lt;head&gt; tags.
     * 
     */
    public static void includeFile(final PrintWriter out, final String pathToInclude, final Hashtable tokens) {
        int lines = 0;
        try {
            final FileReader fr = new FileReader(pathToInclude);
            final BufferedReader br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                if (tokens == null) {
                    out.println(line);
                } else {
                    out.println(TGlob.replaceToken(line, tokens));
                }
                lines++;
                if (lines > 10000) {
                    break;
                }
            }
            fr.close();
        } catch (final FileNotFoundException ex) {
            out.println(ex.toString());
            LoggingFW.log(40000, "com.velronia.util.TGlob", "File not found", ex);
        } catch (final IOException ex) {
            LoggingFW.log(40000, "com.velronia.util.TGlob", "IO Exception occurred", ex);
            out.println(ex.toString());
        }
    }

    /**
     * Include an HTML file and return its content as a string.
     * 
     */
    public static String includeFile(final String pathToInclude, final Hashtable tokens) {
        final StringWriter writer = new StringWriter(1024);
        final PrintWriter pw = new PrintWriter(writer, true);
        TGlob.includeFile(pw, pathToInclude, tokens);
        return writer.toString();

    }

    /**
     * Read from the input stream.
     * 
     * @param in input stream
     * @param bytesBuff byte array in which read data should be copied.
     * 
     * @return number of bytes read from the input stream.
     */
    public static int inputStreamToBytes(final InputStream in, final byte[] bytesBuff) {
        if ((bytesBuff == null) || bytesBuff.length == 0) {
            return -1;
        }
        final BufferedInputStream bin = new BufferedInputStream(in);
        try {
            final int lenRead = bin.read(bytesBuff, 0, bytesBuff.length);
            return lenRead;
        } catch (final IOException e) {
            LoggingFW.log(20000, "com.velronia.util.TGlob", "Unable to read from input stream. " + e.getMessage());
        }
        return -1;
    }

    /**
     * Write the given input stream to the target file. An attempt is made to read
     * the entire file otherwise the process is aborted.
     * 
     * @param target file to be written the input stream to.
     * @param in input stream that will block until the entire file is read.
     * @return whether the entire file could be read or not.
     */
    public static boolean inputStreamToFile(final File target, final InputStream in) {
        BufferedOutputStream fileStream = null;
        try {
            fileStream = new BufferedOutputStream(new FileOutputStream(target));
            final byte[] buffr = new byte[1024]; // 1K buffer
            int rb = 0;
            while ((rb = in.read(buffr, 0, 1024)) != -1) {
                fileStream.write(buffr, 0, rb);
            }
            return true;
        } catch (final Exception e) {
            LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to read entire file from input stream. " + e.getMessage());
        } finally {
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    /**
     * Write the given input stream to the target file. In this variant only
     * (maxBytes) are written to the target file.
     * 
     * @param target file to be written the input stream to.
     * @param in input stream that will block until the entire file is read.
     * @return whether the entire file could be read or not.
     */
    public static boolean inputStreamToFile(final File target, final long maxBytes, final InputStream in) {
        BufferedOutputStream fileStream = null;
        try {
            int rb = 0;
            long totalBuffer = 0;
            fileStream = new BufferedOutputStream(new FileOutputStream(target));
            final byte[] buffr = new byte[1024]; // 1K buffer
            int bytesToReadInTheNextRound = 1024;
            while ((rb = in.read(buffr, 0, bytesToReadInTheNextRound)) != -1) {
                totalBuffer += rb;
                fileStream.write(buffr, 0, rb);
                // Stop at the limit; shrink the next read so the limit is not exceeded.
                if (totalBuffer >= maxBytes) {
                    return true;
                }
                if (totalBuffer + bytesToReadInTheNextRound > maxBytes) {
                    bytesToReadInTheNextRound = (int)(maxBytes - totalBuffer);
                }
            }
            return true;
        } catch (final Exception e) {
            LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to read entire file from input stream. " + e.getMessage());
        } finally {
            try {
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    /**
     * Read the input stream to the end.
     * 
     * @param in input stream to be read
     * @return string containing the read values.
     */
    public static String inputStreamToStr(final InputStream in) {
        return TGlob.inputStreamToStr(in, -1);
    }

    /**
     * Read the input stream to the end.
     * 
     * @param in input stream to be read
     * @return string containing the read values; reading stops once the content
     *         exceeds maxContentSize (if positive).
     */
    public static String inputStreamToStr(final InputStream in, long maxContentSize) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        final StringBuffer buffer = new StringBuffer();
        boolean firstTime = true;
        while (true) {
            try {
                if ((line = reader.readLine()) == null) {
                    break;
                }
            } catch (final IOException e) {
                LoggingFW.log(10000, "com.velronia.util.TGlob", "Unable to convert input stream to String. " + e.getMessage());
                break;
            }
            if (firstTime) {
                buffer.append(line);
                firstTime = false;
            } else {
                buffer.append(TGlob.LINE_SEP).append(line);
            }
            if (maxContentSize > 0 && buffer.length() > maxContentSize) {
                break;
            }
        }
        return buffer.toString();
    }

    /**
     * Converts int array to a string of concatenated hex values.
     * 
     * @param data array containing numbers.
     * 
     * @return String corresponding to the given input array.
     */
    public static String intArrayToString(final int[] data) {
        final StringBuffer buffer = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            buffer.append(Integer.toHexString(data[i]));
        }
        return buffer.toString();
    }

    /**
     * Returns a string representation of the integer argument as an unsigned
     * integer in base 2.
     * <p>
     * If the argument is negative, the unsigned integer value is the sum of the
     * argument plus 2^32.
     */
    public static String intToBinaryString(final int i) {
        return Integer.toBinaryString(i);
    }

    /**
     * Convert integer into string and pad the required number of 0 zeros to the left
     * of it.
     * <p>
     * Negative numbers are padded with 0's.
     * 
     * @param inputInt numerical value to be converted into string.
     * @param digits number of digits to be included in the string output.
     * @return string value of the given integer padded with 0s.
     */
    public static String intToStr(final int inputInt, final int digits) {
        final String str = Integer.toString(inputInt);
        if (str.length() >= digits) {
            return str;
        }
        final char[] out = new char[digits];
        int numRun = str.length();
        for (int i = digits - 1; i >= 0; i--) {
            if (numRun > 0) {
                out[i] = str.charAt(numRun - 1);
                numRun--;
            } else {
                out[i] = '0';
            }
        }
        return new String(out);
    }

    /**
     * Convert integer into string and pad the required number of 0 zeros to the left
     * of it.
     * 
     */
    public static String intToStr(final long inputInt, final int digits) {
        return TGlob.intToStr((int)inputInt, digits);
    }

    /**
     * Determine whether this program is being run in a development environment or
     * production.
     * 
     * @return true if this program is being run in a development environment and
     *         false if otherwise.
     */
    public static boolean isDev() {
        String str = null;
        if ((str = System.getProperty("IsDev")) == null) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given file name is good. File names like "nice..html" are
     * considered good while "../polite.html" will be caught as bad.
     * 
     * @param fn file name.
     * @return true if file name ia good and false otherwise.
     */
    public static boolean isFileNameKosher(final String fn) {
        if (fn == null) {
            return true;
        }
        int i;
        if ((i = fn.indexOf("..")) == -1) {
            return true;
        }
        final char[] data = fn.toCharArray();
        final int len = data.length;
        // File is .., starts with ../, ends with /.. or contains /../ not kosher
        while (i != -1) {
            final boolean sepBefore = i == 0 || data[i - 1] == '/' || data[i - 1] == '\\';
            final boolean sepAfter = i + 2 == len || data[i + 2] == '/' || data[i + 2] == '\\';
            if (sepBefore && sepAfter) {
                return false;
            }
            i = fn.indexOf("..", i + 1);
        }
        return true;
    }

    /**
     * Returns whether the given IP address is private, i.e. LAN address, or not.
     * <p>
     * Only addresses starting with 192.168., 127.0.0., 0:0:0:0:0:0:0: or 10.0. are
     * treated as private.
     * 
     * @param ip IP address to be evaluated.
     * @return whether the given Ip address is private, i.e. LAN only, or public,
     *         i.e. Internet.
     */
    public static boolean isIntranetIP(final String ip) {
        if (ip == null) {
            return false;
        }
        if (ip.startsWith("192.168.") == true
                || ip.startsWith("127.0.0.") == true // Local machine
                || ip.startsWith("0:0:0:0:0:0:0:") == true // Local machine
                || ip.startsWith("10.0.") == true
            ) {
            return true;
        }
        return false;
    }

    /**
     * Whether given two strings matches a certain percentage, based on their
     * Levenshtein distance. Strings longer than 3000 characters never match.
     * 
     */
    public static boolean isPercentMatch(final String A, final String B, final int percent) {
        if (A == null && B == null) {
            return true;
        }
        if (A == null || B == null) {
            return false;
        }
        final int MAX_ALLOWED_STR_LEN = 3000;

        final int maxStrLen = (A.length() > B.length()) ? A.length() : B.length();
        if (maxStrLen > MAX_ALLOWED_STR_LEN) {
            return false;
        }
        final int distance = TGlob.stringDistance(A, B);
        if (distance > A.length() || distance > B.length()) {
            return false;
        }
        int cnum = (100 - (int)(distance * 100.0 / maxStrLen));
        if (cnum > percent) {
            return true;
        }
        return false;
    }

    /**
     * Tests whether the given input is prime or not.
     * <p>
     * Numbers below 4 are reported as prime.
     */
    public static boolean isPrime(final int val) {
        if (val < 4) {
            return true;
        }
        for (int i = 2; i < val; i++) {
            if (val % i == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether given file is a root file, i.e. c:\ or not.
     * 
     * @param rootFile file to be tested to be a root file.
     * 
     * @return true if given file name string is a root file.
     */
    public static boolean isRootFile(final File rootFile) {
        if (rootFile == null) {
            return false;
        }
        File[] roots = null;
        if ((roots = File.listRoots()) == null) {
            return false;
        }
        for (int i = 0; i < roots.length; i++) {
            if (rootFile.equals(roots[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the inpiut string is alpha numreic.
     * 
     * @param str string tyo be cheked for validity.
     * 
     * @return true for valid string, false otherwise.
     */
    public static boolean isStringAlphaNumeric(final String str) {
        if (str == null) {
            return false;
        }
        return str.matches("[\\w]*");
    }

    /**
     * Returns true for valid integers ranging between -2147483648 to 2147483647.
     * 
     * @param num input string
     * @return true if string represents an integer else returns false.
     */
    public static boolean isValidInteger(final String num) {
        if (num == null) {
            return false;
        }
        try {
            if (num.length() > 10) {
                return false;
            }
            final char[] data = num.toCharArray();
            for (int i = 0; i < data.length; i++) {
                if ((i == 0 && data[i] == '-') == false && (Character.isDigit(data[i])) == false) {
                    return false;
                }
            }
            Integer.parseInt(num);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static boolean isValidIP(final String ip) {
        if (ip == null || ip.trim().length() == 0) {
            return false;
        }
        return ip.matches("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
    }

    public static boolean isValidIPUntil(final String str, final char separator) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int i = str.indexOf(separator);
        if (i >= 0) {
            return TGlob.isValidIP(str.substring(0, i));
        } else {
            return TGlob.isValidIP(str);
        }
    }

    /**
     * Returns true for valid long values.
     */
    public static boolean isValidLong(final String num) {
        if (num == null) {
            return false;
        }
        try {
            // max value is 9223372036854775807
            if (num.length() > 19) {
                return false;
            }
            final char[] data = num.toCharArray();
            for (int i = 0; i < data.length; i++) {
                if ((i == 0 && data[i] == '-') == false && (Character.isDigit(data[i])) == false) {
                    return false;
                }
            }
            Long.parseLong(num);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Displays a string representation of the indicated list assuming it contains
     * string values.
     */
    public static String listToCSV(final List list) {
        return listToCSV(list, ", ");
    }

    /**
     * Displays a string representation of the indicated list assuming it contains
     * string values.
     */
    public static String listToCSV(final List list, final String separator) {
        if (list == null) {
            return "";
        }
        final StringBuffer buff = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                buff.append(list.get(i).toString());
            } else {
                buff.append(separator).append(list.get(i).toString());
            }
        }
        return buff.toString();
    }

    /**
     * Loads properties from a file. If the file cannot be found then it returns an
     * empty set of properties.
     * 
     * @param file property file to be loaded.
     * 
     * @return properties from the file. In case where the file is not present it
     *         will return an empty set of properties.
     */
    public static Properties loadPropertiesFromFile(final File file) {
        try {
            final InputStream in = new FileInputStream(file);
            final Properties p = new Properties();
            p.load(in);
            in.close();
            return p;
        } catch (final IOException io) {
            LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to load " + file.getAbsolutePath() + ". Using blank properties");
            return new Properties();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Manual tests.
    // ----------------------------------------------------------------------------------------
    public static void main(final String args[]) {
        long now = System.currentTimeMillis() - TGlob.calculateMidnightTime();
        System.out.println(now);
        if (true) {
            return;
        }

        now = TGlob.computeLMDForFolderBasedOnItsContent(new File("C:\\temp"), null, 2);
        System.out.println("Max last modified date: " + TGlob.formatDate(now));
        if (true) {
            return;
        }

        final String str = "This is good   okay. \r\noh dear. This works with\ttabs as well.";
        String[] data = TGlob.wordsToArray(str);
        // Print tthe array elements
        for (String element : data) {
            System.out.println(element);
        }
        System.out.println(TGlob.stringReverse("XXXXXX-XXXXXX-XXXXXX-000000-XXXXXX-XX0000"));

        String ip = "1.1.1.1";
        if (TGlob.isValidIP(ip) == false) {
            System.out.println("ERROR: " + ip);
        }
        ip = "12";
        if (TGlob.isValidIP(ip) == true) {
            System.out.println("ERROR: " + ip);
        }

        ip = "255.255.255.255";
        if (TGlob.isValidIP(ip) == false) {
            System.out.println("ERROR: " + ip);
        }
        ip = "257.257.257.257";
        if (TGlob.isValidIP(ip) == true) {
            System.out.println("ERROR: " + ip);
        }
        System.out.println("Done");
        if (true) {
            return;
        }
        final String password = TGlob.decryptPassword("y0UQbYPKrsFYdgymM4SEQyWTP2u80Oj0dX0OQHdfp9", 16);
        System.out.println(password);
        if (true) {
            return;
        }

        String aa = "<html><>Hello<br>World</html>";
        String cleanHTML = TGlob.stripEveryXMLTag(aa, true);
        System.out.println(cleanHTML + " - OL: " + aa.length() + ", ML: " + cleanHTML.length());
        aa = "<html>Hello<br><li class='someclass'>World</html>";
        cleanHTML = TGlob.stripEveryXMLTag(aa, true);
        System.out.println(cleanHTML + " - OL: " + aa.length() + ", ML: " + cleanHTML.length());

        aa = "<html>Hello<br><li class='someclass'>World</html>";
        cleanHTML = TGlob.stripEveryXMLTag(aa, false);
        System.out.println(cleanHTML + " - OL: " + aa.length() + ", ML: " + cleanHTML.length());

        aa = "AliceSample";
        cleanHTML = TGlob.stripEveryXMLTag(aa, false);
        System.out.println(cleanHTML + " - OL: " + aa.length() + ", ML: " + cleanHTML.length());
        if (true) {
            return;
        }

        System.out.println(generateUniqueFileNameBasedOnFolderName(new File("F:\\Websites\\SiteManager\\portal.example\\Data\\Files\\StudentFiles\\STU0100052\\Academic"), true, ".cache"));
        System.out.println(generateUniqueFileNameBasedOnFolderName(new File("F:\\Websites\\SiteManager\\portal.example\\Data\\Files\\StudentFiles\\STU010004Q\\Academic"), true, ".cache"));
        try {
            String ecrypted = "nMQAVWs2e#A7Hw@P^%d*IYrCsk9^EVr@mh@1L8TCy6wZT6Ej&amp;LU$BYnzaHdy!qygJAArv82dZQddsG9B";
            System.out.println(decryptPassword(ecrypted, 8));
            System.out.println(isIntranetIP("192.168.1.2") + " true");
            System.out.println(isIntranetIP("203.0.113.2") + " false");
            System.out.println(isIntranetIP("") + " false");
            System.out.println(isIntranetIP("10.0.0.5") + " true");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (true) {
            return;
        }

        String a = "http://ssl.hosting.example/0214842718478145318021343bddf3e21edc66c";
        String b = "http://ssl.hosting.example/43bddf3e21edc66c10214842718478145";
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "alice";
        b = "abcdefghijklmnopqrstuvwxyz";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "alice";
        b = "abcdefghijklmnopqrstuvwxyz";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
        b = "http://ssl.hosting.example/021484271847814531801543bddf3e21edc66c";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
        b = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
        b = "http://ssl.hosting.example/0214842718478145318021343bddf3e21edc66c";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
        b = "http://ssl.hosting.example/s0214842718478145318021343bddf3e21edc66c";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
        b = "http://ssl.hosting.example/s0214842718478145318021343bddf3e21edc66cg";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "http://ssl.hosting.example/021484271847814531801143bddf3e21edc66c";
        b = "http://ssl.hosting.example/s0214842718478145318021343bddf3e21edc66cgy69rguufrd";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");

        a = "alice";
        b = "ecila";
        System.out.println("---------------");
        System.out.println("Distance: " + TGlob.stringDistance(a, b));
        System.out.println(TGlob.isPercentMatch(a, b, 85) ? "Matches" : "Do not match");
        if (true) {
            return;
        }
        final String str2 = TGlob.getARandomString(10);
        System.out.println(str2);
        if (true) {
            return;
        }
        try {
            final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File("c:\\temp\\fileList.txt"))));
            final int reps = TGlob.getFolderTree(new File("c:\\tutorial\\bcb"), null, dos, true);
            System.out.println("Total entries: " + reps);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String txt = "397||^^||$$NULL_VALUE$$||^^||Welcome to site2 - HOME||^^||||^^||||^^||-1||^^||home||^^||site2||^^||2009-05-07 16:18:59.406||^^||2009-05-07 16:18:59.406||^^||0||^^||$$NULL_VALUE$$||^^||";
        TokenHolder tk = new TokenHolder(txt, "||^^||", true);
        for (int i = 0; i < tk.getTokenCount(); i++) {
            System.out.println("Token " + i + " = " + tk.getTokenAt(i) + " [Length: " + tk.getTokenAt(i).length() + "]");
        }
        if (txt.length() > 0) {
            return;
        }
        final String inStr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ<>?\":}{|+_)(*&^%$#@!~)1234567890-=\\][';/.,`";
        final String outStr = inStr;
        if (TGlob.unGarber(TGlob.garber(inStr)).equals(outStr)) {
            System.out.println("Passed");
        } else {
            System.out.println("Failed");
            System.out.println(inStr);
            System.out.println(TGlob.unGarber(TGlob.garber(inStr)));
            System.out.println(TGlob.garber(inStr));
        }
        if (4 > 0) {
            return;
        }
        System.out.println(TGlob.createMagicValue());
        for (int i = 0; i < 10; i++) {
            String in = TGlob.createMagicValue();
            if (TGlob.verifyMagicString(in) == false) {
                System.out.println("Oops - input: " + in);
            }
        }
        System.out.println("Done");
        String x = "Alice's Company";
        System.out.println(TGlob.escapeChar(x, '\'', '\''));
        System.out.println(TGlob.escapeChar(x, '\'', '\\'));
        System.out.println(TGlob.escapeChar("Alices Company", '\'', '\\'));
        System.out.println("Percentage is: " + TGlob.formatPercent(34.564242));

        TGlob.setHttpProxy("localhost", 8088, -1, null, null, null);
        try {
            String pageUrl = "http://webapp.example/WebApp/GetHeaders.jsp";
            String str3 = TGlob.fetchUrl(pageUrl);
            System.out.println(str3);
            System.out.println("------------------------------------------------------------------");
            TGlob.setHttpProxy(null, -1, -1, null, null, null);
            TGlob.prompt("Press Enter", "");
            String str5 = TGlob.fetchUrl(pageUrl);
            System.out.println(str5);
            if (str3.equals(str5)) {
                System.out.println("The two values are same");
            }
        } catch (VelroniaException ex) {
            ex.printStackTrace();
        }

        System.out.println(TGlob.isValidInteger("2343433a") + " == false");
        System.out.println(TGlob.isValidInteger("2343433") + " == true");
        System.out.println(TGlob.isValidInteger("234343.2") + " == false");

        long fs = TGlob.getFolderSize(new File("c:\\tutorial\\java\\10MinutesWeb\\"));
        System.out.println("Total size: " + TGlob.formatFileSize(fs) + " (" + fs + ")");

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = TGlob.writeFileToOutputStream(new File("/temp/IMG_3356.JPG"), baos);
            System.out.println("Total bytes: " + len + " output length: " + baos.toByteArray().length);

            String str4 = "alice&amp;sample";
            if (!TGlob.stripHTMLEntities(str4, true).equals("alice sample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, true) + "]");
            }
            if (!TGlob.stripHTMLEntities(str4, false).equals("alice     sample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, false) + "]");
            }

            str4 = "alice&ampsample";
            if (!TGlob.stripHTMLEntities(str4, true).equals("alice&ampsample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, true) + "]");
            }
            if (!TGlob.stripHTMLEntities(str4, false).equals("alice&ampsample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, false) + "]");
            }

            str4 = "alice&ampx;sample";
            if (!TGlob.stripHTMLEntities(str4, true).equals("alice&ampx;sample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, true) + "]");
            }
            if (!TGlob.stripHTMLEntities(str4, false).equals("alice&ampx;sample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, false) + "]");
            }

            str4 = "Alice Sample";
            if (!TGlob.stripHTMLEntities(str4, true).equals("Alice Sample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, true) + "]");
            }
            if (!TGlob.stripHTMLEntities(str4, false).equals("Alice Sample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, false) + "]");
            }

            str4 = "&amp;Alice Sample";
            if (!TGlob.stripHTMLEntities(str4, true).equals(" Alice Sample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, true) + "]");
            }
            if (!TGlob.stripHTMLEntities(str4, false).equals("     Alice Sample")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, false) + "]");
            }

            str4 = "&amp;Alice Sample&";
            if (!TGlob.stripHTMLEntities(str4, true).equals(" Alice Sample&")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, true) + "]");
            }
            if (!TGlob.stripHTMLEntities(str4, false).equals("     Alice Sample&")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, false) + "]");
            }

            str4 = "Alice Sampleamp;";
            if (!TGlob.stripHTMLEntities(str4, true).equals("Alice Sampleamp;")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, true) + "]");
            }
            if (!TGlob.stripHTMLEntities(str4, false).equals("Alice Sampleamp;")) {
                System.out.println("Input: " + str4 + ", failed - Returned: [" + TGlob.stripHTMLEntities(str4, false) + "]");
            }
            System.out.println("Done");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /******************************************************************************
     * Merge the lines into a single string.
     * 
     * @param str
     * @return the lines concatenated without separators.
     ******************************************************************************/
    public static String mergeLines(final String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        final LineNumberReader lnr = new LineNumberReader(new StringReader(str));
        final StringBuffer buffer = new StringBuffer(str.length());
        while (true) {
            String str2 = null;
            try {
                str2 = lnr.readLine();
                if (str2 == null) {
                    break;
                }
            } catch (IOException ioex) {
                break;
            }
            buffer.append(str2);
        }
        return buffer.toString();
    }

    /**
     * Returns the minimum number of the three given integers.
     */
    public static int minimum(final int a, final int b, final int c) {
        int mi = a;
        if (b < mi) {
            mi = b;
        }
        if (c < mi) {
            mi = c;
        }
        return mi;
    }

    /**
     * Pad a string to the right side with the given blank character.
     * 
     * @param str input string to be padded.
     * @param numDigits total number of characters in the resulting string.
     * @param ch character to be used for padding.
     * 
     * @return padded character of given length.
     */
    public static String padString(final String str, final int numDigits, final char ch) {
        final String inStr;
        if (str == null) {
            inStr = "";
        } else {
            inStr = str;
        }
        if (inStr.length() >= numDigits) {
            return inStr;
        }
        final char[] out = new char[numDigits];
        for (int i = 0; i < numDigits; i++) {
            if (i < inStr.length()) {
                out[i] = inStr.charAt(i);
            } else {
                out[i] = ch;
            }
        }
        return new String(out);
    }

    /**
     * Pad a string to the left side with the given blank character.
     * 
     * @param str input string to be padded.
     * @param numDigits total number of characters in the resulting string.
     * @param ch character to be used for padding.
     * 
     * @return padded character of given length.
     */
    public static String padStringR(final String str, final int numDigits, final char ch) {
        final String inStr;
        if (str == null) {
            inStr = "";
        } else {
            inStr = str;
        }
        if (inStr.length() >= numDigits) {
            return inStr;
        }
        final char[] out = new char[numDigits];
        int j = 0;
        for (int i = 0; i < numDigits; i++) {
            if (i < numDigits - inStr.length()) {
                out[i] = ch;
            } else {
                out[i] = inStr.charAt(j);
                j++;
            }
        }
        return new String(out);
    }

    public static String parseIP(final String text) {
        final String ipRegEx = "[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?\\.[0-9][0-9]?[0-9]?";
        return PatternUtil.firstMatch(text, ipRegEx);
    }

    /**
     * Post message to a URl.
     * 
     * @param urlStr string representation of the input URL.
     * @param params hash containing parameter values
     * @return response of the posting
     * @throws IOException upon connection error.
     */
    public static String postUrl(final String urlStr, final Map params) throws IOException {
        return TGlob.postUrl(urlStr, params, 0);
    }

    /**
     * Post message to a URl.
     * 
     * @param urlStr string representation of the input URL.
     * @param params hash containing parameter values
     * @param timeout read timeout in milliseconds; no timeout is set if it is <= 0.
     * @return response of the posting
     * @throws IOException upon connection error.
     */
    public static String postUrl(final String urlStr, final Map params, final int timeout) throws IOException {
        final URL url = new URL(urlStr);
        final URLConnection connection = url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        if (timeout > 0) {
            connection.setReadTimeout(timeout);
        }
        final String userAgent = System.getProperty("velronia.http.user.agent", "");
        if (userAgent.length() > 0) {
            connection.setRequestProperty("user-agent", userAgent);
        }
        OutputStreamWriter writer = TGlob.writeHttpPostParameters(connection, params);
        String content = null;
        final StringBuffer buff = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        while ((content = reader.readLine()) != null) {
            buff.append(content).append("\r\n");
        }
        writer.close();
        reader.close();
        return buff.toString();
    }

    public static void printFolderTree(File file) {
        System.out.println("Printing tree for: " + file.getAbsolutePath() + ", IsFile = " + file.isFile() + ", IsDirectory: " + file.isDirectory() + ", IsAbsolute: "
                + file.isAbsolute());
        List list = new ArrayList();
        TGlob.getFolderTree(file, list);
        for (int i = 0; i < list.size(); i++) {
            System.out.println((String)list.get(i));
        }
        System.out.println("-----------------------------------------------------");
    }

    /**
     * Displays a Map as an HTML table; values are looked up by the string form of
     * the keys.
     */
    public static String printMapToHtml(Map map) {
        StringBuffer buff = new StringBuffer();
        Iterator iterator = map.keySet().iterator();
        String key;
        Object value;

        buff.append("<table>");
        while (iterator.hasNext()) {
            key = iterator.next().toString();
            value = map.get(key);
            buff.append("<tr><th>").append(key.toString()).append("</th><td>").append(value.toString()).append("</td></tr>");
        }
        buff.append("</table>");
        return buff.toString();
    }

    public static void printMemoryUsage(String string) {
        System.out.println("--------------- " + string + " ---------------");
        System.out.println("Allocated = " + getMemoryAllocated());
        System.out.println("Used = " + getMemoryUsed());
        System.out.println("Max = " + getMemoryMax());
    }

    /**
     * Prompt message and read input from user. In case user hits Enter key the default value is returned.
     * 
     * @param prompt message prompt.
     * @param defVal default value
     * 
     * @return input typed in by user.
     */
    public static String prompt(final String prompt, final String defVal) {
        if (defVal.length() > 0) {
            System.out.print(prompt + " [" + defVal + "]");
        } else {
            System.out.print(prompt + " ");
        }
        String val = TGlob.readLine().trim();
        if (val.length() == 0) {
            val = defVal;
        }
        return val;
    }

    /**
     * Displays a question and return the answer.
     * 
     * @param parent component
     * @param title displayed for the message dialogue
     * @param msg question to be answered
     * @param buttons caption for the various buttons being displayed.
     * 
     * @return 0 based index of the button pressed by the user.
     */
    public static int question(final Component parent, final String title, final String msg, final String[] buttons) {
        final JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttons);
        final JDialog dialog = pane.createDialog(parent, title);
        dialog.setVisible(true);
        final Object obj = pane.getValue();
        if (obj == null) {
            return -1;
        }
        for (int i = 0; i < buttons.length; i++) {
            if (obj.equals(buttons[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pad a string to the left side with random uppercase characters.
     * 
     * @param str input string to be padded.
     * @param numDigits total number of characters in the resulting string.
     * 
     * @return padded character of given length.
     */
    public static String randomPadStringR(final String str, final int numDigits) {
        final String inStr;
        if (str == null) {
            inStr = "";
        } else {
            inStr = str;
        }
        if (inStr.length() >= numDigits) {
            return inStr;
        }
        final char[] out = new char[numDigits];
        int j = 0;
        for (int i = 0; i < numDigits; i++) {
            if (i < numDigits - inStr.length()) {
                out[i] = (char)TGlob.getARandomInt(65, 90);
            } else {
                out[i] = inStr.charAt(j);
                j++;
            }
        }
        return new String(out);
    }

    public static String readerToString(final Reader reader) {
        String line;
        final BufferedReader br = new BufferedReader(reader);
        final StringBuffer sb = new StringBuffer();
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                // ensure we maintain carraige-return
                sb.append("\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    public static byte[] readFileToBytes(final File inputFile) throws IOException {
        final byte[] inputBytes = new byte[(int)inputFile.length()];
        final FileInputStream fis = new FileInputStream(inputFile);
        final BufferedInputStream bis = new BufferedInputStream(fis);
        final int len = bis.read(inputBytes, 0, inputBytes.length);
        fis.close();
        if (len != inputBytes.length) {
            throw new IOException("Could not read the file completely");
        }
        return inputBytes;
    }

    /**
     * Reads file contents into a byte array.
     * 
     * @param fileName file to be read.
     * 
     * @throws IOException if file cannot be read for wherever reason.
     */
    public static byte[] readFileToBytes(final String fileName) throws IOException {
        return TGlob.readFileToBytes(new File(fileName));
    }

    /** Reader of the console, made on the first readLine */
    private static BufferedReader consoleReader;

    /**
     * Read single line of text from the console. A line consisting of ".." is
     * returned as an empty string.
     * 
     * @return the line read, or null upon end of input.
     */
    public static String readLine() {
        String str = null;
        try {
            // One reader for all calls: what it reads ahead of a line stays there for the next call.
            if (consoleReader == null) {
                consoleReader = new BufferedReader(new InputStreamReader(System.in));
            }
            str = consoleReader.readLine();
            if ("..".equals(str)) {
                str = "";
            }
        } catch (final IOException e) {
            System.err.println(e.getMessage());
        }
        return str;
    }

    /**
     * Remove duplicate words from an input string where words are separated by
     * blank. It is the recommended use of this method to trim the text before
     * calling this method. Not doing so may cause started/ending spaces to be found
     * as consecutive spaces.
     * 
     * @param str input string
     * @return str with duplicate words removed.
     * 
     */
    public static String removeDuplicatesWords(final String str) {
        final StringBuffer buffer = new StringBuffer(str.length());
        final TokenHolder th = new TokenHolder(str, " ");
        final Set set = new HashSet();
        for (int i = 0; i < th.getTokenCount(); i++) {
            final String token = th.getTokenAt(i);
            if (set.contains(token.toLowerCase()) == false) {
                set.add(token.toLowerCase());
                buffer.append(token).append(" ");
            }
        }
        return buffer.toString().trim();
    }

    /**
     * Remove extra white spaces while retaining at most one white space. Calls
     * removeExtraWhiteSpaces(str, false);
     * 
     * @param str input string
     * @return str with extra white spaces removed.
     */
    public static String removeExtraWhiteSpaces(final String str) {
        return TGlob.removeExtraWhiteSpaces(str, false);
    }

    /**
     * Remove extra white spaces while retaining at one hwite space as specified by
     * omiSpaces.
     * 
     * @param str input string
     * @param omitSpace whether to drop white space runs entirely instead of
     *            replacing them with one blank.
     * @return str will all extra white spaces removed.
     */
    public static String removeExtraWhiteSpaces(final String str, final boolean omitSpace) {
        if (str == null) {
            return "";
        }
        final String ltstr = str.trim();
        final StringBuffer buffer = new StringBuffer(ltstr.length());
        final char[] data = ltstr.toCharArray();
        final int SPACE = 0, REGULAR = 1;
        int lastState = -1;
        for (int i = 0; i < data.length; i++) {
            switch (data[i]) {
            case ' ':
            case '\n':
            case '\r':
            case '\t':
                if (lastState != SPACE) {
                    lastState = SPACE;
                    if (omitSpace == false) {
                        buffer.append(' ');
                    }
                }
                break;
            default:
                lastState = REGULAR;
                buffer.append(data[i]);
                break;
            }
        }
        return buffer.toString();
    }

    /**
     * When the target already exists we want to ensure that data is appended to it
     * else it is simply renamed. This one is different the renameOrCopy function.
     * In case target file exists and the source is successfully appended the source
     * is dleted invariably.
     * 
     * @param source
     * @param target
     * @return true upon success.
     */
    public static boolean renameOrAppend(final File source, final File target) {
        if (target.exists()) {
            try {
                final FileOutputStream fout = new FileOutputStream(target, true);
                try {
                    TGlob.file2OutputStream(source, fout);
                } finally {
                    fout.close();
                }
                source.delete();
                return true;
            } catch (final Exception e) {
                LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to rename or append data from " + source.toString() + " to " + target.toString() + ". "
                        + e.getMessage());
            }
            return false;
        } else {
            return TGlob.renameOrCopy(source, target);
        }
    }

    /**
     * Renames the given file to target name if possible, else make a copy and
     * delete the previous file.
     * <p>
     * In cases where the destination file exists and the source file if successfully
     * copied then the source file ALWAYS GETS DELETES.
     * 
     * @param source
     * @param target
     * @return true upon success.
     */
    public static boolean renameOrCopy(final File source, final File target) {
        return TGlob.renameOrCopy(source, target, 1000);
    }

    /**
     * Renames the given file to target name if possible, else make a copy and
     * delete the previous file.
     * 
     * @param source
     * @param target
     * @return true upon success.
     */
    public static boolean renameOrCopy(final File source, final File target, final int sleepMS) {
        if (source.equals(target)) {
            return true;
        }
        final boolean alwaysCopy = System.getProperty("force.file.copying", "false").equalsIgnoreCase("true");
        if (alwaysCopy == false) {
            if (source.renameTo(target) == true) { // all is fine, lets get out.
                return true;
            }
            TGlob.sleep(sleepMS);
            if (source.renameTo(target) == true) { // all is fine, lets get out.
                return true;
            }
            // continue and see whether we can copy
        }

        try {
            TGlob.fileCopy(source, target);
            source.delete();
            return true;
        } catch (IOException ioex) {
            LoggingFW.log(40000, "com.velronia.util.TGlob", "Unable to copy " + source + " to " + target + ". " + ioex.getMessage());
        }
        return false;
    }

    /**
     * Replace tokens in a string.
     * 
     * @param base the text in which replacement is to take place.
     * @param whatToReplace the string pattern used for search.
     * @param replaceWith the string pattern used to replace what is being searched.
     * 
     * @return text with desired contents
     */
    public static String replaceStr(final String base, final String whatToReplace, final String replaceWith) {
        return TGlob.replaceStr(base, whatToReplace, replaceWith, true);
    }

    /**
     * Replace tokens in a string.
     * 
     * @param base the text in which replacement is to take place.
     * @param whatToReplace the string pattern used for search.
     * @param replaceWith the string pattern used to replace what is being searched.
     * @param replaceAll whether to replace all occurrance or not.
     * 
     * @return text with desired contents
     */
    public static String replaceStr(final String base, final String whatToReplace, final String replaceWith, final boolean replaceAll) {
        final int i;
        if ((i = base.indexOf(whatToReplace)) == -1) {
            return base;
        }
        final String start = base.substring(0, i);
        final String end = base.substring(i + whatToReplace.length());
        if (replaceAll) {
            return start + replaceWith + TGlob.replaceStr(end, whatToReplace, replaceWith);
        } else {
            return start + replaceWith + end;
        }
    }

    /**
     * Replace tokens in a string. For example if input is:
     * 
     * <pre>
     * &lt;line&gt;Hello #value1# Hello #value2#&lt;/line&gt;
     * </pre>
     * 
     * and in choosing DefaultToken then: value1 = ABC value2 = 123 will replace
     * #value1# -> ABC and #value2# -> 123
     * 
     * @param input the string from which tokens are to be picked
     * @param token list from which values of tokens are picked
     * 
     */
    public static String replaceToken(final String input, final Hashtable token) {
        return TGlob.replaceToken(input, token, "#");
    }

    /**
     * Replace tokens in a string. For example if input is:
     * 
     * <pre>
     * &lt;line&gt;Hello #value1# Hello #value2#&lt;/line&gt;
     * </pre>
     * 
     * and in choosing DefaultToken then: value1 = ABC value2 = 123 will replace
     * #value1# -> ABC and #value2# -> 123
     * 
     * @param input the string from which tokens are to be picked
     * @param tokenList list from which values of tokens are picked
     * 
     */
    public static String replaceToken(String input, final Hashtable tokenList, final String defaultToken) {
        // replace it without regard to the line - no support for color tags.
        int i, j;
        String output = input;
        String currToken;
        String replaceWith;

        while ((i = output.indexOf(defaultToken)) != -1) {
            if ((j = output.indexOf(defaultToken, i + defaultToken.length())) == -1) {
                return output; // there was no closing token. no need for further processing.
            } else {
                currToken = output.substring(i + defaultToken.length(), j);
                if ((replaceWith = (String)tokenList.get(currToken)) == null) {
                    return output; // not such token available. no value. no point in proceding.
                }
                output = TGlob.replaceStr(output, defaultToken + currToken + defaultToken, replaceWith);
            }
        }
        return output;
    }

    /**
     * Converts a resultset into a Vector of String arrays, one per row. Returns
     * null if the column count cannot be determined.
     * 
     */
    public static Vector resultSetToVector(final ResultSet resultSet, final int matchedCount) throws SQLException {
        int numberOfColumns;
        if (resultSet == null) {
            LoggingFW.log(10000, "com.velronia.util.TGlob", "Inside resultSetToVector. The resultset is null");
        }
        try {
            numberOfColumns = resultSet.getMetaData().getColumnCount();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        String[] currRow;
        int currColumn = 1;
        Vector allRows = new Vector(matchedCount);
        while (resultSet.next()) {
            currRow = new String[numberOfColumns];
            for (currColumn = 1; currColumn <= numberOfColumns; currColumn++) {
                currRow[currColumn - 1] = resultSet.getString(currColumn);
            }
            allRows.addElement(currRow);
        }
        return allRows;
    }

    /**
     * Write bytes to a file.
     * 
     * @param file the file to be written
     * @param bytes bytes to be written
     * 
     * @return True upon success and false in case of some error.
     */
    public static boolean saveBytesToFile(final File file, final byte[] bytes) {

        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            final BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
            out.write(bytes);
            out.close();
            fileOutputStream.close();
            return true;
        } catch (final IOException e) {
            LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage(), e);
            return false;
        }

    }

    /**
     * Write bytes to a file.
     * 
     * @param fileName the file to be written
     * @param bytes bytes to be written
     * 
     * @return True upon success and false in case of some error.
     */
    public static boolean saveBytesToFile(final String fileName, final byte[] bytes) {
        return TGlob.saveBytesToFile(new File(fileName), bytes);
    }

    /**
     * Write a string to the file.
     * 
     * @param fl
     * @param str
     * @return true upon success.
     */
    public static boolean saveToFile(final File fl, final String str) {
        return TGlob.saveToFile(fl, str, null);
    }

    /**
     * Write a string to the file.
     * 
     * @param fl
     * @param str
     * @param charSet character set to use, or null for the default.
     * @return true upon success.
     */
    public static boolean saveToFile(final File fl, final String str, final String charSet) {
        PrintWriter outFile1;
        try {
            if (charSet == null) {
                outFile1 = new PrintWriter(new BufferedWriter(new FileWriter(fl)));
            } else {
                outFile1 = new PrintWriter(fl, charSet);
            }
            outFile1.write(str);
            outFile1.flush();
            outFile1.close();
        } catch (IOException ioex) {
            LoggingFW.log(40000, "com.velronia.util.TGlob", ioex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Blanks out or removes every occurrence of the given tag (with its content)
     * in an HTML string.
     * <p>
     * The tag is replaced with spaces (keeping control characters) if the third
     * argument is true or removed entirely if it is false. A tag at position 0 is
     * not handled.
     * 
     */
    public static String scriptHTMLTag(final String str, String tag, boolean replacewithSpace) {
        final StringBuffer buff = new StringBuffer(str.length());
        String ltstr = str;
        char[] data = ltstr.toCharArray();
        String openTag = "<" + tag + "[ >]", closeTag = "</" + tag + ">";
        int openTagPos = PatternUtil.indexOfMatch(ltstr, openTag);
        int startOpenTag;
        int stopOpenTag;
        int closeTagOffset;
        // Determine the end position
        stopOpenTag = ((startOpenTag = openTagPos + openTag.length()) <= 0) ? PatternUtil.indexOfMatch(ltstr, closeTag)
                : ((startOpenTag <= ltstr.length() && (closeTagOffset = PatternUtil.indexOfMatch(ltstr.substring(startOpenTag), closeTag)) >= 0) ? startOpenTag + closeTagOffset : -1);
        if (openTagPos > 0 && stopOpenTag > 0) {
            if (replacewithSpace) {
                int s = openTagPos, ends = stopOpenTag + closeTag.length();
                for (int i = s; i < ends; i++) {
                    if (data[i] > 13) {
                        data[i] = ' ';
                    }
                }
                buff.append(data);
            } else { // Removal of the tag.
                buff.append(str.substring(0, openTagPos));
                buff.append(str.substring(stopOpenTag + closeTag.length(), ltstr.length()));
            }
            return scriptHTMLTag(buff.toString(), tag, replacewithSpace);
        } else {
            return str;
        }
    }

    /**
     * Search for the desired file under the path environment variable.
     * <p>
     * On linux this is straight forward as
     * 
     * <pre>
     * which javac
     * </pre>
     * 
     * prints the full path of javac from the system path
     * 
     * @param fileName simple filer name - not a path
     * @return null if not found.
     */
    public static File searchPath(final String fileName) {
        final String envVar = System.getenv("PATH");
        if (envVar == null || envVar.trim().length() == 0) {
            return null;
        }
        final TokenHolder ht = new TokenHolder(envVar, TGlob.PATH_SEP);
        for (int i = 0; i < ht.getTokenCount(); i++) {
            final File fileHandle = new File(ht.getTokenAt(i), fileName);
            if (fileHandle.exists()) {
                return fileHandle;
            }
        }
        return null;
    }

    public static byte[] serializeObjectToBytes(final boolean compressed, final Object thing) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        if (compressed) {
            gzipOutputStream = new GZIPOutputStream(baos);
            objectOutputStream = new ObjectOutputStream(gzipOutputStream);
        } else {
            objectOutputStream = new ObjectOutputStream(baos);
        }
        objectOutputStream.writeObject(thing);
        objectOutputStream.flush();
        if (compressed) {
            gzipOutputStream.finish();
        }
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Serialize an object into a file
     * 
     * @param compressed indicates whether file needs to be compressed.
     * @param thing objecst to be serialized
     * @param path file name.
     */
    public static void serializeObjectToFile(final boolean compressed, final Object thing, final String path) throws IOException {
        final FileOutputStream fos = new FileOutputStream(path);
        try {
            ObjectOutputStream s = null;
            GZIPOutputStream gzipOutputStream = null;
            if (compressed) {
                gzipOutputStream = new GZIPOutputStream(fos);
                s = new ObjectOutputStream(gzipOutputStream);
            } else {
                s = new ObjectOutputStream(fos);
            }
            s.writeObject(thing);
            s.flush();
            if (compressed) {
                gzipOutputStream.finish();
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Set appropriate related system properties to define HTTP Proxy.
     * 
     * @param host http proxy server. A null or empty value clears the proxy host.
     * @param port which the proxy server listens on for HTTP. Values <= 0 clear it.
     * @param httpsPort which the proxy server listens on for HTTPS. Values <= 0 clear it.
     * @param nonProxyHosts a list of nonproxy hosts, delimited by |. any hostname
     *            matching the host parameter is not picked to route through the
     *            configured proxy server
     * @param user proxy user; used together with pwd when both are given.
     * @param pwd proxy password.
     */
    public static void setHttpProxy(final String host, final int port, final int httpsPort, final String nonProxyHosts, final String user, final String pwd) {
        if (host != null && host.length() > 0) {
            System.setProperty("http.proxyHost", host);
        } else {
            System.clearProperty("http.proxyHost");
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

        if (nonProxyHosts != null && nonProxyHosts.length() > 0) {
            System.setProperty("http.nonProxyHosts", nonProxyHosts);
        } else {
            System.clearProperty("http.nonProxyHosts");
        }
        if (user != null && pwd != null && user.length() > 0 && pwd.length() > 0) {
            System.setProperty("velronia.http.proxy.user", user);
            System.setProperty("velronia.http.proxy.pwd", pwd);
            Authenticator.setDefault(new ProxyAuthenticator(user, pwd));
        }
    }

    /**
     * Error message
     * 
     */
    public static void showErrorW(final Component frm, final String msg) {
        JOptionPane.showMessageDialog(frm, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Information message
     * 
     */
    public static void showMsgW(final Component frm, final String msg) {
        JOptionPane.showMessageDialog(frm, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void sleep(final int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Implements soundex algorithm.
     */
    public static String soundex(final String input) {
        return soundex(input, 4);
    }

    /**
     * Implements soundex algorithm.
     * 
     * @param input String on which this algo is run.
     * @param MAX_NUM_OF_DIGIT maximum number of digits to be included in the
     *            output.
     */
    public static String soundex(final String input, final int MAX_NUM_OF_DIGIT) {
        char[] data = input.toUpperCase().toCharArray();
        final char first = data[0];
        for (int i = 0; i < data.length; i++) {
            switch (data[i]) {
            case 'B':
            case 'F':
            case 'P':
            case 'V':
                data[i] = '1';
                break;
            case 'C':
            case 'S':
            case 'K':
            case 'G':
            case 'J':
            case 'Q':
            case 'X':
            case 'Z':
                data[i] = '2';
                break;
            case 'D':
            case 'T':
                data[i] = '3';
                break;
            case 'L':
                data[i] = '4';
                break;
            case 'M':
            case 'N':
                data[i] = '5';
                break;
            case 'R':
                data[i] = '6';
                break;
            default:
                data[i] = '0';
                break;
            }
        }
        // Step 2: Skip zeros and repeated codes

        StringBuffer buffer = new StringBuffer(10);
        buffer.append(first);
        char lastChar = data[0];
        for (int i = 1; i < data.length; i++) {
            if (data[i] == '0' || data[i] == lastChar) {
            } else {
                lastChar = data[i];
                buffer.append(lastChar);
            }
        }
        // if length is less than MAX_NUM_OF_DIGIT then pad 0s
        for (int i = buffer.length(); i < MAX_NUM_OF_DIGIT; i++) {
            buffer.append('0');
        }
        return buffer.toString().substring(0, MAX_NUM_OF_DIGIT);
    }

    /**
     * Returns the distance between the two given strings.
     * <p>
     * Also termed Levenshtein distance.
     * 
     */
    public static int stringDistance(String s, String t) {
        int[][] d; // distance

        int n = s.length();
        int m = t.length();
        int i; // iterates through s
        int j; // iterates through t
        char s_i; // ith character of s
        char t_j; // jth character of t
        int cost; // cost
        // Step 1

        if (n == 0) {
            return m;
        }
        if (m == 0) {
            return n;
        }
        d = new int[n + 1][m + 1];
        // Step 2

        for (i = 0; i <= n; i++) {
            d[i][0] = i;
        }
        for (j = 0; j <= m; j++) {
            d[0][j] = j;
        }
        // Step 3

        for (i = 1; i <= n; i++) {
            s_i = s.charAt(i - 1);
            // Step 4
            for (j = 1; j <= m; j++) {
                t_j = t.charAt(j - 1);
                // Step 5

                if (s_i == t_j) {
                    cost = 0;
                } else {
                    cost = 1;
                }
                // Step 6

                d[i][j] = TGlob.minimum(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost);
            }
        }
        // Step 7

        return d[n][m];
    }

    /**
     * Reverses the bytes of the string in the platform's default encoding.
     * 
     * @param inputString string to be reversed.
     * @return reversed string.
     */
    public static String stringReverse(String inputString) {
        byte[] data = TGlob.byteRev(inputString.getBytes());
        return new String(data);
    }

    /**
     * Strip all occurrences of the given character from the entire string.
     * 
     * @param input String in which the character is to be substituted.
     * @param ch character to be removed.
     * 
     * @return new string with the character stripped.
     */
    public static String stripCharacters(final String input, final char ch) {
        final StringBuffer buffer = new StringBuffer();
        char[] data = input.toCharArray();
        for (int i = 0; i < data.length; i++) {
            if (data[i] != ch) {
                buffer.append(data[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * Removes every tag from the given string.
     * <p>
     * With addSpace every tag character is replaced by a blank; otherwise the text
     * between tags is trimmed and joined with single blanks.
     */
    public static String stripEveryXMLTag(final String str, final boolean addSpace) {
        char[] charArray = str.toCharArray();
        final StringBuffer buffer = new StringBuffer(str.length());
        final StringBuffer spaceBuffer = new StringBuffer(10);
        final int DEF = 0, TAG = 1;
        int state = DEF;
        char ch;
        for (int i = 0; i < charArray.length; i++) {
            ch = charArray[i];
            switch (ch) {
            case '>':
                state = DEF; // default
                if (addSpace == true) {
                    spaceBuffer.append(' ');
                }
                break;
            case '<':
                state = TAG;
                if (addSpace == true) {
                    spaceBuffer.append(' ');
                }
                if (spaceBuffer.length() > 0) {
                    if (addSpace == true) {
                        buffer.append(spaceBuffer.toString());
                    } else {
                        buffer.append(spaceBuffer.toString().trim()).append(' ');
                    }
                    spaceBuffer.setLength(0);
                }
                break;
            default:
                if (state == DEF) {
                    spaceBuffer.append(charArray[i]);
                } else if (addSpace == true) {
                    spaceBuffer.append(' ');
                }
                break;
            }
        }
        if (addSpace == true) {
            buffer.append(spaceBuffer.toString());
        } else {
            buffer.append(spaceBuffer.toString().trim()).append(' ');
        }
        if (addSpace == true) {
            return buffer.toString();
        } else {
            return buffer.toString().trim();
        }
    }

    /**
     * Removes HTML comments from the given string.
     * <p>
     * With addSpace the comment characters are replaced by blanks (control
     * characters are kept); otherwise they are removed.
     */
    public static String stripHTMLComments(final String str, final boolean addSpace) {
        char[] ch = str.toCharArray();
        final StringBuffer buff = new StringBuffer(str.length());
        final StringBuffer out = new StringBuffer(10);
        final int TAG = 0, AFTER_TAG = 1, OPEN_DASH = 2, DEF = 4, COMM = 5, PRE_COMM = 6, CLOSE_DASH1 = 7, CLOSE_DASH2 = 8, ERR = 9;
        int state = DEF;

        for (int i = 0; i < ch.length; i++) {
            out.append(ch[i]);
            switch (ch[i]) {
            case '!':
                if (state == COMM) { // !!!
                    if (addSpace == true) {
                        buff.append(' ');
                    }
                } else if (state == TAG) {
                    state = PRE_COMM; // <!
                } else { // did not propogate failure.
                    state = ERR;
                }
                break;
            case '-':
                if (state == PRE_COMM) {
                    state = OPEN_DASH; // <!-
                } else if (state == OPEN_DASH) {
                    state = COMM; // <!--
                    if (addSpace == true) {
                        buff.append("    ");
                    }
                    out.setLength(0);
                } else if (state == COMM) {
                    if (addSpace == true) {
                        buff.append(' ');
                    }
                    state = CLOSE_DASH1; // - inside the comment
                } else if (state == CLOSE_DASH1) {
                    if (addSpace == true) {
                        buff.append(' ');
                    }
                    state = CLOSE_DASH2; // -- inside the comment
                } else {
                    state = ERR; // failuer condition shoudl not leave anything out.
                }
                break;
            case '<':
                if (state == COMM) {
                    if (addSpace == true) {
                        buff.append(' ');
                    }
                } else {
                    state = TAG; // < a
                }
                break;
            case '>':
                if (state != COMM) {
                    if (state == CLOSE_DASH2) { // close!!!
                        if (addSpace == true) {
                            buff.append(' ');
                        }
                        out.setLength(0);
                    } else { // Did not have to build a comment.
                        buff.append('>');
                        out.setLength(0);
                    }
                    state = AFTER_TAG;
                    break;
                }
                if (addSpace == true) {
                    buff.append(' ');
                }
                break;
            default:
                if (state == DEF) {
                    buff.append(ch[i]); // default
                } else if (state == CLOSE_DASH1) {
                    state = COMM; // a single - does not close the comment.
                    if (addSpace == true) {
                        buff.append(' ');
                    }
                } else if (state == CLOSE_DASH2) {
                    state = COMM; // -- not followed by > does not close the comment.
                    if (addSpace == true) {
                        buff.append(' ');
                    }
                } else if (state == COMM) {
                    if (addSpace == true) {
                        if (ch[i] <= 13) {
                            buff.append(ch[i]);
                        } else {
                            buff.append(' ');
                        }
                    }
                } else {
                    state = DEF;
                    buff.append(out);
                }
                out.setLength(0);
                break;
            }
        }
        return buff.toString();
    }

    /**
     * Strips entities from the given string. Please note that it is recommended that
     * we should NOT use .replaceAll("\\s*","") at the end of this stage as it is
     * asserted that it will strip the entities.
     * <p>
     * It is imperative that we make sure to strip entities first before we purge
     * white spaces in any HTML processing
     * <p>
     * That is because &amp;amp; is defined with &amp;, and without stripping entities
     * if whilte spaces were to be stripped first we would be throwing amp and the
     * &amp; sign will remain
     * 
     * @param htmlInput
     * @param addSpace replace an entity with one blank instead of as many blanks as
     *            its length.
     * @return string with the entities replaced by blanks.
     */
    public static String stripHTMLEntities(final String htmlInput, final boolean addSpace) {
        final char[] data = htmlInput.toCharArray();
        final int leng = htmlInput.length();
        final StringBuffer buffer = new StringBuffer(leng);
        final StringBuffer entity = new StringBuffer(10);
        final int BLANK = 0, POST_AMP = 1;
        int state = BLANK;
        int maxLength = HtmlCharacterEntities.getMaxLength();
        for (int i = 0; i < leng; i++) {
            switch (data[i]) {
            case '&':
                if (state == BLANK) {
                    state = POST_AMP;
                    entity.setLength(0);// reset
                    entity.append('&');
                } else {
                    buffer.append(entity); // append whatever we had in the kitty.
                    entity.setLength(0);
                    buffer.append('&');
                }
                break;
            case ';':
                if (state == POST_AMP) { // we already saw a & and the string encompassed till know seems to be an entity.
                    if (entity.length() <= maxLength) {
                        if (HtmlCharacterEntities.contains(entity.toString() + ";")) {
                            if (addSpace) {
                                buffer.append(' ');
                            } else {
                                buffer.append(padString("", entity.length() + 1, ' '));
                            }
                            entity.setLength(0);// reset
                            state = BLANK;
                            break;
                        }
                    }
                    // Not an entity, whatever we had in the kitty transfer it over.
                    buffer.append(entity).append(';');
                    entity.setLength(0); // reset
                    state = BLANK;
                } else if (state == BLANK) { // we did not see &amp; thus this is not a potential entity.
                    buffer.append(data[i]);
                }
                break;
            default:
                if (state == BLANK) {
                    buffer.append(data[i]);
                } else if (state == POST_AMP) {
                    if (entity.length() >= maxLength) { // too long to be an entity
                        buffer.append(entity).append(data[i]);
                        entity.setLength(0); // reset
                        state = BLANK;
                    } else {
                        entity.append(data[i]);
                    }
                }
                break;
            }
        }
        // Transfer any remaining kitty back.
        if (state == POST_AMP && entity.length() > 0) {
            buffer.append(entity);
        }
        return buffer.toString();
    }

    /**
     * Return epoch time corresponding to the input string.
     * 
     * @param str_date input string
     * @return epoch time
     */
    public static long strToDateTime(final String str_date) {
        if (str_date == null) {
            return 0;
        }
        Date date = null;
        java.sql.Date sdate;
        try {
            sdate = java.sql.Date.valueOf(str_date);
            return sdate.getTime();
        } catch (Exception exce1) {
        }
        try {
            Timestamp tsdate = Timestamp.valueOf(str_date);
            return tsdate.getTime();
        } catch (Exception exce2) {
        }
        String full_format = null;
        // Check if we have a slash...
        String delim = null;
        if (str_date.indexOf("/") > 0) {
            delim = "/";
        } else if (str_date.indexOf("-") > 0) {
            delim = "-";
        } else if (str_date.indexOf(".") > 0) {
            delim = ".";
        } else {
            return 0;
        }
        String em = "";
        if (str_date.toLowerCase().indexOf("am") > 0 || str_date.toLowerCase().indexOf("pm") > 0) {
            em = " a";
        }

        ParsePosition pp = null;
        SimpleDateFormat date_d;
        pp = new ParsePosition(0);
        full_format = "M" + delim + "d" + delim + "yy h:m:s" + em;
        date_d = new SimpleDateFormat(full_format);
        date_d.setLenient(true);
        date = date_d.parse(str_date, pp);
        if (date == null) {
            pp = new ParsePosition(0);
            full_format = "d" + delim + "M" + delim + "yy h:m:s" + em;
            date_d = new SimpleDateFormat(full_format);
            date_d.setLenient(true);
            date = date_d.parse(str_date, pp);
            if (date == null) {
                pp = new ParsePosition(0);
                full_format = "M" + delim + "d" + delim + "yy";
                date_d = new SimpleDateFormat(full_format);
                date_d.setLenient(true);
                date = date_d.parse(str_date, pp);
                if (date == null) {
                    pp = new ParsePosition(0);
                    full_format = "d" + delim + "M" + delim + "yy";
                    date_d = new SimpleDateFormat(full_format);
                    date_d.setLenient(true);
                    date = date_d.parse(str_date, pp);
                }
            }
        }
        if (date == null) {
            return 0;
        }
        return date.getTime();
    }

    /**
     * Gets the disk space due to the followign conversions.<br>
     * 
     * <pre>
     * Integer 23 -> 23 Bytes
     * Integer KB 23 -> 23 Kilo Bytes
     * Integer MB 23 -> 23 Mega Bytes
     * Integer GB 23 -> 23 Giga Bytes
     * Integer TB 23 -> 23 Tera Bytes
     * </pre>
     * 
     * @param size
     * @return size in bytes, -1 if empty or invalid.
     */
    public static long strToDiskSize(String size) {
        long sizeInBytes = 0;
        try {
            if (size == null || size.length() == 0) { // disabled - default
                return -1;
            } else {
                sizeInBytes = extractLong(size);
                if (size.toLowerCase().indexOf("kb") > 0) {
                    return sizeInBytes << 10;
                } else if (size.toLowerCase().indexOf("mb") > 0) {
                    return sizeInBytes * (1 << 20);
                } else if (size.toLowerCase().indexOf("gb") > 0) {
                    return sizeInBytes * (1 << 30);
                } else if (size.toLowerCase().indexOf("tb") > 0) {
                    return sizeInBytes * (1 << 30) * (1 << 10);
                } else {
                    return sizeInBytes;
                }
            }

        } catch (VelroniaException ex) {
            LoggingFW.log(40000, "StrToDiskSize", "Error occurred in determining value for disk quota. " + size);
            return -1;
        }
    }

    /**
     * Convert the given string into an input stream.
     * 
     * @param str string to be converted to an input stream.
     * @return String converted into an input stream.
     */
    public static InputStream strToInputStream(final String str) {
        final ByteArrayInputStream bin = new ByteArrayInputStream(str.getBytes());
        return bin;
    }

    /**
     * Convert the given string into an input stream.
     * 
     * @param str string to be converted to an input stream.
     * @return String converted into an input stream.
     */
    public static InputStream strToInputStream(final String str, final String charEnc) {
        ByteArrayInputStream bin = null;
        try {
            bin = new ByteArrayInputStream(str.getBytes(charEnc));
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
        return bin;
    }

    /**
     * Convert the given string into an integer.
     * 
     * @param str string containing a numeric string.
     * @param defaultValue return this value if input is invalid.
     * 
     * @return Integer value of the given string.
     */
    public static int strToInt(final String str, final int defaultValue) {
        if (str == null || str.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Convert the given string into an integer.
     * 
     * @param str string containing a numeric string. The string may be quantified by
     *            different number of 0s.
     * 
     * @return Integer value of the given numeric string.
     */
    public static int strToInt(final String str) {
        final char[] data = str.toCharArray();
        int i = 0;
        for (i = 0; i < data.length; i++) {
            if (data[i] != '0' && data[i] != ' ') {
                break;
            }
        }
        if (i == data.length) {
            return 0;
        } // wow, string was all zeros
        return Integer.parseInt(str.substring(i, str.length()));
    }

    /**
     * Swaps the two given entries as specified by their positions. Failurre for any
     * of the postions to be within the lowin limit and hsi size of the list should
     * result in failure.
     * 
     * @param list contains the items whose positions are to be swapped.
     * @param x position of the first item.
     * @param y position of the second item.
     * 
     * @return true to indicate success and false otherwise.
     */
    public static boolean swapListEntries(final List list, final int x, final int y) {
        if (list == null) {
            return false;
        }
        if (x < 0 || y < 0) {
            return false;
        }
        if (x >= list.size() || y >= list.size()) {
            return false;
        }
        final Object temp = list.get(x);
        list.set(x, list.get(y));
        list.set(y, temp);
        return true;
    }

    public static long TimeFromNowInPastHours(final int numHours) {
        return System.currentTimeMillis() - TGlob.ONEHOUR * numHours;
    }

    public static long TimeFromNowInPastMinutes(final int numMini) {
        return System.currentTimeMillis() - TGlob.ONEMINUTE * numMini;
    }

    /**
     * Prepares a properly formatted string: the first character and every
     * character following one below 'A' are upper cased, the rest lower cased.
     * <p>
     * 
     * @param name in unformatted input
     * @return properly formatted input.
     * 
     */
    public static String toProperCase(final String name) {
        if (name == null) {
            return "";
        }
        boolean isPreviousBlank = true;
        final char[] data = name.toCharArray();
        final StringBuffer proper = new StringBuffer(name.length());
        for (int i = 0; i < data.length; i++) {
            if (isPreviousBlank) {
                proper.append(Character.toUpperCase(data[i]));
            } else {
                proper.append(Character.toLowerCase(data[i]));
            }
            if (data[i] < 65) {
                isPreviousBlank = true;
            } else {
                isPreviousBlank = false;
            }
        }
        return proper.toString();
    }

    /**
     * Truncate the string from the end. The parameter indicates how many characters
     * to be truncated from the string.
     * <p>
     * 
     * @param str
     * @param charToRemove
     * 
     */
    public static String truncateString(final String str, final int charToRemove) {
        return str.substring(0, str.length() - charToRemove);
    }

    /**
     * Decodes a string. Does the opposte of garber.
     * 
     */
    public static String unGarber(final String inStr) {
        final StringBuffer out = new StringBuffer();
        for (int i = inStr.length() - 1; i >= 0; i--) {
            if (inStr.charAt(i) == '\u00d0') {
                out.append('1');
                continue;
            } else if (inStr.charAt(i) >= '0' && inStr.charAt(i) <= 'z' && inStr.charAt(i) != '0') {
                out.append((char)(inStr.charAt(i) + 1));
            } else {
                out.append(inStr.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * Utility method to escape and encode HTML.
     * 
     * @param input the input that is to be escaped and/or encoded.
     * @param encoding the encoding schenme to use.
     * 
     * @return escaped and encoded inputStr
     */
    public static String unicodeToHtml(final String input, final String encoding) {
        if (input == null) {
            return "";
        }
        String escaped = org.apache.commons.lang.StringEscapeUtils.escapeHtml(input);
        if (encoding == null) {
            return escaped;
        }
        try {
            return URLEncoder.encode(escaped, encoding);
        } catch (UnsupportedEncodingException e) {
            // Just return the escaped string
            LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage());
            return escaped;
        }
    }

    /**
     * Validate a string generated in TGlob.createMagicValue function
     */
    public static boolean verifyMagicString(final String orig) {
        if ((orig == null) || orig.length() < 10) {
            return false;
        }
        try {
            final int randomLen = Integer.parseInt(orig.substring(0, 2));
            final String randomStr = orig.substring(2, randomLen + 2);
            final String hashcodeIn = orig.substring(randomLen + 2);
            final String hashcodeCmp = TGlob.createHashCode(randomStr, "Velronia");
            return hashcodeIn.equals(hashcodeCmp);
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Parses the string and return an array.
     * 
     * @param str string that will be broken into words.
     * @return words in the input string.
     */
    public static String[] wordsToArray(final String str) {
        final String tokenArray[] = new String[0];
        return (String[])wordsToList(str).toArray(tokenArray);
    }

    /**
     * Parses the string and return a list.
     * 
     * @param str string that will be broken into words.
     * @return words in the input string.
     */
    public static List wordsToList(final String str) {
        final StringTokenizer stok = new StringTokenizer(str, " ");
        final List list = new ArrayList();
        String token;
        while (stok.hasMoreTokens()) {
            // Include the non empty strings.
            if ((token = stok.nextToken()).trim().length() > 0) {
                list.add(token.trim());
            }
        }
        return list;
    }

    /**
     * Wraps the long line. Once maxWidth characters have been written, the next
     * blank or tab is replaced by newLineChar.
     * 
     * @param input long line to wrap
     * @param maxWidth after which the first blank is used for wrapping.
     * @param newLineChar which is inserted at the places of wrapping.
     * 
     * @return wrapped around long line
     */
    public static String wrapLongLine(final String input, final int maxWidth, final String newLineChar) {
        if (input == null || input.length() == 0) {
            return "";
        }
        // Is it worth the effort?
        if (input.length() <= maxWidth) {
            return input;
        }

        final StringBuffer buffer = new StringBuffer(input.length() + 10);
        int col = 1;
        char[] data = input.toCharArray();
        for (int i = 0; i < data.length; i++) {
            if (col >= maxWidth && (data[i] == ' ' || data[i] == '\t')) {
                buffer.append(newLineChar);
                col = 1;
            } else {
                buffer.append(data[i]);
                col++;
            }
        }
        return buffer.toString();
    }

    /**
     * Wraps the lines which are longer than the length specified.
     * 
     * @param input string
     * @param maxLength number of the maximims columns in each line after which
     *            wrapping takes place.
     * @param newLineChar characters used to wrap.
     * 
     * @return lines after wrapping take place in each line.
     */
    public static String wrapLongLines(final String input, final int maxLength, final String newLineChar) {
        if (input == null || input.length() == 0) {
            return "";
        }

        final LineNumberReader lnr = new LineNumberReader(new StringReader(input));
        final StringBuffer buffer = new StringBuffer(input.length() + 100);
        String line;
        try {
            while ((line = lnr.readLine()) != null) {
                buffer.append(TGlob.wrapLongLine(line, maxLength, newLineChar)).append(newLineChar);
            }
        } catch (IOException ioex) {
            // no problem. Return input back.
            return input;
        }
        return buffer.toString();
    }

    /**
     * Write a file to output stream.
     * 
     * @param in file to be streamed out.
     * @param os output stream to which data will be copied.
     * 
     * @throws IOException upon error.
     */
    public static int writeFileToOutputStream(final File in, final OutputStream os) throws IOException {
        final FileInputStream fin = new FileInputStream(in);
        final BufferedInputStream bin = new BufferedInputStream(fin);
        final int CHUNK_SIZE = 1024;
        final byte[] buffer = new byte[CHUNK_SIZE];
        int len = 0, readBytes = 0;
        while ((len = bin.read(buffer)) > 0) {
            readBytes += len;
            os.write(buffer, 0, len);
            if (len < CHUNK_SIZE) {
                break;
            }
        }
        fin.close();
        return readBytes;
    }

    /**
     * Write file content into an output stream.
     * 
     * @param file input
     * @param out output stream where data will be written.
     * @param offset from where to start writingz
     * @param wvs receives asynchronous update on the transfer status
     * 
     * @return bytes copied.
     * 
     * @throws IOException upon error.
     */
    public static int writeFileToOutputStream(final File file, final OutputStream out, final long offset, final FileCopiedStatus wvs) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(offset);
        final int CHUNK_SIZE = 4096;
        int len = 0, readBytes = 0;
        byte[] buffer = new byte[CHUNK_SIZE];
        int tries = 0;
        while (true) {
            len = raf.read(buffer);
            tries++;
            if (len > 0) {
                readBytes += len;
                out.write(buffer, 0, len);
                // We are done if we could only read less than the buffer length
                if (len < CHUNK_SIZE) {
                    break;
                } else {
                    if (wvs != null) {
                        wvs.bytesCopiedSoFar(file, readBytes, CHUNK_SIZE, tries, false);
                    }
                }
            } else {
                len = 0;
                break;
            }
        }
        if (wvs != null) {
            wvs.bytesCopiedSoFar(file, readBytes, len, tries, true);
        }
        raf.close();
        return readBytes;
    }

    /**
     * Write file content into an output stream.
     * 
     * @param file input
     * @param out output stream where data will be written.
     * @param begPos from where to start writingz
     * @param len2Read position up to which to read
     * @param wvs receives asynchronous update on the transfer status
     * 
     * @return bytes copied.
     * 
     * @throws IOException upon error.
     */
    public static int writeFileToOutputStream(final File file, final OutputStream out, final long begPos, final long len2Read, final FileCopiedStatus wvs) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(begPos);
        int CHUNK_SIZE = 4096;
        int len = 0, readBytes = 0;
        byte[] buffer = new byte[CHUNK_SIZE];
        int tries = 0;
        final int len2Be2Copied = (int)(len2Read - begPos);
        while (true) {
            if ((len2Be2Copied - readBytes) < CHUNK_SIZE) {
                CHUNK_SIZE = len2Be2Copied - readBytes;
                if (CHUNK_SIZE == 0) {
                    break;
                }
                buffer = new byte[CHUNK_SIZE];
            }
            len = raf.read(buffer);
            tries++;
            if (len > 0) {
                readBytes += len;
                out.write(buffer, 0, len);
                if (len < CHUNK_SIZE) {
                    CHUNK_SIZE = len;
                    break;
                } else {
                    if (wvs != null) {
                        wvs.bytesCopiedSoFar(file, readBytes, CHUNK_SIZE, tries, false);
                    }
                }
            } else {
                CHUNK_SIZE = 0;
                break;
            }
        }
        if (wvs != null) {
            wvs.bytesCopiedSoFar(file, readBytes, CHUNK_SIZE, tries, true);
        }
        raf.close();
        return readBytes;
    }

    /**
     * Write the post key value pairs to the HTTPConnection.
     * 
     * @param conn HTTP Connection
     * @param params key value pairs
     * 
     * @throws IOException upon error.
     */
    public static OutputStreamWriter writeHttpPostParameters(final URLConnection conn, final Map params) throws IOException {
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        final Iterator iterator = params.keySet().iterator();
        final StringBuffer buffer = new StringBuffer();
        String key, value;
        while (iterator.hasNext()) {
            key = (String)iterator.next();
            value = (String)params.get(key);
            if (buffer.length() > 0) {
                buffer.append("&");
            }
            buffer.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
        writer.write(buffer.toString());
        writer.flush();
        return writer;
    }

    public static int yesNoCancel(final Component frm, final String question, final String title) {
        return JOptionPane.showConfirmDialog(frm, question, title, JOptionPane.YES_NO_CANCEL_OPTION);
    }

    /**
     * Rethrows the given throwable without the compiler requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
