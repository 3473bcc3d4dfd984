/*
 * Main PopXeams window: a Swing frame that holds the settings for polling POP accounts, such as
 * the checking interval, web proxy details, email viewer command and rules profile id, along with
 * its user interface components. The settings are plain fields read and written through accessors.
 * Of these accessors, setEmailViewer alone adds logic, putting in a platform default when no
 * viewer is given. Closing the window does more than hide it: processWindowEvent lets the frame
 * handle the event first and then ends the whole process.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.gui.panel.EnhancedStatusBar;
import com.velronia.xeams.gui.label.UnderlinedLabel;
import com.velronia.xeams.gui.table.EmailSummaryTable;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * <p>Title: PopXeamsFrame</p>
 *
 * <p>Description: The main form of PopXeams.</p>
 */
public class PopXeamsFrame extends JFrame
{
  private boolean keepRunning;

  /**
   * Interval between checks of the POP accounts
   */
  private int checkingInterval;

  /**
   * Maximum size of an email
   */
  private int maxEmailSize;

  /**
   * Indicates whether automatic updates are enabled.
   */
  private boolean autoUpdate;

  /**
   * Defines whether the systems connects to the Internet via a web proxy.
   */
  private boolean webProxyEnabled;

  /**
   * Proxy host, user and password are stored as given with no checks, and proxyPort keeps Java's
   * default of 0 until setProxyPort is called.
   */
  private String proxyHost;
  private int proxyPort;
  private String proxyUser;
  private String proxyPwd;
  /**
   * Command for viewing an email. It starts as null, and setEmailViewer replaces a null or blank
   * value with a platform default rather than storing it.
   */
  private String emailViewer;

  /**
   * The thread that drives PopXeams to fetch emails from the POP servers
   */
  private Thread workerThread;

  /**
   * ID of the rules profile
   */
  private int rulesProfileId;

  private boolean initialJunkGridFill;

  /**
   * Name of the file that maps email files to profiles.
   */
  private String EMAILFILE_PROFILE_MAPPING_FILE;

  /**
   * list of Pop Profiles
   */
  private Vector popProfiles;

  // ------------------------------------ GUI Specific ------------------------------------------
  private JPanel contentPane;
  private JMenuBar jMenuBar1;
  private JMenu jMenuFile;
  private JMenuItem jMenuFileExit;
  private JMenu jMenuHelp;
  private JMenuItem jMenuHelpAbout;
  private JToolBar jToolBar;
  private JButton btnExit;
  private JButton btnCheck;
  private JToggleButton btnSuspend;
  private EnhancedStatusBar eStatusBar;
  private BorderLayout borderLayout1;
  private JPanel jPanel1;
  private BorderLayout borderLayout2;
  private JMenuItem mnuCheckNow;
  private JMenuItem mnuProfile;
  private JTabbedPane tbMain;
  private JPanel pnlClean;
  private JPanel pnlJunk;
  private JPanel pnlLog;
  private BorderLayout borderLayout3;
  private JScrollPane jScrollPane1;
  private JTextArea txtStatus;
  private JSplitPane jSplitPane1;
  private BorderLayout borderLayout4;
  private JPanel jPanel2;

  private JSplitPane jSplitPane2;
  private BorderLayout borderLayout5;
  private JPanel jPanel3;
  private BorderLayout borderLayout6;
  private JPanel jPanel4;
  private BorderLayout borderLayout7;
  private JPanel jPanel5;
  private JScrollPane jScrollPane4;
  private EmailSummaryTable grdGood;
  private JScrollPane scrJunk;
  private EmailSummaryTable grdJunk;
  private BorderLayout borderLayout8;
  private JPanel jPanel6;
  private JPanel jPanel7;
  private GridLayout gridLayout1;
  private GridLayout gridLayout2;
  private UnderlinedLabel lblGoodTo1;
  private UnderlinedLabel lblGoodCC1;
  private UnderlinedLabel lblGoodFrom1;
  private UnderlinedLabel lblGoodSubject1;
  private UnderlinedLabel lblGoodDate1;
  private JLabel lblGoodTo;
  private JLabel lblGoodCC;
  private JLabel lblGoodFrom;
  private JLabel lblGoodSubject;
  private JLabel lblGoodDate;
  private JCheckBox chkRenderHtml;
  private BorderLayout borderLayout9;
  private JPanel jPanel8;
  private JPanel jPanel9;
  private GridLayout gridLayout3;
  private GridLayout gridLayout4;
  private UnderlinedLabel lblJunkTo1;
  private UnderlinedLabel lblJunkCC1;
  private UnderlinedLabel lblJunkFrom1;
  private UnderlinedLabel lblJunkSubject1;
  private UnderlinedLabel lblJunkDate1;
  private JLabel lblJunkTo;
  private JLabel lblJunkCC;
  private JLabel lblJunkFrom;
  private JLabel lblJunkSubject;
  private JLabel lblJunkDate;
  private JButton btnFilter;
  private JTabbedPane jTabbedPane2;
  private JScrollPane jScrollPane2;
  private JScrollPane jScrollPane5;
  private JTextArea txtGoodReason;
  private JEditorPane txtGoodEmail;
  private JTabbedPane jTabbedPane3;
  private JScrollPane jScrollPane3;
  private JScrollPane jScrollPane6;
  private JEditorPane txtJunkEmail;
  private JTextArea txtJunkReason;
  private JMenuItem mnuManageProfiles;
  private JPopupMenu mnuPopupGrid;
  private JMenuItem ppmView;
  private JMenuItem ppmViewCode;
  private JMenuItem ppmRestore;
  private JMenuItem ppmPurge;
  private JMenuItem ppmPurgeAll;

