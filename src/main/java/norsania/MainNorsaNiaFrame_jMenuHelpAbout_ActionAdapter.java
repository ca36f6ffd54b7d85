/*
 * Forwards the About menu item's action events to the frame's handler, which shows the modal About
 * dialog centered over the frame.
 */
package norsania;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainNorsaNiaFrame_jMenuHelpAbout_ActionAdapter implements ActionListener {
    MainNorsaNiaFrame adaptee;

    MainNorsaNiaFrame_jMenuHelpAbout_ActionAdapter(MainNorsaNiaFrame adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent actionEvent) {
        adaptee.jMenuHelpAbout_actionPerformed(actionEvent);
    }
}
