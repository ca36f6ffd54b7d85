/*
 * Builds a small dialog, owned by the given frame, that shows the product name above an OK button.
 * The constructor sets up the layout through jbInit, and both OK and the window's close control
 * dispose of the dialog.
 */
package norsania;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help > About box: shows the program's name; OK closes it.
 */
public class MainNorsaNiaFrame_AboutBox extends JDialog {
    private static final long serialVersionUID = 1L;

    private JPanel AboutPanel = new JPanel();
    private BorderLayout AboutPanelBorderLayout = new BorderLayout();
    private JLabel ProductNameJLabel = new JLabel();
    private JButton OkJButton = new JButton();

    public MainNorsaNiaFrame_AboutBox(Frame parent) {
        super(parent);
        // Setup errors are printed rather than thrown, so the dialog is still created, possibly
        // with an incomplete layout.
        try {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {

        setTitle("About");
        AboutPanel.setLayout(AboutPanelBorderLayout);
        // Ten pixels of empty space on each side keep the label and button away from the dialog's
        // edges.
        AboutPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        ProductNameJLabel.setText("Debug Communications Channel Terminal");
        OkJButton.setText("OK");
        OkJButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Disposing releases the window rather than just hiding it, so OK ends the dialog
                // the same way the close control does.
                dispose();
            }
        });
        // The centre region takes the spare space, so the label fills the dialog and the button
        // runs along its bottom edge.
        AboutPanel.add(ProductNameJLabel, BorderLayout.CENTER);
        AboutPanel.add(OkJButton, BorderLayout.SOUTH);
        getContentPane().add(AboutPanel);
    }
}