  /**
   * Mapping of email file names to profiles
   */
  private Properties profileFileNameMapping;

  /**
   * These menu fields have no access modifier, so other classes in the same package can reach them
   * directly.
   */
  JMenu mnuEdit;
  JMenuItem jMenuItem1;
  JMenuItem jMenuItem2;
  JMenuItem jMenuItem3;
  JMenu jMenu2;
  JMenuItem jMenuItem4;
  JMenuItem mnuOptions;
  JMenuItem jMenuItem5;
  JMenuItem jMenuItem6;

  public final int getCheckingInterval()
  {
    return checkingInterval;
  }
  public final String getEmailViewer()
  {
    return emailViewer;
  }
  /**
   * Returns the Vector itself, not a copy, so a caller that changes it changes this frame's list
   * of POP profiles.
   */
  public final Vector getPopProfiles() { return popProfiles; }
  public final String getProxyHost()
  {
    return proxyHost;
  }
  public final int getProxyPort()
  {
    return proxyPort;
  }
  public final String getProxyPwd()
  {
    return proxyPwd;
  }
  public final String getProxyUser()
  {
    return proxyUser;
  }
  public final int getRulesProfileId()
  {
    return rulesProfileId;
  }
  public final boolean isAutoUpdate()
  {
    return autoUpdate;
  }
  public final boolean isWebProxyEnabled()
  {
    return webProxyEnabled;
  }


  /**
   * Overrides the superclass method to forcefully terminate the process
   *
   * @param event WindowEvent the window event
   */
  @Override
  protected void processWindowEvent(final WindowEvent event)
  {
    // The superclass call comes first, so registered window listeners and the default close
    // operation still see the event before the process ends.
    super.processWindowEvent(event);
    if(event.getID() == WindowEvent.WINDOW_CLOSING)
	{
	   // Ends the JVM with status 0, which stops every thread, including workerThread, whatever it
	   // is doing at that moment.
	   System.exit(0);
	}

  }

  public final void setAutoUpdate(boolean b)
  {
    this.autoUpdate = b;
  }
  public final void setCheckingInterval(int n)
  {
    this.checkingInterval = n;
  }
  public final void setEmailViewer(String s)
  {
    this.emailViewer = s;
    // Trimming first means that null, an empty string and an all-space string such as "   " all
    // pick a default. Any other value is kept unchanged.
    if (emailViewer == null || emailViewer.trim().length() == 0)
    {
        // User has not provided the name of email client to view the email.
        // Depending upon the operating system, we try to select the appropriate one for them.
        String os = System.getProperty("os.name");
        // The os.name value is lowercased and searched for "window", so a name such as "Windows"
        // matches and gets the fixed Windows program path below, while "Linux" does not.
        if(os.toLowerCase().indexOf("window") >= 0)
        {
            emailViewer = "C:/Program Files/Outlook Express/msimn.exe /eml:";
        }else
        {
            // Every operating system whose name lacks "window" gets this default.
            emailViewer = "/usr/bin/mozilla";
        }
    }
  }
  public final void setProxyHost(String s)
  {
    this.proxyHost = s;
  }
  /**
   * Stored without a range check; any int is accepted.
   */
  public final void setProxyPort(int n)
  {
    this.proxyPort = n;
  }
  public final void setProxyPwd(String s)
  {
    this.proxyPwd = s;
  }
  public final void setProxyUser(String s)
  {
    this.proxyUser = s;
  }
  public final void setRulesProfileId(int n)
  {
    this.rulesProfileId = n;
  }
  public final void setWebProxyEnabled(boolean b)
  {
    this.webProxyEnabled = b;
  }
}
