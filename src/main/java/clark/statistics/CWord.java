package clark.statistics;

/**
 * One counted entry of the statistics: the word (an element name or a text), the key value it
 * was grouped by, how often it occurred and whether it came from text.
 */
public class CWord {

    private String word;
    private String keyValue;
    private int counter;
    private boolean text;

    public CWord(String word, String keyValue, int counter, boolean text) {
        this.word = word;
        this.keyValue = keyValue;
        this.counter = counter;
        this.text = text;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isText() {
        return text;
    }
}
