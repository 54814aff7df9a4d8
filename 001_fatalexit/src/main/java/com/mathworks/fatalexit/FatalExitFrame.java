/*
 * Shows a crash dialog after a fatal error and ends the process with an exit status chosen by the
 * user. main reads the crash-file path and flags on the event thread and runs the static setup
 * that loads the localized strings, the look and feel and the assistive technologies. It then
 * builds and shows the dialog; the strings are static and stay null until that setup has run, so
 * construction must come after it. The constructor reads the crash file into a hidden details pane
 * and builds labels and a button bar whose Send controls appear only when the stored never-report
 * preference is off. It also wires a SendReportPanel that uploads the report. Every way out
 * (Close, Escape, closing the window, the report callbacks, Attempt to Continue) goes through
 * exit, which disposes the dialog and calls System.exit on the event thread.
 */
package com.mathworks.fatalexit;

import com.mathworks.mlwebservices.segv.V1.ws.ReportSegv;
import com.mathworks.mlwebservices.segv.V1.ws.ReportSegvListener;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.plaf.PlafUtils;
import com.mathworks.services.Prefs;
import com.mathworks.util.PlatformInfo;

import java.awt.AWTError;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class FatalExitFrame extends JDialog implements ReportSegvListener
{
    /**
     * Preference key for the user's choice never to send reports; read once into fNeverSendEmail
     * and written again each time the checkbox changes.
     */
    private static final String MATLAB_ERROR_LOG_NEVER_REPORT_PREF = "MatlabErrorLogNeverReportWSVO";
    /**
     * Platform line separator, appended after the header and after each crash-file line in
     * readCrashFile.
     */
    private static final String EOL = System.getProperty("line.separator");

    /**
     * Preferred width in pixels shared by the separator and the details pane, so both ask pack for
     * the same width.
     */
    private static final int PREFERRED_WIDTH = 480;
    private static final int SPACING_STANDARD = 10;

    /**
     * Shared 10-pixel padding on all sides, used by the content box and by the icon-and-label
     * panel.
     */
    private static Border EMPTY_BORDER = BorderFactory.createEmptyBorder(SPACING_STANDARD, SPACING_STANDARD, SPACING_STANDARD, SPACING_STANDARD);

    /**
     * Localized texts, null until i18nSetup fills them from the bundle; if one lookup throws, the
     * ones after it stay null.
     */
    private static String ATTEMPT_TO_CONTINUE;
    private static String CLICK_CLOSE_TO_QUIT_MATLAB;
    private static String CLICK_DETAILS_FOR_ERROR_INFORMATION;
    private static String CLICK_ATTEMPT_TO_CONTINUE;
    private static String CLOSE;
    private static String COULD_NOT_FIND_DETAILS_FILE;
    private static String COULD_NOT_READ_DETAILS_FILE;
    private static String DETAILS_WHEN_CLOSED;
    private static String DETAILS_WHEN_OPEN;
    private static String MATLAB_CRASH_FILE;
    private static String MATLAB_HAS_ENCOUNTERED_A_FATAL_ERROR;
    private static String WINDOW_TITLE;
    private static String YOUR_DATA_MAY_HAVE_BEEN_LOST;
    private static String CHECK_BOX_TO_NEVER_SEND;
    private static String CLICK_TO_SEND;
    private static String SEND;
    private static String NEVER_SEND;
    /**
     * After i18nSetup, true only when the default locale is Japanese and the platform is a Mac.
     */
    private static boolean IS_JAPANESE;

    /**
     * Exit status used by Attempt to Continue in place of 0.
     */
    private static int CONTINUE_EXIT_CODE = 199;

    private final String fFileName;
    private final boolean fShowAttemptToContinueButton;

    /**
     * True while the details pane is hidden; set in createButtonBar and flipped on each Details
     * click.
     */
    private boolean fDetailsButtonClosed;
    private JComponent fDetailsComponent;
    private JSeparator fSeparator;
    /**
     * Null, like fNeverSendCheckbox, when the user had already opted out of reporting, because
     * createButtonBar then skips both.
     */
    private JButton fSendButton;
    private Checkbox fNeverSendCheckbox;
    private JButton fCloseButton;
    private JButton fDetailsButton;
    /**
     * Null unless the dialog was built with the continue button requested.
     */
    private JButton fAttemptToContinueButton;

    /**
     * Set during field initialization, before the constructor body runs, so createLabelPanel and
     * createButtonBar see it; later checkbox changes update the preference but not this field.
     */
    private final boolean fNeverSendEmail = Prefs.getBooleanPref(MATLAB_ERROR_LOG_NEVER_REPORT_PREF, false);

    /**
     * Stays null unless main received -segvURL with a value after it; handed to SendReportPanel at
     * construction.
     */
    private static String segvWSOverrideURL = null;

    /**
     * Loaded by i18nSetup after it has chosen the locale, so a Japanese default that it switches
     * to English reads the English texts.
     */
    private static ResourceBundle bundle;
    /**
     * Created last in the constructor, after the buttons; the Send button reaches it only on a
     * click, so by then the field is set.
     */
    private final SendReportPanel sendReportPanel;

    public SendReportPanel getSendReportPanel() {
        return sendReportPanel;
    }

    public FatalExitFrame(final String fileName, final boolean showAttemptToContinueButton)
    {
        // Relies on i18nSetup having run; otherwise the title is null.
        setTitle(WINDOW_TITLE);
        setName(ComponentName.FATAL_EXIT_FRAME.toString());
        fFileName = fileName;
        fShowAttemptToContinueButton = showAttemptToContinueButton;

        URL url = FatalExitFrame.class.getResource("/com/mathworks/fatalexit/resources/membrane_48.png");
        ImageIcon imageIcon = new ImageIcon(url);
        setIconImage(imageIcon.getImage());

        // Closing the window disposes it, which fires windowClosed below and so ends the process
        // with status 0.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent event)
            {
                closeAndEndGracefully();
            }
        });

        // Components must exist before the keystrokes and the default button refer to them and
        // before pack measures them.
        initComponents();
        configureKeyStrokes();
        // Enter activates Close by default, ending with status 0.
        getRootPane().setDefaultButton(fCloseButton);
        pack();
        // A null reference centers the dialog on the screen.
        setLocationRelativeTo(null);

        // The bundle adapter reads the static bundle at each call, and the report adapter forwards
        // to the static ReportSegv.reportFile. This dialog is passed twice, and both its
        // segvReported and segvFailedToReport callbacks end the process.
        sendReportPanel = new SendReportPanel(this, this, new ResourceBundleIntf() {
            public String getString(String key) {
                return bundle.getString(key);
            }
        }, new ReportSegvIntf() {
                public void reportFile(ReportSegvListener reportSegvListener, String fileName, String emailAddress, String reproSteps, String serviceUrl) {
                    ReportSegv.reportFile(reportSegvListener, fileName, emailAddress, reproSteps, serviceUrl);
                }
            },
                fFileName, segvWSOverrideURL);
    }

    /**
     * Calls dispose and System.exit only on the event dispatch thread; called elsewhere, it
     * reposts itself there, so the caller returns at once and the exit happens later.
     */
    private void exit(final int code)
    {
        if (true == SwingUtilities.isEventDispatchThread())
        {
            dispose();
            System.exit(code);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable() { public void run() { exit(code);}} );
        }
    }

    /**
     * overridden so that the to front and always on top actions can be done on the EDT AFTER setVisible has taken place
     */
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // Deferring always-on-top and toFront to a later event-thread task lets them act after the
        // window is shown; the task is queued on hide as well.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                FatalExitFrame.this.setAlwaysOnTop(true);
                FatalExitFrame.this.toFront();
            }
        });
    }

    private void initComponents()
    {
        // Separator and details pane are kept in fields because the Details button toggles their
        // visibility; they must exist before createContentPanel adds them.
        fSeparator = createSeparator();
        fDetailsComponent = createDetailsComponent();
        getContentPane().add(createContentPanel());
        setResizable(false);
    }

    private JComponent createContentPanel()
    {
        // Stacks the header, the separator and the details pane; the toggle keeps only one of the
        // last two visible.
        final Box panel = Box.createVerticalBox();
        panel.add(createIconsAndLabelComponent());
        panel.add(fSeparator);
        panel.add(fDetailsComponent);
        panel.setBorder(EMPTY_BORDER);
        return panel;
    }

    private JPanel createIconsAndLabelComponent()
    {
        final GridBagLayout layout = new GridBagLayout();
        final JPanel panel = new JPanel(layout);
        panel.setBorder(EMPTY_BORDER);

        // One constraints object is reused for all three cells, so values that are not reset carry
        // over; the button bar, for example, keeps the label panel's insets.
        final GridBagConstraints gbc = new GridBagConstraints();

        // Error icon
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(SPACING_STANDARD, SPACING_STANDARD, 0, 0);
        panel.add(createErrorIconLabel(), gbc);

        // Label panel
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(SPACING_STANDARD, SPACING_STANDARD, 0, SPACING_STANDARD);
        panel.add(createLabelPanel(), gbc);

        // Button panel
        gbc.gridx = 1;
        // Button bar sits below the labels in the second column, pushed to the lower right; the
        // icon column stays empty on this row.
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        panel.add(createButtonBar(), gbc);

        return panel;
    }

    /**
     * Each label is followed by a 10-pixel vertical gap, the last one included.
     */
    private void addLabelToBox(final Box box, final String text)
    {
        final JLabel label = new JLabel(text);
        // The derived plain font drops any bold style the look and feel gives labels.
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        box.add(label);
        box.add(Box.createVerticalStrut(SPACING_STANDARD));
    }

    /**
     * Message order is fatal error, possible data loss, optional reporting instructions, close,
     * optional continue, details.
     */
    private Box createLabelPanel()
    {
        Box panel = Box.createVerticalBox();
        addLabelToBox(panel, MATLAB_HAS_ENCOUNTERED_A_FATAL_ERROR);
        addLabelToBox(panel, YOUR_DATA_MAY_HAVE_BEEN_LOST);

        // If user hasn't opted out of error reporting, mention the reporting instructions
        if (false == fNeverSendEmail)
        {
            addLabelToBox(panel, CHECK_BOX_TO_NEVER_SEND);
            addLabelToBox(panel, CLICK_TO_SEND);
        }

        addLabelToBox(panel, CLICK_CLOSE_TO_QUIT_MATLAB);

        if (fShowAttemptToContinueButton)
        {
            addLabelToBox(panel, CLICK_ATTEMPT_TO_CONTINUE);
        }

        addLabelToBox(panel, CLICK_DETAILS_FOR_ERROR_INFORMATION);
        panel.setBackground(Color.BLUE);

        return panel;
    }

    /**
     * Builds the right-aligned row: glue, then the optional never-send checkbox and Send, Close,
     * the optional Attempt to Continue, and Details last. It also creates fDetailsButton and
     * resets fDetailsButtonClosed, which the details toggle depends on.
     */
    private Box createButtonBar()
    {
        final Action closeAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeAndEndGracefully();
            }
        };

        fDetailsButton = new JButton();

        fDetailsButtonClosed = true;
        fDetailsButton.addActionListener(detailsButtonActionListener());

        Box view = Box.createHorizontalBox();
        view.setAlignmentX(Component.RIGHT_ALIGNMENT);
        view.add(Box.createGlue());

        // Only add send button and checkbox if user hasn't opted out of error reporting
        if (false == fNeverSendEmail)
        {
            // Always starts unchecked, since this branch runs only when fNeverSendEmail is false.
            fNeverSendCheckbox = new Checkbox(NEVER_SEND, fNeverSendEmail);
            fNeverSendCheckbox.setName(ComponentName.NEVER_SEND_CHECKBOX.toString());

            fNeverSendCheckbox.setMaximumSize(new Dimension(10,20));

            fNeverSendCheckbox.addItemListener(neverSendItemListener());
            view.add(fNeverSendCheckbox);
            view.add(Box.createHorizontalStrut(SPACING_STANDARD));
            fSendButton = new JButton();
            fSendButton.addActionListener(sendEmailActionListener());
            setTextAndMnemonicAndName(SEND, fSendButton, ComponentName.SEND_BUTTON);
            view.add(fSendButton);
            view.add(Box.createHorizontalStrut(SPACING_STANDARD));
        }

        fCloseButton = new JButton(closeAction);
        setTextAndMnemonicAndName(CLOSE, fCloseButton, ComponentName.END_NOW_BUTTON);
        view.add(fCloseButton);
        view.add(Box.createHorizontalStrut(SPACING_STANDARD));

        // The Attempt To Continue button is only added when requested
        if (fShowAttemptToContinueButton)
        {
            final Action attemptToContinueAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    closeAndAttemptToContinue();
                }
            };

            fAttemptToContinueButton = new JButton(attemptToContinueAction);
            setTextAndMnemonicAndName(ATTEMPT_TO_CONTINUE, fAttemptToContinueButton, ComponentName.ATTEMPT_TO_CONTINUE);
            view.add(fAttemptToContinueButton);
            view.add(Box.createHorizontalStrut(SPACING_STANDARD));
        }

        setTextAndMnemonicAndName(DETAILS_WHEN_CLOSED, fDetailsButton, ComponentName.DETAILS_BUTTON);
        view.add(fDetailsButton);

        return view;
    }

    /**
     * Stores the new choice in the preferences at every change and disables Send while checked;
     * the rest of this dialog stays as it is, and the stored value takes effect when a later
     * dialog reads it at construction.
     */
    private ItemListener neverSendItemListener()
    {
        return new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                final boolean isSelected = fNeverSendCheckbox.getState();
                Prefs.setBooleanPref(MATLAB_ERROR_LOG_NEVER_REPORT_PREF, isSelected);
                fSendButton.setEnabled(!isSelected);
            }
        };
    }

    /**
     * Toggles the details pane. From the initial state, a click sets the flag to false, shows the
     * DETAILS_WHEN_OPEN text, reveals the pane, hides the separator, and pack grows the dialog; a
     * second click reverses each step.
     */
    private ActionListener detailsButtonActionListener()
    {
        return new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                fDetailsButtonClosed = !fDetailsButtonClosed;
                setTextAndMnemonicAndName(fDetailsButtonClosed ? DETAILS_WHEN_CLOSED : DETAILS_WHEN_OPEN, fDetailsButton, ComponentName.DETAILS_BUTTON);
                fDetailsComponent.setVisible(!fDetailsButtonClosed);
                fSeparator.setVisible(fDetailsButtonClosed);
                pack();
            }
        };
    }

    /**
     * Opens the report panel; the process then ends through segvReported or segvFailedToReport,
     * not here.
     */
    private ActionListener sendEmailActionListener()
    {
        return new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendReportPanel.show();
            }
        };
    }

    private void closeAndEndGracefully()
    {
        exit(0);
    }

    private void closeAndAttemptToContinue()
    {
        exit(CONTINUE_EXIT_CODE);
    }

    private JSeparator createSeparator()
    {
        final JSeparator separator = new JSeparator();
        // Zero preferred height, with the same width as the details pane.
        separator.setPreferredSize(new Dimension(PREFERRED_WIDTH, 0));
        return separator;
    }

    /**
     * Escape anywhere in the focused window ends with status 0, like Close.
     */
    private void configureKeyStrokes()
    {
        final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        final AbstractAction escAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
                closeAndEndGracefully();
            }
        };
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escAction);
    }

    private JComponent createDetailsComponent()
    {
        // The file is read during construction, so the shown text is whatever the file held at
        // that moment.
        final String text = readCrashFile(fFileName);
        final JTextArea textArea = new JTextArea(text, 20, 80);
        textArea.setName(ComponentName.DETAILS_TEXT_AREA.toString());
        textArea.setEditable(false);
        final JScrollPane scrollPane = new JScrollPane(textArea);
        // Starts hidden to match fDetailsButtonClosed being true.
        scrollPane.setVisible(false);
        // Width is forced to PREFERRED_WIDTH while the height computed for the 20-row area is
        // kept.
        scrollPane.setPreferredSize(new Dimension(PREFERRED_WIDTH, scrollPane.getPreferredSize().height));
        // A 10-pixel gap above a lowered bevel.
        scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(SPACING_STANDARD, 0, 0, 0), BorderFactory.createLoweredBevelBorder()));
        return scrollPane;
    }

    private JLabel createErrorIconLabel()
    {
        Icon icon;
        // Any failure loading the bundled image falls back to the look and feel's error icon.
        try
        {
            icon = new ImageIcon(FatalExitFrame.class.getResource(
                    "/com/mathworks/fatalexit/resources/dialog_error_48.png"));
        }
        catch (Throwable e)
        {
            icon = UIManager.getIcon("error_icon");
        }

        return new JLabel(icon);
    }

    /**
     * The text may carry a mnemonic marker: the displayed text has it removed and the button's
     * mnemonic is taken from it. The name lets the button be looked up by its ComponentName.
     */
    private void setTextAndMnemonicAndName(final String text, final JButton button, final ComponentName name)
    {
        button.setText(MJUtilities.exciseMnemonic(text));
        button.setName(name.toString());
        MJUtilities.setMnemonicFromText(button, text);
    }

    /**
     * Returns a header naming the file followed by each line plus a line separator. If the file
     * cannot be opened or read, the whole result, header and any text already read included,
     * becomes a localized error message.
     */
    private static String readCrashFile(final String fileName)
    {
        BufferedReader reader = null;
        String line;
        String text = MessageFormat.format(MATLAB_CRASH_FILE, new Object[]{fileName}) + ":" + EOL + EOL;
        try
        {
            reader = new BufferedReader(new FileReader(fileName));
            while ((line = reader.readLine()) != null)
            {
                text += line + EOL;
            }
        }
        catch (FileNotFoundException e)
        {
            // File missing or not openable; this catch must precede the IOException one because
            // FileNotFoundException is its subclass.
            text = MessageFormat.format(COULD_NOT_FIND_DETAILS_FILE, new Object[]{fileName});
        }
        catch (IOException e)
        {
            // Other read errors; the message also carries the exception text.
            text = MessageFormat.format(COULD_NOT_READ_DETAILS_FILE, new Object[]{fileName, e.toString()});
        }
        finally
        {
            // Closes only when opening succeeded; a failed close is printed and the text is still
            // returned.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return text;
    }

    /**
     * Must run before any dialog is built. The locale is chosen first because
     * ResourceBundle.getBundle uses the default locale: a Japanese default on a non-Mac platform
     * is switched to English before loading.
     */
    private static void i18nSetup()
    {
        IS_JAPANESE = Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());
        // Japanese is only kept on the Mac; other platforms switch the locale back to ENGLISH
        if (IS_JAPANESE && !PlatformInfo.isMacintosh())
        {
            Locale.setDefault(Locale.ENGLISH);
            IS_JAPANESE = false;
        }
        bundle = ResourceBundle.getBundle("com.mathworks.fatalexit.resources.RES_FatalExitFrame");
        // All lookups share one try, so a missing key stops the rest and leaves them null; the
        // error is only printed.
        try
        {
            ATTEMPT_TO_CONTINUE = bundle.getString("button.AttemptToContinue");
            DETAILS_WHEN_CLOSED = bundle.getString("button.DetailsWhenClosed");
            DETAILS_WHEN_OPEN = bundle.getString("button.DetailsWhenOpen");
            CLOSE = bundle.getString("button.Close");
            CLICK_ATTEMPT_TO_CONTINUE = bundle.getString("label.ClickAttemptToContinue");
            CLICK_CLOSE_TO_QUIT_MATLAB = bundle.getString("label.ClickCloseToQuitMATLAB");
            CLICK_DETAILS_FOR_ERROR_INFORMATION = bundle.getString("label.ClickDetailsForErrorInformation");
            MATLAB_CRASH_FILE = bundle.getString("label.MATLABCrashFile");
            MATLAB_HAS_ENCOUNTERED_A_FATAL_ERROR = bundle.getString("label.MATLABHasEncounteredAFatalError");
            WINDOW_TITLE = bundle.getString("window.title");
            COULD_NOT_FIND_DETAILS_FILE = bundle.getString("error.CouldNotFindDetailsFile");
            COULD_NOT_READ_DETAILS_FILE = bundle.getString("error.CouldNotReadDetailsFile");
            bundle.getString("error.SettingSystemLookAndFeel");
            YOUR_DATA_MAY_HAVE_BEEN_LOST = bundle.getString("label.YourDataMayHaveBeenLost");
            CLICK_TO_SEND = bundle.getString("label.ClickToSend");
            CHECK_BOX_TO_NEVER_SEND = bundle.getString("label.CheckBoxToNeverSend");
            SEND = bundle.getString("button.SendButton");
            NEVER_SEND = bundle.getString("button.NeverSend");
        }
        catch (Throwable e)
        {
            System.err.println("Error getting internationalized resources:" + e);
        }
    }

    /**
     * On Windows only, reads accessibility.properties and copies its screen_magnifier_present
     * value to the javax.accessibility system property unless that is already set. It then
     * instantiates each class named in assistive_technologies.
     */
    private static void loadAssistiveTechnologies()
    {
        try
        {
            if (!PlatformInfo.isWindows())
            {
                return;
            }
            final Properties accessibilityProperties = new Properties();
            AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {
                    try
                    {
                        // The relative path resolves against the working directory; any read
                        // failure leaves the properties empty, so no property is set and no class
                        // is loaded.
                        File file = new File("accessibility.properties");
                        FileInputStream in = new FileInputStream(file);
                        accessibilityProperties.load(in);
                        in.close();
                    }
                    catch (Exception ex)
                    {
                    }

                    if (System.getProperty("javax.accessibility.screen_magnifier_present") == null)
                    {

                        String magValue = accessibilityProperties.getProperty("screen_magnifier_present", null);
                        if (magValue != null)
                        {
                            System.setProperty("javax.accessibility.screen_magnifier_present", magValue);
                        }
                    }
                    return null;
                }
            });

            String classList = accessibilityProperties.getProperty("assistive_technologies", null);
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            if (classList != null)
            {
                // Class names are split on spaces or commas, so "x.First, y.Second" yields x.First
                // and y.Second.
                StringTokenizer parser = new StringTokenizer(classList, " ,");
                while (parser.hasMoreTokens())
                {
                    String className = parser.nextToken();

                    try
                    {
                        Class assistiveTechnologyClass;
                        // Falls back to Class.forName when no system class loader is returned.
                        if (loader != null)
                        {
                            assistiveTechnologyClass = loader.loadClass(className);
                        }
                        else
                        {
                            assistiveTechnologyClass = Class.forName(className);
                        }
                        assistiveTechnologyClass.newInstance();

                    }
                    catch (ClassNotFoundException e)
                    {
                        // Each failure becomes an AWTError, which the outer Throwable catch
                        // prints; the first failing class stops every class listed after it.
                        throw new AWTError("Assistive Technology not found: "
                                + className);
                    }
                    catch (InstantiationException e)
                    {
                        throw new AWTError("Could not instantiate Assistive" +
                                " Technology: " + className);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new AWTError("Could not access Assistive" +
                                " Technology: " + className);
                    }
                    catch (Exception e)
                    {
                        throw new AWTError("Error trying to install Assistive" +
                                " Technology: " + className + " " + e);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            System.out.println("Exception loading assistive technologies:" + t);
        }
    }

    /**
     * Order matters: the strings first, then the look and feel, both before main builds any
     * component, and the assistive technologies last.
     */
    private static void doMatlabLikeSetup()
    {
        i18nSetup();
        PlafUtils.setLookAndFeel();
        loadAssistiveTechnologies();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(final String[] args)
    {
        // Argument parsing, setup and construction all run on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                boolean showAttemptToContinueButton = false;

                // Without a crash-file path it prints the usage text and returns without building
                // a window.
                if (args.length < 1)
                {
                    System.out.println("Usage: com.mathworks.fatalexit.FatalExitFrame crashFilePath <-lucky> <-testing> <-segvURL url>");
                    System.out.println("\t-lucky: adds the Attempt to Continue button.\n" +
                            "\t-segvURL: provide an override URL for the segv service. Used for testing.\n");
                    return;
                }
                final String crashFilePath = args[0];
                // Remaining arguments match case-insensitively and unknown ones are ignored. For
                // {"crash.txt", "-lucky", "-segvURL"}, the continue button is shown, and the
                // trailing -segvURL has no value, so the override stays null.
                for (int i = 1; i < args.length; i++)
                {
                    final String arg = args[i];
                    if ("-segvURL".equalsIgnoreCase(arg))
                    {
                        i++;
                        if (i < args.length)
                        {
                            segvWSOverrideURL = args[i];
                        }
                    }
                    else
                    {
                    	if ("-lucky".equalsIgnoreCase(arg))
                    	{
                    		showAttemptToContinueButton = true;
                    	}
                    }

                }

                // Must come before the constructor, which reads the static strings and
                // segvWSOverrideURL.
                doMatlabLikeSetup();

                final FatalExitFrame fatalExitFrame = new FatalExitFrame(crashFilePath, showAttemptToContinueButton);
                fatalExitFrame.setVisible(true);
            }
        });
    }

    /**
     * Called when a report could not be sent; it ends with status 0, the same as a successful
     * report below.
     */
    @Override
    public void segvFailedToReport()
    {
        closeAndEndGracefully();
    }
    
    @Override
    public void segvReported()
    {
        closeAndEndGracefully();
    }    
    
}
