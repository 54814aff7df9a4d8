/*
 * Drives the crash dialog end to end: each test starts it through FatalExitFrame.main, waits for
 * its frame to show, then clicks buttons, types keys or dispatches events and inspects components
 * found by name, label text or type. A security manager installed once for the class turns
 * System.exit into an ExitException and queues the status in EXITS, so exitCode can wait for the
 * exit and check its code. setUp clears the shared preference node and writes a fresh two-line
 * crash file, and tearDown disposes all windows and empties EXITS so one test's state does not
 * reach the next. Sending is tried against the stub report service on a free loopback port, or
 * against a port where nothing listens.
 */
package com.mathworks.fatalexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mathworks.mlwebservices.segv.V1.ws.ReportSegvService;

/**
 * Starts the crash dialog through FatalExitFrame.main, as the application does, and drives it on
 * the event dispatch thread. System.exit is caught by a security manager and its code recorded.
 */
public class FatalExitFrameTest
{
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("com.mathworks.fatalexit.resources.RES_FatalExitFrame");
    /**
     * Filled by checkExit on whatever thread calls System.exit and drained by exitCode and
     * tearDown; the blocking queue lets the test thread wait for an exit made on the event thread
     * or on the report thread.
     */
    private static final BlockingQueue<Integer> EXITS = new LinkedBlockingQueue<Integer>();
    /**
     * The user node that the Prefs stub writes to; clearing it before each test stops a never-send
     * choice or a saved address from hiding or filling controls in the next test.
     */
    private static final Preferences PREFS = Preferences.userRoot().node("/com/mathworks/services");

    private File crashFile;

    /**
     * Thrown from checkExit, so System.exit unwinds its caller instead of ending the JVM; a type
     * of its own lets the default handler stay quiet for these and still print other errors.
     */
    private static class ExitException extends SecurityException
    {
    }

