package clark.constraints;

import clark.tokenizer.Toke;
import clark.w3c.dom.Node;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer of the choices of a ConstraintsChoiceDialog: a token shows its value, an element its
 * tag. The choice under the mouse or the keys is reported to the dialog, which shows its help.
 */
public class ConstListener extends DefaultListCellRenderer {
	private ConstraintsChoiceDialog dialog;

	public ConstListener(ConstraintsChoiceDialog dialog) {
		this.dialog = dialog;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		String text = "";
		if (value instanceof Toke) {
			text = ((Toke) value).getRealVal();
		} else if (value instanceof Node) {
			Node n = (Node) value;
			text = (n.getNodeType() == Node.ELEMENT_NODE) ? "<" + n.getNodeName() + ">" : n.getNodeValue();
		} else if (value != null) {
			text = value.toString();
		}
		if (isSelected && index >= 0 && value != null) {
			dialog.choiceSelectionChanged(value);
		}
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
