/*
 * Turns the window close button into the dialog's own "Exit" action, so closing the frame also
 * disposes it and saves modified tokenizers.
 */
package clark.tokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *  Default window listener for the Tokenizer dialog.
 */
class ExitOnCloseListener extends WindowAdapter {

    private final TokenizerEditor _tokeDialog;

    ExitOnCloseListener(TokenizerEditor td) {
        _tokeDialog = td;
    }

    public void windowClosing(WindowEvent we) {
        _tokeDialog.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Exit"));
    }
}
