package clark.editor.undo;

import clark.w3c.dom.Node;

/**
 *
 *  This class serves for recording changes in text data in a Text node or AttributeNode
 */
public class TextUndoEntry extends UndoEntry {

    /**
     * Packed log of acts. Each act is stored as its characters, then a length word carrying the
     * flag bits, then the position, so it takes text length + 2 slots. top is the first free slot.
     */
    int [] charData = new int [30];
    int top = 0;
    /**
     * Set in the length word when the act removed text.
     */
    private static int BIT_0 = 0x80000000;
    /**
     * Set in the length word when the act is paired with the one before it, so both are undone
     * together.
     */
    private static int BIT_1 = 0x40000000;

    TextUndoEntry(Node n) {
        this(n, -1);
    }
    
    TextUndoEntry(Node n, int num) {
        super(num, UndoEntry.TEXT_CHANGED, n, null, -1);
    }
    
/**
 *  This method records one operation changing text data. It provides storage expansion if necessary.
 *  @param pos - position of changed text
 *  @param text - substitute of string replaced
 *  @param remove - flag indicates replacement - if true then substring was removed
 */
    
    void putChangeAct(int pos, String text, boolean remove) {
        // Grows by at least 20 slots. E.g. pos 5 with removed "ab" appends 'a', 'b', 2|BIT_0, 5.
        if (charData.length - top < text.length()+3) {
            int newLen = Math.max(text.length()+3, 20);
            int [] aux = new int[charData.length + newLen];
            System.arraycopy(charData, 0, aux, 0, top);
            charData = aux;
        }
        for (int i = 0; i < text.length(); i++)
            charData[top++] = (int)text.charAt(i);
        charData[top] = text.length();
        if (remove) 
            charData[top] = charData[top] | BIT_0;
        top++;
        charData[top++] = pos;
    }
   
/**
 *  This method removes last change act. Storage is reduced if more than 100 slots are unused. It is used mainly in undo operation.
 */
    boolean removeLastChange() {
        if (top == 0) return true;
        // Drops the characters plus the length and position slots. Returns true once no acts
        // remain.
        top = top - decodeLength(charData[top-2]) - 2;
        if (top == 0) return true;
        // Shrinking by 90 still leaves more than 10 free slots. E.g. length 130 with top 20
        // becomes length 40.
        if (charData.length-top > 100) {
            int [] aux = new int[charData.length - 90];
            System.arraycopy(charData, 0, aux, 0, top);
            charData = aux;
        }
        return false;
    }
  /** Returns removal flag */
  boolean isLastChangeRemove() {
      return (charData[top-2] & BIT_0) != 0;
  }

  /** Returns true if the last change act is final */
  boolean isLastChangeFinal() {
      return (charData[top-2] & BIT_1) == 0;
  }

  /** This function is used for modification last change act. It signs that change is not finaly done yet.
   * First change act is signed as final */
 void setLastChangeNotFinal() {
      charData[top-2] |= BIT_1;
  }

  
  /** Returns String added/removed during last change act */
  String getLastChangeText() {
      int len = decodeLength(charData[top-2]);
      StringBuffer sbuf = new StringBuffer(len);
      while (len > 0) {
          // Reads the characters oldest first. With len 2 and top 4 these are slots 0 and 1.
          sbuf.append((char)charData[top - 2 - len]);
          len--;
      }
      return sbuf.toString();
  }
  
  /** Returns position of last change act */
  int getLastChangePos() {
      return charData[top-1];
  }
  
  boolean isRelevantNode(Node n) {
      return n == node;
  }
  
  boolean hasEvents() {
      return top > 0;
  }
  
  private int decodeLength(int c) {
    // Strips both flag bits from the last record's length word.
    return ~(BIT_0 | BIT_1) & charData[top - 2];
  }

}
