/*
 * Lets the user choose which open documents are synchronized, through a modal dialog with one
 * checkbox per document. The constructor lists documents by their combined corpus-and-document
 * name in sorted order, each box ticked if the document is already synchronized. Synchronize
 * writes each box's state into the set from getSyncInfo and closes the dialog. With fewer than two
 * documents no boxes are built, and showing the dialog only displays a notice.
 */
package clark.editor;

import clark.internalFiles.DocumentUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SyncDialog extends JDialog implements ActionListener {
    /**
     * Sized from the document count when the dialog is created, so it covers only the documents
     * open at that time.
     */
    JCheckBox[] boxes = new JCheckBox[ClarkEditor.MEMORY.getDocCount()];

    public SyncDialog () {
        super(ClarkEditor.clarkFrame, "Synchronize Documents", true);

        Object[] corpNames = new Object[boxes.length];

        // With fewer than two documents the constructor stops here, leaving an empty dialog that
        // setVisible will not show.
        if (boxes.length < 2)
            return;

        int j = 0;
        for (Enumeration en = ClarkEditor.MEMORY.getDocumentKeys(); en.hasMoreElements();) {

            Long docIndex = (Long) en.nextElement();

            String corpusAndDoc = DocumentUtils. unifyCorpusAndDoc
                    (ClarkEditor.MEMORY.getDocumentCorpusName(docIndex),
                     ClarkEditor.MEMORY.getDocumentDescription(docIndex));
            corpNames[j++] = corpusAndDoc;
        }
        // Sorting orders the boxes alphabetically by combined name. Each name is split back into
        // corpus and document to look up its index, so boxes[i] follows corpNames[i] rather than
        // enumeration order.
        Arrays.sort(corpNames);
        JPanel docPanel = new JPanel(new GridLayout(corpNames.length,1,0,0));
        docPanel.setBorder(BorderFactory.createTitledBorder
                ("Documents in editor"));
        for (int i = 0; i < corpNames.length; i++) {
            String unifiedCorpAndDoc = (String) corpNames[i];
            String[] corpAndDoc = DocumentUtils.splitCorpusAndDoc(unifiedCorpAndDoc);
            Long docIndex = ClarkEditor.MEMORY.getDocumentIndex(corpAndDoc[0], corpAndDoc[1]);
            boolean isSync = ClarkEditor.MEMORY.isSynchronized(docIndex);
            boxes[i] = new JCheckBox(unifiedCorpAndDoc, isSync);
            docPanel.add(boxes[i]);
        }

        JPanel p = new JPanel();
        JButton button = new JButton("Synchronize");
        button.addActionListener(this);
        p.add(button);
        button = new JButton("Cancel");
        button.addActionListener(this);
        p.add(button);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(docPanel), BorderLayout.CENTER);
        getContentPane().add(p, BorderLayout.SOUTH);

        this.pack();
        setLocationRelativeTo(getOwner());
    }

    public void setVisible (boolean visible) {
        if (!visible) {
            super.setVisible(false);
            return;
        }

        if (boxes.length < 2) {
            JOptionPane.showMessageDialog
                    (getOwner(), "At least 2 opened documents are reqiured for synchronization!",
                    "Not Enough Opened Documents", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        super.setVisible(true);

    }

    public void actionPerformed (ActionEvent ae) {
        if (ae.getActionCommand().equals("Synchronize")) {
            Set sync_Index_info = ClarkEditor.MEMORY.getSyncInfo();
            for (int i = 0; i < boxes.length; i++) {
                // The box label is the only link back to its document, resolved again through the
                // split corpus and document names.
                String[] corpAndDoc = DocumentUtils.splitCorpusAndDoc(boxes[i].getText());
                Long docIndex = ClarkEditor.MEMORY.getDocumentIndex(corpAndDoc[0], corpAndDoc[1]);
                if (boxes[i].isSelected()) {
                    sync_Index_info.add(docIndex);
                } else {
                    sync_Index_info.remove(docIndex);
                }
            }
            // Synchronizing needs at least two documents, so when only one ticked document remains
            // the whole set is cleared.
            if (sync_Index_info.size() < 2)
                sync_Index_info.clear();
            dispose();
        } else if (ae.getActionCommand().equals("Cancel")) {
            dispose();
        }
    }

}
