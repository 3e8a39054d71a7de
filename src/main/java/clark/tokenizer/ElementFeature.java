package clark.tokenizer;

import clark.sort.keys.ClarkKey;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * The features of one element: its tokenizer ("" for the DTD's), whether its value is a number,
 * the keys (ClarkKey) that build its value and whether the tool settings or the user's keys apply.
 */
public class ElementFeature implements Serializable {

    private String tokenizer;

    private boolean isNumber;

    private LinkedList values;

    private boolean toolSettings;

    public ElementFeature(String tokenizer, boolean isNumber, LinkedList values, boolean toolSettings) {
        this.tokenizer = tokenizer;
        this.isNumber = isNumber;
        this.values = values;
        this.toolSettings = toolSettings;
    }

    public String getTokenizer() {
        return tokenizer;
    }

    public void setTokenizer(String tokenizer) {
        this.tokenizer = tokenizer;
    }

    public boolean getIsNumber() {
        return isNumber;
    }

    public void setIsNumber(boolean isNumber) {
        this.isNumber = isNumber;
    }

    public LinkedList getValues() {
        return values;
    }

    public void setValues(LinkedList values) {
        this.values = values;
    }

    public boolean getToolSettings() {
        return toolSettings;
    }

    public void setToolSettings(boolean toolSettings) {
        this.toolSettings = toolSettings;
    }

    /**
     * A copy with copies of the keys, so editing one leaves the other unchanged.
     */
    public ElementFeature cloneFeature() {
        LinkedList keys = new LinkedList();
        for (int i = 0; i < values.size(); i++) {
            ClarkKey k = (ClarkKey) values.get(i);
            keys.add(k.migrate(k.getMode()));
        }
        return new ElementFeature(tokenizer, isNumber, keys, toolSettings);
    }
}