    @BeforeClass
    public static void catchExits()
    {
        // An exit called on the event thread or another thread ends that call with an uncaught
        // ExitException, which is dropped here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof ExitException)) e.printStackTrace();
        });
        // Allows everything except exit: the two empty checkPermission overrides keep file,
        // network, property and AWT access working under the manager.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission permission) {}

            public void checkPermission(Permission permission, Object context) {}

            public void checkExit(int status)
            {
                // The status is queued before the throw, so exitCode still sees it even though the
                // exit never happens.
                EXITS.add(status);
                throw new ExitException();
            }
        });
    }

    /** The first start, whichever test makes it, runs under a Japanese default locale too. */
    @BeforeClass
    public static void startInJapanese()
    {
        Locale.setDefault(Locale.JAPAN);
    }

    @AfterClass
    public static void allowExits()
    {
        // Restores normal exits so the JVM running the tests can end when they are done.
        System.setSecurityManager(null);
    }

    @Before
    public void setUp() throws Exception
    {
        PREFS.clear();
        crashFile = File.createTempFile("crash", ".txt");
        // Two lines ending in \n; the details test expects them back with the platform line
        // separator, and the send test expects them unchanged in the saved report.
        Files.writeString(crashFile.toPath(), "Segmentation violation\nStack trace:\n");
    }

    @After
    public void tearDown() throws Exception
    {
        // Disposal runs on the event thread; the empty invokeAndWait that follows lets events it
        // queued, such as a window-closed exit, run before EXITS is cleared.
        SwingUtilities.invokeAndWait(() -> { for (Window window : Window.getWindows()) window.dispose(); });
        SwingUtilities.invokeAndWait(() -> {});
        EXITS.clear();
        crashFile.delete();
    }

    @Test
    public void startOpensTheCrashDialog() throws Exception
    {
        final FatalExitFrame frame = start(crashFile.getPath());
        assertEquals(TEXTS.getString("window.title"), frame.getTitle());
        assertEquals("Send", button(frame, ComponentName.SEND_BUTTON).getText());
        assertEquals("Close", button(frame, ComponentName.END_NOW_BUTTON).getText());
        assertEquals('C', button(frame, ComponentName.END_NOW_BUTTON).getMnemonic());
        assertTrue(button(frame, ComponentName.DETAILS_BUTTON).isShowing());
    }

    @Test
    public void noArgumentsPrintsUsageAndOpensNoWindow() throws Exception
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, so the usage text is there when
        // checked.
        System.setOut(new PrintStream(printed, true));
        try
        {
            FatalExitFrame.main(new String[0]);
            // Lets anything main queued on the event thread run first, so a window it opened would
            // already be showing for the check below.
            SwingUtilities.invokeAndWait(() -> {});
        }
        finally
        {
            // Restored in finally so a failing main cannot leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Usage: com.mathworks.fatalexit.FatalExitFrame crashFilePath"));
        assertNull(showing(ComponentName.FATAL_EXIT_FRAME.toString()));
    }

    @Test
    public void detailsTogglesTheCrashFileText() throws Exception
    {
        final FatalExitFrame frame = start(crashFile.getPath());
        final JTextArea text = (JTextArea) find(frame, ComponentName.DETAILS_TEXT_AREA.toString());
        assertFalse(text.isShowing());
        click(button(frame, ComponentName.DETAILS_BUTTON));
        await(() -> text.isShowing());
        final String eol = System.lineSeparator();
        // With a crash file /tmp/crash1.txt on Linux this is "Crash file
        // /tmp/crash1.txt:\n\nSegmentation violation\nStack trace:\n": a header line, an empty
        // line, then each file line ended by the platform separator.
        assertEquals("Crash file " + crashFile.getPath() + ":" + eol + eol + "Segmentation violation" + eol + "Stack trace:" + eol, text.getText());
        assertEquals("Details <<", button(frame, ComponentName.DETAILS_BUTTON).getText());
        click(button(frame, ComponentName.DETAILS_BUTTON));
        await(() -> !text.isShowing());
        assertEquals("Details >>", button(frame, ComponentName.DETAILS_BUTTON).getText());
        close(frame);

        // Appending .missing names no file, so the area holds the not-found message, which ends
        // with a full stop after the path.
        final FatalExitFrame missing = start(crashFile.getPath() + ".missing");
        assertEquals("Could not find the crash file " + crashFile.getPath() + ".missing.",
                ((JTextArea) find(missing, ComponentName.DETAILS_TEXT_AREA.toString())).getText());
    }

    @Test
    public void closeEnterEscapeAndClosingTheWindowExitWithZero() throws Exception
    {
        // First the Close button; then Enter and Escape are typed through Robot as real key
        // presses.
        close(start(crashFile.getPath()));

        final Robot robot = new Robot();
        for (int key : new int[] {KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE})
        {
            final FatalExitFrame frame = start(crashFile.getPath());
            // Robot keys go to whichever window has focus, so each round waits until the new frame
            // has it.
            await(() -> frame.isFocused());
            robot.keyPress(key);
            robot.keyRelease(key);
            assertEquals(0, exitCode());
        }

        final FatalExitFrame frame = start(crashFile.getPath());
        // Sent on the event thread as the window system would deliver a click on the close box.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals(0, exitCode());
    }

    @Test
    public void attemptToContinueShowsOnlyWhenLuckyAndExitsWith199() throws Exception
    {
        final FatalExitFrame plain = start(crashFile.getPath());
        assertNull(find(plain, ComponentName.ATTEMPT_TO_CONTINUE.toString()));
        assertFalse(hasLabel(plain, TEXTS.getString("label.ClickAttemptToContinue")));
        close(plain);

        // Options follow the crash path; -lucky adds the attempt-to-continue button, whose exit
        // status 199 differs from the 0 the other tests expect.
        final FatalExitFrame lucky = start(crashFile.getPath(), "-lucky");
        assertTrue(hasLabel(lucky, TEXTS.getString("label.ClickAttemptToContinue")));
        click(button(lucky, ComponentName.ATTEMPT_TO_CONTINUE));
        assertEquals(199, exitCode());
    }

    @Test
    public void neverSendIsSavedAndHidesReportingOnTheNextStart() throws Exception
    {
        final FatalExitFrame frame = start(crashFile.getPath());
        final Checkbox neverSend = (Checkbox) find(frame, ComponentName.NEVER_SEND_CHECKBOX.toString());
        for (boolean checked : new boolean[] {true, false, true})
        {
            // Checkbox.setState fires no item listeners, so the matching SELECTED or DESELECTED
            // ItemEvent is dispatched by hand on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                neverSend.setState(checked);
                neverSend.dispatchEvent(new ItemEvent(neverSend, ItemEvent.ITEM_STATE_CHANGED, neverSend,
                        checked ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            });
            // The default is the opposite of the expected value, so the check fails when nothing
            // was written; going true, false, true proves every change is stored, not only the
            // first.
            assertEquals(checked, PREFS.getBoolean("MatlabErrorLogNeverReportWSVO", !checked));
            assertEquals(!checked, button(frame, ComponentName.SEND_BUTTON).isEnabled());
        }
        close(frame);

        // The last state saved was true, so this start reads never-send and builds neither the
        // send controls nor their labels.
        final FatalExitFrame next = start(crashFile.getPath());
        assertNull(find(next, ComponentName.NEVER_SEND_CHECKBOX.toString()));
        assertNull(find(next, ComponentName.SEND_BUTTON.toString()));
        assertFalse(hasLabel(next, TEXTS.getString("label.CheckBoxToNeverSend")));
        assertFalse(hasLabel(next, TEXTS.getString("label.ClickToSend")));
    }

    @Test
    public void sendRejectsEmptyAndInvalidAddressesAndCancelSendsNothing() throws Exception
    {
        // A free port with nothing listening, so any report that got past the address checks would
        // not arrive.
        final FatalExitFrame frame = start(crashFile.getPath(), "-segvURL", "http://localhost:" + freePort() + "/");
        click(button(frame, ComponentName.SEND_BUTTON));
        // Each round looks the panel up again by its title once the error is dismissed, rather
        // than keeping a reference from the round before.
        Dialog panel = awaitDialog(TEXTS.getString("label.EmailAddress"));
        assertEquals("", field(panel, ComponentName.EMAIL_ADDRESS_TEXT_FIELD).getText());
        click(button(panel, ComponentName.SEND_EMAIL_OK));
        // The message is compared with the bundle text while the dialog is matched by a literal
        // English title.
        assertEquals(TEXTS.getString("error.EmptyEmailAddress"), dismiss(awaitDialog("Empty Email Address")));

        panel = awaitDialog(TEXTS.getString("label.EmailAddress"));
        field(panel, ComponentName.EMAIL_ADDRESS_TEXT_FIELD).setText("bob@");
        click(button(panel, ComponentName.SEND_EMAIL_OK));
        assertEquals("The email address bob@ is not valid.", dismiss(awaitDialog("Invalid Email Address")));

        panel = awaitDialog(TEXTS.getString("label.EmailAddress"));
        click(button(panel, ComponentName.SEND_EMAIL_CANCEL));
        await(() -> showing(TEXTS.getString("label.EmailAddress")) == null);
        assertTrue(frame.isShowing());
        assertNull(EXITS.poll(500, TimeUnit.MILLISECONDS));
        assertEquals("", PREFS.get("InternetE_mail", ""));
    }

    @Test
    public void sendPostsTheReportAndExitsWithZeroWhetherOrNotItArrives() throws Exception
    {
        // The stub service saves each posted report as a file in this new, empty folder, so
        // reading and counting its files shows what arrived.
        final File reports = Files.createTempDirectory("reports").toFile();
        final int port = freePort();
        // Starts the stub service in this JVM; its main returns only after the server is listening
        // on the port.
        ReportSegvService.main(new String[] {String.valueOf(port), reports.getPath()});
        // The answer may close the progress dialog at once, so its opening is recorded.
        final List<String> opened = new CopyOnWriteArrayList<String>();
        final AWTEventListener recorder = event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof Dialog) opened.add(((Dialog) event.getSource()).getTitle());
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(recorder, AWTEvent.WINDOW_EVENT_MASK);
        click(button(start(crashFile.getPath(), "-segvURL", "http://localhost:" + port + "/"), ComponentName.SEND_BUTTON));
        final Dialog panel = awaitDialog(TEXTS.getString("label.EmailAddress"));
        field(panel, ComponentName.EMAIL_ADDRESS_TEXT_FIELD).setText("bob@example.com");
        field(panel, ComponentName.REPRO_STEPS_TEXT_AREA).setText("Opened a file");
        click(button(panel, ComponentName.SEND_EMAIL_OK));
        assertEquals(0, exitCode());
        // Removed only after the exit, so the progress dialog opened during the send has been
        // recorded.
        Toolkit.getDefaultToolkit().removeAWTEventListener(recorder);
        assertTrue(opened.contains(TEXTS.getString("progressDialog.title")));
        assertEquals("bob@example.com", PREFS.get("InternetE_mail", ""));
        // Index 0 is the only report so far, since the folder started empty.
        final String report = Files.readString(reports.listFiles()[0].toPath());
        // The crash text keeps its \n line ends because the client sends the file's bytes
        // URL-encoded and the service decodes them unchanged.
        assertTrue(report, report.contains("Segmentation violation\nStack trace:\n") && report.contains("bob@example.com")
                && report.contains("Opened a file"));

        // The saved address fills the field; a service that cannot be reached still ends with 0.
        final FatalExitFrame frame = start(crashFile.getPath(), "-segvURL", "http://localhost:" + freePort() + "/");
        click(button(frame, ComponentName.SEND_BUTTON));
        final Dialog again = awaitDialog(TEXTS.getString("label.EmailAddress"));
        assertEquals("bob@example.com", field(again, ComponentName.EMAIL_ADDRESS_TEXT_FIELD).getText());
        click(button(again, ComponentName.SEND_EMAIL_OK));
        assertEquals(0, exitCode());
        // Still one file: the second send went to a port with no service, yet the process ended
        // with 0 as after the successful send.
        assertEquals(1, reports.listFiles().length);
    }

    @Test
    public void startUpSwitchesJapaneseToEnglishAndSetsTheSystemLookAndFeel() throws Exception
    {
        final Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        // Nimbus is set first so the check below shows that start-up replaced it with the system
        // look and feel.
        UIManager.setLookAndFeel(new NimbusLookAndFeel());
        try
        {
            assertEquals(TEXTS.getString("window.title"), start(crashFile.getPath()).getTitle());
            assertEquals(Locale.ENGLISH, Locale.getDefault());
            assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
        }
        finally
        {
            // Restored so tests after this one do not run under the English locale the start
            // switched to.
            Locale.setDefault(locale);
        }
    }

    private static FatalExitFrame start(String... args) throws Exception
    {
        FatalExitFrame.main(args);
        // main may show the frame later on the event thread, so its appearance is polled for up to
        // ten seconds.
        await(() -> showing(ComponentName.FATAL_EXIT_FRAME.toString()) != null);
        return (FatalExitFrame) showing(ComponentName.FATAL_EXIT_FRAME.toString());
    }

    private static void close(FatalExitFrame frame) throws Exception
    {
        click(button(frame, ComponentName.END_NOW_BUTTON));
        assertEquals(0, exitCode());
    }

    private static int exitCode() throws Exception
    {
        // Waits up to ten seconds for an exit, which may come from the event thread or the report
        // thread.
        final Integer code = EXITS.poll(10, TimeUnit.SECONDS);
        assertNotNull("the process did not exit", code);
        // Disposing the dialog before the exit queues its window-closed exit with 0: let it pass.
        SwingUtilities.invokeAndWait(() -> {});
        // Clearing after the drain drops any exit queued by the closing, so the next exitCode
        // waits for a new one.
        EXITS.clear();
        return code;
    }

    /** Clicks later on the event thread, since a click may open a modal dialog. */
    private static void click(AbstractButton button)
    {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Clicks the message dialog's button and returns its message. */
    private static String dismiss(Dialog dialog)
    {
        // The first JButton found depth-first in the option pane is clicked; the message is read
        // from the pane itself, not from its labels.
        final JOptionPane pane = (JOptionPane) find(dialog, null, JOptionPane.class);
        click((JButton) find(pane, null, JButton.class));
        return String.valueOf(pane.getMessage());
    }

    private static Dialog awaitDialog(String title) throws Exception
    {
        await(() -> showing(title) != null);
        return (Dialog) showing(title);
    }

    /** The showing window with this name, or this title for a dialog. */
    private static Window showing(String nameOrTitle)
    {
        // Window.getWindows also lists hidden and disposed windows, so isShowing keeps only those
        // on screen; the first match in that order is returned.
        for (Window window : Window.getWindows())
        {
            if (window.isShowing() && (nameOrTitle.equals(window.getName())
                    || window instanceof Dialog && nameOrTitle.equals(((Dialog) window).getTitle())))
            {
                return window;
            }
        }
        return null;
    }

    private static AbstractButton button(Container root, ComponentName name)
    {
        return (AbstractButton) find(root, name.toString());
    }

    private static JTextComponent field(Container root, ComponentName name)
    {
        return (JTextComponent) find(root, name.toString());
    }

    private static boolean hasLabel(Container root, String text)
    {
        return null != find(root, text, JLabel.class);
    }

    private static Component find(Container root, String name)
    {
        return find(root, name, Component.class);
    }

    /** The first component of this type with this name, or for a label this text; null matches any. */
    private static Component find(Container root, String name, Class<?> type)
    {
        for (Component child : root.getComponents())
        {
            // The label-text test lets hasLabel find unnamed labels by what they say; a matching
            // container is returned before its children are searched.
            if (type.isInstance(child) && (name == null || name.equals(child.getName())
                    || child instanceof JLabel && name.equals(((JLabel) child).getText())))
            {
                return child;
            }
            // Depth-first: a child container is searched fully before the next sibling is tried.
            final Component found = child instanceof Container ? find((Container) child, name, type) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port; the socket closes on return, so the port was
        // free when chosen but is not held.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 100 tries 100 ms apart, about ten seconds, then one last check so a condition met
        // during the final sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
