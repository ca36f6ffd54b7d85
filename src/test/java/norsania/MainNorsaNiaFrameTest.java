/*
 * Each test launches the real program through start, which waits for the address dialog, answers
 * it and then waits for the frame. Every look at Swing state goes through onEdt, and await repeats
 * that check until it succeeds or 20 seconds pass. find and findShowing walk component trees by
 * predicate. A loopback ServerSocket plays the remote end, so a test can both write text to the
 * terminal and read back what the terminal sends.
 */
package norsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the terminal as a user does: the launcher starts it, the address dialog is answered,
 * keys are typed into the log and the menus are clicked. Needs a display (xvfb-run).
 */
public class MainNorsaNiaFrameTest {
    /**
     * Holds the frame most recently opened by start. closeFrame disposes of it after each test and
     * again before the next start.
     */
    private MainNorsaNiaFrame frame;

    @After
    public void closeFrame() throws Exception {
        if (frame != null)
            SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    public void aboutBoxIsModalCentredOverTheFrameAndOkClosesIt() throws Exception {
        // Any free port will do here, because only the Help menu is used.
        MainNorsaNiaFrame frame = start("127.0.0.1:" + unusedPort());
        // The click is queued rather than waited for, because showing a modal dialog blocks its
        // caller until the dialog closes, and invokeAndWait would hang here.
        SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(1).getItem(0).doClick());
        MainNorsaNiaFrame_AboutBox about = (MainNorsaNiaFrame_AboutBox) await(() -> findShowing(c -> c instanceof MainNorsaNiaFrame_AboutBox));
        assertTrue(about.isModal());
        // The expected location is the frame's origin plus half the difference in size; for
        // example, a 400x300 frame at (100,50) and a 200x100 box give (200,150).
        assertEquals(onEdt(() -> new Point((frame.getWidth() - about.getWidth()) / 2 + frame.getX(), (frame.getHeight() - about.getHeight()) / 2 + frame.getY())), onEdt(about::getLocation));
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(about, button("OK"))).doClick());
        await(() -> !about.isShowing());
    }

    @Test
    public void peerTextIsShownTypedLinesAreSentAndPeerCloseIsReported() throws Exception {
        // Port 0 picks any free port, on loopback with a backlog of 1; the terminal connects to
        // this socket as its remote target.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With these timeouts, accept and reads fail after 20 seconds instead of blocking the
            // test run.
            server.setSoTimeout(20000);
            JTextArea log = logOf(start("127.0.0.1:" + server.getLocalPort()));
            Socket peer = server.accept();
            peer.setSoTimeout(20000);
            Reader fromTerminal = new InputStreamReader(peer.getInputStream());
            peer.getOutputStream().write("target ready\n".getBytes());
            await(() -> log.getText().equals("target ready\n"));
            // With the caret at the start, the next arrival is still expected at the end of the
            // log rather than at the caret.
            SwingUtilities.invokeAndWait(() -> log.setCaretPosition(0));
            peer.getOutputStream().write("more\n".getBytes());
            await(() -> log.getText().equals("target ready\nmore\n"));
            SwingUtilities.invokeAndWait(() -> log.setCaretPosition(log.getText().length()));
            type(log, "help\n");
            // Reads exactly five characters: the four letters of "help" plus the newline sent on
            // Enter.
            assertEquals("help\n", read(fromTerminal, 5));
            type(log, "go\n");
            assertEquals("go\n", read(fromTerminal, 3));
            peer.close();
            // After the peer closes, the terminal is expected to append this notice to the log.
            await(() -> log.getText().endsWith("-> OcdRemote DCC Socket Closed <-"));
        }
    }

    @Test
    public void failedWriteIsReportedAndNextKeysDoNotReplaceIt() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(20000);
            JTextArea log = logOf(start("127.0.0.1:" + server.getLocalPort()));
            Socket peer = server.accept();
            // A linger time of 0 makes close reset the connection, so the terminal's later write
            // fails instead of going into a buffer.
            peer.setSoLinger(true, 0);
            peer.close();
            await(() -> log.getText().equals("-> OcdRemote DCC Socket Closed <-"));
            type(log, "help\n");
            type(log, "x");
            // The typed characters are echoed into the log, the error follows the failed Enter on
            // its own lines, and the next key is appended after it.
            assertEquals("-> OcdRemote DCC Socket Closed <-help\n\n-> Output Socket Error <-\nx", onEdt(log::getText));
        }
    }

    @Test
    public void connectErrorsAreShownInRedAndEnterWithoutConnectionSaysSo() throws Exception {
        // The port was free when probed and nothing listens on it, so the connection attempt
        // fails.
        int port = unusedPort();
        JTextArea log = assertRedError("127.0.0.1:" + port, "-> Unable to connect to 127.0.0.1:" + port + " <-\n");
        type(log, "help\n");
        // With no connection, Enter appends this notice after the echoed text.
        assertTrue(onEdt(log::getText).endsWith("\n-> No Ouput Connection <-\n"));
        assertRedError("127.0.0.1:x", "-> Invalid port value : x <-\n");
        // Names under .invalid are reserved so that they never resolve, which makes the host
        // lookup fail.
        assertRedError("no-such-host.invalid:9888", "-> Unknown Host :no-such-host.invalid <-\n");
    }

    /**
     * Starts a terminal with the given address, then checks that the log holds exactly the
     * message, selected from 0 to its length, with red as the selected-text colour. Returns the
     * log for further typing.
     */
    private JTextArea assertRedError(String netaddress, String message) throws Exception {
        JTextArea log = logOf(start(netaddress));
        assertEquals(message, onEdt(log::getText));
        assertEquals(Color.RED, onEdt(log::getSelectedTextColor));
        assertEquals(0, (int) onEdt(log::getSelectionStart));
        assertEquals(message.length(), (int) onEdt(log::getSelectionEnd));
        return log;
    }

    /** Starts the program through its launcher and answers the address dialog. */
    private MainNorsaNiaFrame start(String netaddress) throws Exception {
        // Disposes of any earlier frame first, so findShowing below cannot return a frame left
        // over from a previous start.
        closeFrame();
        MainNorsaNia.main(new String[0]);
        // The launcher first shows a dialog whose text field holds the default address, which the
        // next line asserts.
        JTextField field = (JTextField) await(() -> findShowing(c -> c instanceof JTextField));
        assertEquals("127.0.0.1:9888", onEdt(field::getText));
        // Setting the text and clicking happen in one event-thread task, so the OK handler reads
        // the new address.
        SwingUtilities.invokeAndWait(() -> {
            field.setText(netaddress);
            ((AbstractButton) find(SwingUtilities.getWindowAncestor(field), button("OK"))).doClick();
        });
        // Waits until the frame appears on screen after the dialog is answered.
        frame = (MainNorsaNiaFrame) await(() -> findShowing(c -> c instanceof MainNorsaNiaFrame));
        return frame;
    }

    private static JTextArea logOf(MainNorsaNiaFrame frame) throws Exception {
        return (JTextArea) onEdt(() -> find(frame, c -> c instanceof JTextArea));
    }

    /** Sends each character to the log as a key typed there; '\n' is a press of Enter. */
    private static void type(JTextArea log, String keys) throws Exception {
        // Enter goes out as a KEY_PRESSED event with VK_ENTER and every other character as
        // KEY_TYPED. Dispatching all keys in one event-thread task keeps them in order.
        SwingUtilities.invokeAndWait(() -> {
            for (char key : keys.toCharArray()) {
                if (key == '\n')
                    log.dispatchEvent(new KeyEvent(log, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, key));
                else
                    log.dispatchEvent(new KeyEvent(log, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key));
            }
        });
    }

    private static String read(Reader in, int length) throws Exception {
        char[] chars = new char[length];
        // Loops because a single read may return fewer characters than asked for; end of stream
        // (-1) fails the assertion.
        for (int got = 0, n; got < length; got += n)
            assertTrue((n = in.read(chars, got, length - got)) > 0);
        return new String(chars);
    }

    private static int unusedPort() throws Exception {
        // Binds a free loopback port and closes it at once, so nothing listens on the returned
        // number.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    private static Predicate<Component> button(String text) {
        return c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText());
    }

    /**
     * Depth-first search that tests root itself first, then its children in component order, and
     * returns the first match or null.
     */
    private static Component find(Component root, Predicate<Component> wanted) {
        if (wanted.test(root))
            return root;
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents()) {
                Component found = find(child, wanted);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Searches only windows that are showing, so disposed frames are skipped; a matching window's
     * tree is searched once to test it and again to return the match.
     */
    private static Component findShowing(Predicate<Component> wanted) {
        for (Window window : Window.getWindows())
            if (window.isShowing() && find(window, wanted) != null)
                return find(window, wanted);
        return null;
    }

    /**
     * Runs the probe on the event thread and returns its value; an exception thrown by the probe
     * surfaces from task.get wrapped in an ExecutionException.
     */
    private static <T> T onEdt(Supplier<T> probe) throws Exception {
        FutureTask<T> task = new FutureTask<>(probe::get);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Polls on the event thread until the probe gives a value other than null or false. */
    private static <T> T await(Supplier<T> probe) throws Exception {
        // Allows 20 seconds in total; each poll reads Swing state on the event thread and then
        // sleeps for 50 ms.
        long deadline = System.currentTimeMillis() + 20000;
        T value;
        // Any non-null value other than Boolean false ends the wait, so one helper serves both
        // true/false conditions and component lookups.
        while ((value = onEdt(probe)) == null || Boolean.FALSE.equals(value)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        return value;
    }
}
