/*
 * Modal dialog that shows a ColumnTableManager in a table with OK and Cancel buttons and tells the
 * caller whether the table edits should be applied.
 */
package clark.statistics;

import clark.extract.ColumnTableManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TokenizerFilterDialog extends JDialog implements ActionListener {

    //the dialog change the table , then needs to reloading the filter .
    private boolean change = false;

    /**
     * Because the dialog is modal, the constructor blocks in setVisible until a button closes it,
     * so needUpdate can be read right after construction.
     */
    public TokenizerFilterDialog(ColumnTableManager model, JDialog parent){
        super(parent, "Tokenizer Category Filter", true);
        JTable tab = new JTable(model);
        // The model itself receives header mouse clicks, and column reordering is disabled.
        tab.getTableHeader().addMouseListener(model);
        tab.getTableHeader().setReorderingAllowed(false);

        JScrollPane tabSP = new JScrollPane(tab);
        tabSP.setPreferredSize(new Dimension(600, 100));
        JPanel jp = new JPanel(new BorderLayout());
        JButton okB = new JButton("OK");
        this.getRootPane().setDefaultButton(okB);
        okB.addActionListener(this);
        JButton cancelB = new JButton("Cancel");
        cancelB.addActionListener(this);
        JPanel auxP = new JPanel();
        auxP.add(okB);
        auxP.add(cancelB);
        jp.add(tabSP, BorderLayout.NORTH);
        jp.add(auxP, BorderLayout.CENTER);
        getContentPane().add(jp);
        pack();
        setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    public boolean needUpdate(){
        return change;
    }

    /* implementation of ActionListener */
    public void actionPerformed(ActionEvent evt){
        // A JButton's action command defaults to its label, so only OK sets change; closing from
        // the window frame leaves it false.
        change = evt.getActionCommand().equals("OK");
        dispose();
    }
}
