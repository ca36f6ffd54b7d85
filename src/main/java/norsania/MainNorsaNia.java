/*
 * Builds the main frame and shows it, queued onto the Swing event thread so all construction
 * happens there.
 */
package norsania;

import javax.swing.SwingUtilities;

/**
 * Starts the Debug Communications Channel Terminal.
 */
public class MainNorsaNia {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MainNorsaNiaFrame frame = new MainNorsaNiaFrame();
                frame.setVisible(true);
            }
        });
    }
}
