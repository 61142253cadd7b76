/*
 * Shows the local and server sync states side by side after a version conflict and records the
 * user's choice of which to continue with. The caller builds the dialog, calls setUserData with
 * both UserData snapshots, then makes it visible. setUserData splits each snapshot's XML blob into
 * lists, fills the version labels and the two read-only text panes, and keeps the parsed lists in
 * fields. Either button stores the server's version number and hides the dialog; the server button
 * first writes the server lists into the local database. The caller then reads getVersion, which
 * stays null if the window was closed without a choice.
 */
package org.dalbevo.databasesyncgui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.dalbevo.database.UserData.UserData;
import org.dalbevo.databaselocal.DatabaseLocal;
import org.dalbevo.databaselocal.XmlMyList;
import org.dalbevo.issuetracker.IssueTracker;
import org.dalbevo.issuetracker.IssueTrackerConstants;

/**
 * This dialog shows the local and the server state after a version
 * conflict. The user selects which one to use.
 */
public class SyncConflictDialog extends JDialog {
    private static final long serialVersionUID = 5439847706427189322L;
    
    /** Version number to continue with, set once the user has chosen */
    private Integer version = null;
    
    /**
     * Parsed lists from each snapshot, filled by setUserData; serverLists must be set before the
     * server button is pressed or storeLists would receive null.
     */
    private ArrayList<XmlMyList> localLists;
    private ArrayList<XmlMyList> serverLists;
    

    /**
     * Passing modal as true makes setVisible(true) block the caller until a button hides the
     * dialog, so getVersion can be read right after it returns.
     */
    public SyncConflictDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        
        //Add the icon
        ImageIcon img = new ImageIcon(getClass().getResource("/org/dalbevo/databasesyncgui/resources/Wheel16.png"));
        // Must run after initComponents, which sets the icon image to null; the opposite order
        // would leave the dialog without an icon.
        this.setIconImage(img.getImage());
        
        //Set the borders of the text panes to empty.
        LocalTextPane.setBorder(BorderFactory.createEmptyBorder());
        // initComponents sets these borders to null; an explicit empty border keeps the panes
        // borderless inside their scroll panes.
        ServerTextPane.setBorder(BorderFactory.createEmptyBorder());
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // jTextArea1, jScrollPane4 and jSeparator1 are created and configured here but never added
        // to either layout, so they are not displayed.
        jSeparator1 = new JSeparator();
        jScrollPane4 = new JScrollPane();
        jTextArea1 = new JTextArea();
        UseServerButton = new JButton();
        UseLocalButton = new JButton();
        jScrollPane1 = new JScrollPane();
        LocalTextPane = new JTextPane();
        jScrollPane3 = new JScrollPane();
        ServerTextPane = new JTextPane();
        VersionLabelL = new JLabel();
        VersionL = new JLabel();
        VersionS = new JLabel();
        jLabel7 = new JLabel();
        HeadPanel = new JPanel();
        Title = new JLabel();
        jScrollPane5 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jSeparator2 = new JSeparator();

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane4.setViewportView(jTextArea1);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(null);

