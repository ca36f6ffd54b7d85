/*
 * Runs a Swing terminal window that connects to a TCP socket, shows the text it receives and sends
 * the lines the user types. The frame builds its menus and a scrolling text area, asks the user
 * for an address:port, and opens the socket. It then starts a reader thread that appends each
 * received chunk to that same text area on the event thread. The Enter key action and the reader
 * share the text area and the offset of the last received text, so only characters typed after
 * that offset are sent. Both Exit and closing the window close the socket before ending the
 * process.
 */
package norsania;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Debug Communication Channel Terminal -- a simple terminal connected to
 * OcdRemote's DCC TCP/IP socket
 */
public class MainNorsaNiaFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    private JPanel contentPane;
    private BorderLayout contentPaneBorderLayout = new BorderLayout();
    private JMenuBar jMenuBar1 = new JMenuBar();
    private JMenu jMenuFile = new JMenu();
    private JMenuItem jMenuFileExit = new JMenuItem();
    private JMenu jMenuHelp = new JMenu();
    private JMenuItem jMenuHelpAbout = new JMenuItem();
    private JPanel DccCommLogPanel = new JPanel();
    private GridBagLayout DccCommLogPanelGridBagLayout = new GridBagLayout();
    private JTextArea DccCommLogJTextArea = new JTextArea();
    private JScrollPane DccCommLogJScrollPane = new JScrollPane( DccCommLogJTextArea );
    /**
     * Stays null when the connect fails, which the Exit and window-closing handlers check before
     * closing it.
     */
    Socket ocdremote_dcc_socket;
    /**
     * Non-null only after a successful connect; the Enter action tests it to decide between
     * sending and reporting no connection.
     */
    private OutputStreamWriter dcc_socket_out = null;
    private InputStreamReader dcc_socket_in = null;
    private QueryDccInputSocket_THREAD QueryDccSocketThread ;
    /**
     * Document offset where the user's next outgoing text begins; it is moved past each sent line,
     * each error message and, on Enter, past any received text.
     */
    private int text_entry_start ;

    public MainNorsaNiaFrame() {

        // Any exception from building the UI or connecting is only printed, and the frame is still
        // constructed.
        try {
            setDefaultCloseOperation(EXIT_ON_CLOSE);
            text_entry_start = 0 ;
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects before returning, so the constructor blocks on the address prompt and on the
     * connect attempt.
     */
    private void jbInit() throws Exception {


        String os_name = "" ;
        String localhost_name = "localhost" ;
        contentPane = (JPanel) getContentPane();
        contentPane.setLayout(contentPaneBorderLayout);
        setSize(new Dimension(650, 600));
        setTitle("Debug Communications Channel Terminal");
        jMenuFile.setText("File");
        jMenuFileExit.setText("Exit");
        jMenuFileExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {

                // A failure to close is only printed; the process exits either way.
                try {
                    if( ocdremote_dcc_socket != null )
                        ocdremote_dcc_socket.close();
                    }
                catch( IOException e ) {
                    System.out.println( "socket error" );
                    }

                    System.exit(0);


            }
        });

        jMenuHelp.setText("Help");
        jMenuHelpAbout.setText("About");
        jMenuHelpAbout.addActionListener(new MainNorsaNiaFrame_jMenuHelpAbout_ActionAdapter(this));


        jMenuBar1.add(jMenuFile);
        jMenuFile.add(jMenuFileExit);
        jMenuBar1.add(jMenuHelp);
        jMenuHelp.add(jMenuHelpAbout);
        setJMenuBar(jMenuBar1);
        // 
        // Communications Log JTextArea
        // 
        DccCommLogPanel.setLayout(DccCommLogPanelGridBagLayout);
        DccCommLogPanel.setBackground(UIManager.getColor("Panel.background"));
        DccCommLogPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        contentPane.add(DccCommLogPanel, BorderLayout.CENTER);
        // 
        // Text Entry Key Mapping -- "Enter" key sends the entered text
        // 
        final InputMap  DccCommLogInputMap     = DccCommLogJTextArea.getInputMap();
        final ActionMap DccCommLogActionMap    = DccCommLogJTextArea.getActionMap();
        // Binding ENTER here replaces the text area's default newline insertion; UserHitEnterKey
        // appends the newline itself before sending.
        DccCommLogInputMap.put( KeyStroke.getKeyStroke( "ENTER" ), "UserHitEnterKey" );
        DccCommLogActionMap.put( "UserHitEnterKey" , new UserHitEnterKey( this ));
        DccCommLogJTextArea.setSelectionColor( null ); 
    // Create a scrollbar for the text area.
        DccCommLogJScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // One cell spanning three columns with weights of 1.0 and BOTH fill, so the log grows with
        // the window; the 308 by 292 padding enlarges its minimum size inside 21-pixel insets.
        DccCommLogPanel.add(DccCommLogJScrollPane, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(21, 21, 21, 21), 308, 292));
    // 
    // close the socket and exit when the window is closed
    // 

        addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent ev ) {

                // Closes the socket before exiting, as the Exit menu item does.
                try {
                    if( ocdremote_dcc_socket != null )
                        ocdremote_dcc_socket.close();
                    }
                catch( IOException ioe ) {
                    System.out.println( "socket error" );
                    }

                    System.exit(0);
                }
            });


        os_name    = System.getProperty( "os.name" ) ;

        if( os_name.indexOf( "Linux" ) != -1 || os_name.indexOf( "linux" ) != -1 ) 
            localhost_name = "127.0.0.1" ;

        String netaddress = JOptionPane.showInputDialog( "Enter OcdRemote's DCC TCP/IP <Address>:<port>" , localhost_name + ":9888" );
        String address    = "" ;
        String port       = "" ;

        // UnknownHostException and ConnectException are subclasses of IOException, so they must be
        // caught before the combined IOException clause.
        try {
            address = netaddress.substring( 0 , netaddress.indexOf( ':' ));
            port    = netaddress.substring( netaddress.indexOf( ':') + 1 );

            if(( ocdremote_dcc_socket = new Socket( address , Integer.parseInt( port ))) != null ) {

                // No charset is given, so both streams use the platform default charset.
                dcc_socket_out = new OutputStreamWriter( ocdremote_dcc_socket.getOutputStream());
                dcc_socket_in  = new InputStreamReader ( ocdremote_dcc_socket.getInputStream());
                // The reader thread writes into the same text area the user types in.
                QueryDccSocketThread = new QueryDccInputSocket_THREAD( dcc_socket_in , DccCommLogJTextArea );
                QueryDccSocketThread.start();
                }
            }

        catch ( UnknownHostException e ) {
            DccCommLogJTextArea.append( "-> Unknown Host :" + address + " <-\n" );
            DccCommLogJTextArea.setSelectedTextColor( Color.RED );
            DccCommLogJTextArea.select( 0 , DccCommLogJTextArea.getLineEndOffset( 1 ));
            text_entry_start = DccCommLogJTextArea.getCaretPosition() ;
            }

        catch ( ConnectException e ) {
            DccCommLogJTextArea.append( "-> Unable to connect to " + netaddress + " <-\n" );
            DccCommLogJTextArea.setSelectedTextColor( Color.RED );
            DccCommLogJTextArea.select( 0 , DccCommLogJTextArea.getLineEndOffset( 1 ));
            text_entry_start = DccCommLogJTextArea.getCaretPosition() ;
            }

        catch ( NumberFormatException e ) {
            DccCommLogJTextArea.append( "-> Invalid port value : " + port + " <-\n" );
            DccCommLogJTextArea.setSelectedTextColor( Color.RED );
            DccCommLogJTextArea.select( 0 , DccCommLogJTextArea.getLineEndOffset( 1 ));
            text_entry_start = DccCommLogJTextArea.getCaretPosition() ;
            } 

        catch( IOException | StringIndexOutOfBoundsException e ) {
            DccCommLogJTextArea.append( "-> Invalid TCP/IP <Address>:<Port> : " + netaddress + " <-\n" );
            DccCommLogJTextArea.setSelectedTextColor( Color.RED );
            DccCommLogJTextArea.select( 0 , DccCommLogJTextArea.getLineEndOffset( 1 ));
            text_entry_start = DccCommLogJTextArea.getCaretPosition() ;
            }
        }

    void jMenuHelpAbout_actionPerformed(ActionEvent actionEvent) {

        MainNorsaNiaFrame_AboutBox dlg = new MainNorsaNiaFrame_AboutBox(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centers the dialog over the frame: a 650 by 600 frame at (100, 50) with a 300 by 200
        // dialog gives (175 + 100, 200 + 50) = (275, 250).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        // Modal, so setVisible blocks until the About box is closed.
        dlg.setModal(true);
        dlg.pack();
        dlg.setVisible(true);
        }

    //// -------------------------------------------------------------------------
    private static class UserHitEnterKey extends AbstractAction {
        private static final long serialVersionUID = 1L;
        final MainNorsaNiaFrame frame;
        
        private UserHitEnterKey(MainNorsaNiaFrame frame) {
            this.frame = frame;
        }

        /**
         * Sends everything from text_entry_start up to the caret, including the newline it
         * appends, then moves text_entry_start to the caret so the next Enter sends only newer
         * text.
         */
        public void actionPerformed( ActionEvent e ) {

            int line_count = frame.DccCommLogJTextArea.getLineCount() ;

            try {
                if( frame.dcc_socket_out != null && line_count > 0 ) {

                    frame.DccCommLogJTextArea.append( "\n" );
                    // Takes the larger offset so received text is never sent back: with a start of
                    // 10 and a last write at 25, entry starts at 25.
                    frame.text_entry_start = ( frame.text_entry_start > frame.QueryDccSocketThread.getLastWritePosition()) ? frame.text_entry_start :  frame.QueryDccSocketThread.getLastWritePosition();

                    // Nothing is sent when the caret lies before the entry start.
                    if( frame.text_entry_start <= frame.DccCommLogJTextArea.getCaretPosition()) {

                        // Selecting from start to caret is how the outgoing text is read; the
                        // selection is collapsed right after so nothing stays highlighted.
                        frame.DccCommLogJTextArea.select( frame.text_entry_start , frame.DccCommLogJTextArea.getCaretPosition());
                        String out_string = frame.DccCommLogJTextArea.getSelectedText() ;
                        frame.text_entry_start = frame.DccCommLogJTextArea.getCaretPosition() ;
                        frame.DccCommLogJTextArea.select( frame.DccCommLogJTextArea.getCaretPosition() , frame.DccCommLogJTextArea.getCaretPosition());
                        // The whole line is flushed at once so it reaches the socket on this
                        // Enter.
                        frame.dcc_socket_out.write( out_string.toCharArray());
                        frame.dcc_socket_out.flush();
                        }
                    }
                else {
                    // Reached when the connect failed; the start is moved past the message so it
                    // is never sent.
                    frame.DccCommLogJTextArea.append( "\n-> No Ouput Connection <-\n" );
                    frame.text_entry_start = frame.DccCommLogJTextArea.getCaretPosition() ;
                    }
                }

            catch( IOException ioe ) {
                // The start is moved past the error text so a later Enter does not send it.
                frame.DccCommLogJTextArea.append( "\n-> Output Socket Error <-\n" );
                frame.text_entry_start = frame.DccCommLogJTextArea.getCaretPosition() ;
                }
            }
        } 
    //// -------------------------------------------------------------------------
    static class QueryDccInputSocket_THREAD extends Thread {
        InputStreamReader dcc_in_socket ;
        JTextArea  DisplayJTextArea ;
        /**
         * Document length after this thread's last append; it is written by the runnables below
         * and read by the Enter action, all on the event thread.
         */
        int  end_text_position ;

        /**
         * Reused for every read; each chunk is copied out before the next read.
         */
        char[] in_buffer;

        public QueryDccInputSocket_THREAD( InputStreamReader in_socket , JTextArea jTextArea ) {
            dcc_in_socket = in_socket ;
            DisplayJTextArea = jTextArea ;
            end_text_position = 0 ;
            in_buffer       = new char[4096];
        }

        public int getLastWritePosition() {return end_text_position ;}

        public void run() {

            int chars_read ;

            try {
                while( true ) {

                    // Blocks until data arrives. A positive count is shown, -1 (end of stream)
                    // leaves the loop, and 0 just reads again.
                    if(( chars_read = dcc_in_socket.read( in_buffer , 0 , in_buffer.length )) > 0 ) {

                        // each chunk is handed to the UI thread on its own, so a later read cannot overwrite it
                        final String chunk = new String( in_buffer , 0 , chars_read );

                        SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                DisplayJTextArea.append( chunk );
                                // Recorded after the append, so the Enter action treats everything
                                // up to here as received text.
                                end_text_position = DisplayJTextArea.getDocument().getLength();
                                }
                            });
                        }
                    else if( chars_read == -1 ) {

                        break ;
                    }
                }
            }

            catch( IOException ioe ) {
                // a reset also ends the input, so it is reported as a close below
            }

            // Runs after end of stream or an IOException, and is queued after any chunks already
            // handed to the event thread.
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    DisplayJTextArea.append( "-> OcdRemote DCC Socket Closed <-" );
                    end_text_position = DisplayJTextArea.getDocument().getLength();
                }
            });
        }
    }
    // -----------------------------------------------------------------------------
}