        UseServerButton.setFont(UseServerButton.getFont());
        Mnemonics.setLocalizedText(UseServerButton, NbBundle.getMessage(SyncConflictDialog.class, "SyncConflictDialog.UseServerButton.text")); // NOI18N
        UseServerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UseServerButtonActionPerformed(evt);
            }
        });

        UseLocalButton.setFont(UseLocalButton.getFont());
        Mnemonics.setLocalizedText(UseLocalButton, NbBundle.getMessage(SyncConflictDialog.class, "SyncConflictDialog.UseLocalButton.text")); // NOI18N
        UseLocalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UseLocalButtonActionPerformed(evt);
            }
        });

        jScrollPane1.setFont(jScrollPane1.getFont());

        LocalTextPane.setEditable(false);
        // Borrowing the label background makes the read-only panes blend with the dialog rather
        // than look like input fields.
        LocalTextPane.setBackground(VersionLabelL.getBackground());
        LocalTextPane.setBorder(null);
        LocalTextPane.setFont(LocalTextPane.getFont());
        jScrollPane1.setViewportView(LocalTextPane);

        jScrollPane3.setFont(jScrollPane3.getFont());

        ServerTextPane.setEditable(false);
        ServerTextPane.setBackground(VersionLabelL.getBackground());
        ServerTextPane.setBorder(null);
        ServerTextPane.setFont(ServerTextPane.getFont());
        jScrollPane3.setViewportView(ServerTextPane);

        // All four header labels and the title use the inherited font, bolded and enlarged by 5
        // points.
        VersionLabelL.setFont(VersionLabelL.getFont().deriveFont(VersionLabelL.getFont().getStyle() | java.awt.Font.BOLD, VersionLabelL.getFont().getSize()+5));
        Mnemonics.setLocalizedText(VersionLabelL, NbBundle.getMessage(SyncConflictDialog.class, "SyncConflictDialog.VersionLabelL.text")); // NOI18N

        VersionL.setFont(VersionL.getFont().deriveFont(VersionL.getFont().getStyle() | java.awt.Font.BOLD, VersionL.getFont().getSize()+5));
        VersionL.setHorizontalAlignment(SwingConstants.RIGHT);
        // The bundle text is only a placeholder; setUserData replaces it with the local version
        // number.
        Mnemonics.setLocalizedText(VersionL, NbBundle.getMessage(SyncConflictDialog.class, "SyncConflictDialog.VersionL.text")); // NOI18N

        VersionS.setFont(VersionS.getFont().deriveFont(VersionS.getFont().getStyle() | java.awt.Font.BOLD, VersionS.getFont().getSize()+5));
        VersionS.setHorizontalAlignment(SwingConstants.RIGHT);
        // The text set here is later parsed with Integer.parseInt by both button handlers, so
        // setUserData must replace it with a numeric version before either button is pressed.
        Mnemonics.setLocalizedText(VersionS, NbBundle.getMessage(SyncConflictDialog.class, "SyncConflictDialog.VersionS.text")); // NOI18N

        jLabel7.setFont(jLabel7.getFont().deriveFont(jLabel7.getFont().getStyle() | java.awt.Font.BOLD, jLabel7.getFont().getSize()+5));
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(SyncConflictDialog.class, "SyncConflictDialog.jLabel7.text")); // NOI18N

        // Pure white header strip; jTextArea2 below copies this background so the wrapped
        // explanation blends into it.
        HeadPanel.setBackground(new Color(255, 255, 255));
        HeadPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        Title.setFont(Title.getFont().deriveFont(Title.getFont().getStyle() | java.awt.Font.BOLD, Title.getFont().getSize()+5));
        Mnemonics.setLocalizedText(Title, NbBundle.getMessage(SyncConflictDialog.class, "SyncConflictDialog.Title.text")); // NOI18N

        jScrollPane5.setBackground(new Color(255, 255, 255));
        jScrollPane5.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // With no scroll bars, the wrapped header text is clipped to the fixed 39 px height set in
        // the vertical layout.
        jScrollPane5.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane5.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane5.setViewportBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jScrollPane5.setFont(jScrollPane5.getFont());

        jTextArea2.setBackground(HeadPanel.getBackground());
        jTextArea2.setColumns(20);
        jTextArea2.setFont(jTextArea2.getFont());
        jTextArea2.setLineWrap(true);
        jTextArea2.setRows(5);
        jTextArea2.setText(NbBundle.getMessage(SyncConflictDialog.class, "SyncConflictDialog.jTextArea2.text")); // NOI18N
        jTextArea2.setWrapStyleWord(true);
        jTextArea2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jScrollPane5.setViewportView(jTextArea2);

        // Header layout: the title sits on its own row, with a trailing gap that can grow to push
        // it left, and the explanation text spans the full width beneath it.
        GroupLayout HeadPanelLayout = new GroupLayout(HeadPanel);
        HeadPanel.setLayout(HeadPanelLayout);
        HeadPanelLayout.setHorizontalGroup(
            HeadPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(HeadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(HeadPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(HeadPanelLayout.createSequentialGroup()
                        .addComponent(Title)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane5, Alignment.TRAILING))
                .addContainerGap())
        );
        HeadPanelLayout.setVerticalGroup(
            HeadPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(HeadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(Title)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Two equal-role columns separated by an 18 px gap: local label, version, pane and button
        // on the left, server ones on the right, with the header and separator spanning the full
        // width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(VersionLabelL)
                        .addPreferredGap(ComponentPlacement.RELATED, 198, Short.MAX_VALUE)
                        .addComponent(VersionL, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                    .addComponent(UseLocalButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, Alignment.LEADING))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(UseServerButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel7)
                        .addPreferredGap(ComponentPlacement.RELATED, 222, Short.MAX_VALUE)
                        .addComponent(VersionS, GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(2, 2, 2)
                        .addComponent(jScrollPane3)))
                .addContainerGap())
            .addComponent(HeadPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jSeparator2)
        );
        // The four version labels share a baseline row, and the two text panes grow vertically
        // (local pane preferred 322 px) while the buttons keep their natural height.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(HeadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(VersionLabelL)
                    .addComponent(VersionL)
                    .addComponent(jLabel7)
                    .addComponent(VersionS))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)
                    .addComponent(jScrollPane3))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(UseServerButton)
                    .addComponent(UseLocalButton))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes computed by the two GroupLayouts.
        pack();
    }


    /**
     * Keeps the local lists untouched and only records the server's version number from VersionS;
     * nothing is written to the local database here.
     */
    private void UseLocalButtonActionPerformed(ActionEvent evt) {
        version = Integer.parseInt(VersionS.getText());
        // Hiding rather than disposing keeps the object usable, so the caller can still call
        // getVersion after a modal setVisible(true) returns.
        this.setVisible(false);
    }

    private void UseServerButtonActionPerformed(ActionEvent evt) {
        version = Integer.parseInt(VersionS.getText());
        // Writes happen before the dialog hides, so when a modal caller resumes, the server lists
        // are already stored locally.
        storeLists(serverLists);
        this.setVisible(false);
    }

    /**
     * Both arguments must be non-null, with non-null version numbers; the version labels are
     * filled first because the button handlers read VersionS.
     */
    public void setUserData(UserData local, UserData server){
        VersionL.setText(local.getVersionNumber().toString());
        VersionS.setText(server.getVersionNumber().toString());
        
        // Lists are parsed once here and reused both for display and, on the server choice, for
        // storing.
        localLists = extractLists(local);
        serverLists = extractLists(server);
        
        LocalTextPane.setText("Last edited on Computer: " +
                local.getComputerName()+"\n\n"+
                extractListNamesAndDates(localLists)
                );
        ServerTextPane.setText("Last edited on Computer: " +
                server.getComputerName()+"\n\n"+
                extractListNamesAndDates(serverLists));
    }

    /**
     * Returns every well-formed list found in the snapshot; on an IOException the lists parsed so
     * far are returned, so the result may be partial or empty but is never null.
     */
    private ArrayList<XmlMyList> extractLists(UserData data) {
        ArrayList<XmlMyList> xmlLists = new ArrayList<XmlMyList>();
        //Read out all the lists
        try {
            // The UnsupportedEncodingException this constructor can throw is a subclass of
            // IOException, which is why the single catch below covers it.
            String xmlsAsString = new String(data.xmlData.toByteArray(), "UTF-8");
            // The zero-width lookahead splits just before each XML declaration and keeps it in the
            // piece; for example, two concatenated documents yield two strings, each starting with
            // its own declaration.
            String[] lists = xmlsAsString.split("(?=\\<\\?xml)");
            for(int i = 0; i <= lists.length-1; i++){
                // Empty input splits into a single empty string, which this check skips instead of
                // handing to the XML reader.
                if(!lists[i].isEmpty()){
                    InputStream s = new ByteArrayInputStream(lists[i].getBytes("UTF-8"));
                    XmlMyList myList = DatabaseLocal.readMyListFromStream(s);
                    // Lists without a Name are left out of the result, so extractListNamesAndDates
                    // can safely call trim on every Name.
                    if (myList.Name != null) {
                        xmlLists.add(myList);
                    } else {
                        //Damaged list
                        System.err.print(new Exception());
                    }
                }
            }
        } catch (IOException ex) {
            // Reported as a major issue rather than rethrown, so the dialog still opens, showing
            // whatever lists were read.
            IssueTracker.reportIssue(IssueTrackerConstants.MyPriority.Major, ex);
        }
        
        return xmlLists;
    }

    /**
     * Builds one line per list in the form "2024-01-31 14:05:00 - Name", in list order; an empty
     * list gives an empty string, leaving only the computer header in the pane.
     */
    private String extractListNamesAndDates(ArrayList<XmlMyList> list) {
        String output = "";
        // HH is the 24-hour clock, so afternoon times read like 14:05 rather than 02:05.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        Iterator<XmlMyList> iterator = list.iterator();
        while(iterator.hasNext()){
            XmlMyList next = iterator.next();
            // Name is trimmed for display only; the stored list keeps its original name.
            output += df.format(next.Updated) + " - " + next.Name.trim() + "\n";
        }
        
        return output;
    }

    /**
     * Returns the server version number after either button, or null if the dialog was closed
     * without a choice.
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * Writes each list in order through a fresh DatabaseLocal; an empty list writes nothing. It is
     * public, so callers may also store a chosen set directly.
     */
    public void storeLists(ArrayList<XmlMyList> list) {
        DatabaseLocal dbLocal = new DatabaseLocal();
        
        // Each list is written independently, so an exception part-way through leaves the earlier
        // lists already written.
        Iterator<XmlMyList> iterator = list.iterator();
        while(iterator.hasNext()){
            XmlMyList next = iterator.next();
            dbLocal.writeMyListToXML(next);
        }
    }

    private JPanel HeadPanel;
    private JTextPane LocalTextPane;
    private JTextPane ServerTextPane;
    private JLabel Title;
    private JButton UseLocalButton;
    private JButton UseServerButton;
    private JLabel VersionL;
    private JLabel VersionLabelL;
    private JLabel VersionS;
    private JLabel jLabel7;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JTextArea jTextArea1;
    private JTextArea jTextArea2;
}
