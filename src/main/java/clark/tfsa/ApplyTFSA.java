/*
 * Runs a TripleFSAEngine over a word array that PrepareWord builds from a DOM node, and either
 * records or marks up each span the engine recognizes. Every entry point builds its engine from a
 * SettingsInfo. When given a text node, it moves to the parent and keeps the next sibling as the
 * end boundary for index calculation. Scans go left to right: a non-null label covering at least
 * one word consumes that span, and anything else advances by one word. Label counts go into a
 * shared table, and the multi-pass variant chains passes through word lists, writing only the last
 * pass to the tree.
 */
package clark.tfsa;

import clark.editor.ClarkEditor;
import clark.fa.execute.AbstractWord;
import clark.fa.execute.SegmentRec;
import clark.multiApply.MDefs;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.TFSAUndoEvent;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Document;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class ApplyTFSA
{

  /**
   * Records matches without calling markResult: each accepted span adds its label to segmentList
   * and its MarkResult indexes to indexList, so the two lists stay parallel, entry for entry.
   */
  public static void applyTFSAMark(Node node, SettingsInfo settings, String dtd,
                         LinkedList indexList, LinkedList segmentList)
  {
    AbstractWord[] word = PrepareWord.prepareWord(dtd, node,
                                                  ClarkEditor.MEMORY.getTokenizer(settings.getTokenizer()),
                                                  ClarkEditor.MEMORY.getFilter(settings.getFilter()),
                                                  settings.isNormalizing(),
                                                  settings.getCompiledEFData());
    int pointer = 0;
    // One-element array used as an out-parameter: tripleMatch writes the exclusive end of the span
    // it matched into nextPos[0].
    int[] nextPos = new int[1];
    TripleFSAEngine en = new TripleFSAEngine(settings.getMatchMode(),
                                             settings.getMatch(),
                                             settings.getBools()[0],
                                             settings.getBools()[1],
                                             settings.getFas());
    Node ends = null;
    // A text node cannot hold markup, so matching is indexed against its parent, and ends bounds
    // the range at the sibling that followed the text.
    if (node.getNodeType() == Node.TEXT_NODE)
    {
      ends = node.getNextSibling();
      node = node.getParentNode();
    }
    for (; pointer < word.length; )
    {
      String tokenValue = en.tripleMatch(word, pointer, 0, word.length,
                                         nextPos);
      // A span whose end equals its start is rejected; accepting it would leave pointer unchanged
      // and the loop would never end.
      if ( (tokenValue != null) && (pointer != nextPos[0]))
      {
        segmentList.add(tokenValue);
        indexList.add(MarkResult.getIndexes(word, pointer, nextPos[0], node, ends));
        pointer = nextPos[0];
      }
      else
        pointer++;
    }
  }


  /**
   * Single-pass variant that writes matches into the tree and returns whether anything was marked,
   * including a backtracking choice applied in applyArrayToTree.
   */
  public static boolean applyTFSA(String dtd, Node node,
                                  SettingsInfo settings,
                                  Hashtable statics,
                                  BacktrackStack stack)
  {
    // The flag is an array so that helper methods can set it and the caller sees the change.
    boolean[] anyChange = new boolean[1];
    anyChange[0] = false;
    AbstractWord[] word = PrepareWord.prepareWord(dtd, node,
                                                  ClarkEditor.MEMORY.getTokenizer(settings.getTokenizer()),
                                                  ClarkEditor.MEMORY.getFilter(settings.getFilter()),
                                                  settings.isNormalizing(),
                                                  settings.getCompiledEFData());
    TripleFSAEngine en = new TripleFSAEngine(settings.getMatchMode(),
                                             settings.getMatch(),
                                             settings.getBools()[0],
                                             settings.getBools()[1],
                                             settings.getFas());
    // Recording is enabled only here, so backtracking points can only arise from this entry point;
    // applyArrayToTree checks isBacktrackRecording before using the stack.
    if (settings.isUsingBacktracking())
    {
      en.enableBacktrackRecording();
    }
    Node ends = null;
    if (node.getNodeType() == Node.TEXT_NODE)
    {
      ends = node.getNextSibling();
      node = node.getParentNode();
    }
    return applyArrayToTree(anyChange, dtd, word, en, node, statics, ends,
                            stack);
  }

  /**
   * Multi-pass variant: set[0] produces a new word list, each later set[cnt] re-tokenizes that
   * list with statics[cnt], and only the final pass changes the tree. globalS collects label
   * counts across every pass.
   */
  public static boolean applyTFSA(String dtd, Node node,
                                  SettingsInfo[] set,
                                  LinkedList[] statics,
                                  Hashtable globalS)
  {
    SettingsInfo settings = set[0];
    Tokenizer tokenizer = ClarkEditor.MEMORY.getTokenizer(settings.getTokenizer());
    ClarkFilter filter = ClarkEditor.MEMORY.getFilter(settings.getFilter());
    AbstractWord[] word = PrepareWord.prepareWord(dtd, node, tokenizer,
                                                  filter,
                                                  settings.isNormalizing(),
                                                  settings.getCompiledEFData());
    boolean[] anyChange = new boolean[1];
    anyChange[0] = false;
    TripleFSAEngine en = new TripleFSAEngine(settings.getMatchMode(),
                                             settings.getMatch(),
                                             settings.getBools()[0],
                                             settings.getBools()[1],
                                             settings.getFas());
    Node ends = null;
    if (node.getNodeType() == Node.TEXT_NODE)
    {
      ends = node.getNextSibling();
      node = node.getParentNode();
    }
    LinkedList newWord = applyArrayToList(anyChange, word, en, globalS,
                                          dtd, node,
                                          node.getOwnerDocument(), ends);
    // Holds the previous pass's settings so that regenWord receives the normalizing flag that was
    // used to build the list it is rebuilding.
    SettingsInfo last = settings;
    AbstractWord[] newArrayWord = null;

    for (int cnt = 1; cnt < set.length; cnt++)
    {
      SettingsInfo curr = set[cnt];
      en.resetValue(curr.getMatchMode(), curr.getMatch(),
                    curr.getBools()[0], curr.getBools()[1],
                    curr.getFas());

      // the previous pass's tokenizer and filter are needed to regenerate the word list
      Tokenizer currTokenizer = ClarkEditor.MEMORY.getTokenizer(curr.getTokenizer());
      ClarkFilter currFilter = ClarkEditor.MEMORY.getFilter(curr.getFilter());
      newArrayWord = PrepareWord.regenWord(newWord, dtd,
          currTokenizer,
          currFilter,
          curr.isNormalizing(),
          node, curr.getCompiledEFData(),
          statics[cnt],
          tokenizer, filter,
          last.isNormalizing());
      last = curr;
      tokenizer = currTokenizer;
      filter = currFilter;
      // With three settings, cnt 1 turns its list into another list, and cnt 2 writes to the tree
      // with a null stack, so no backtracking point is ever pushed from this method.
      if (cnt + 1 == set.length)
      {
        return applyArrayToTree(anyChange, dtd,
                                newArrayWord, en, node, globalS, ends, null);
      }
      newWord = applyArrayToList(anyChange, newArrayWord, en, globalS, dtd,
                                 node, node.getOwnerDocument(), ends);
    }
    return false;
  }

  /**
   * Writes each accepted span into the tree and counts its label in localS, then, if a stack is
   * given and recording is on, offers alternative segmentations.
   */
  private static boolean applyArrayToTree(boolean[] control,
                                          String dtd,
                                          AbstractWord[] word,
                                          TripleFSAEngine en,
                                          Node node,
                                          Hashtable localS,
                                          Node ends,
                                          BacktrackStack stack)
  {
    int pointer = 0;
    int[] nextPos = new int[1];
    for (; pointer < word.length; )
    {
      String tokenValue = en.tripleMatch(word, pointer, 0, word.length,
                                         nextPos);
      if ( (tokenValue != null) && (nextPos[0] != pointer))
      {
        // If replaceFragment throws, the exception is discarded, the flag stays unset and the
        // label is not counted, because the count update comes after the call; the pointer still
        // skips the span.
        try
        {
          // A label equal to the literal \w after trimming is counted but produces no markup.
          if (!tokenValue.trim().equals("\\w"))
          {
            replaceFragment(node, ends, word, pointer, nextPos[0], dtd,
                            tokenValue, null);
            control[0] = true;
          }
          Object o = localS.get(tokenValue);
          if (o == null)
          {
            localS.put(tokenValue, new Integer(1));
          }
          else
            localS.put(tokenValue, new Integer(((Integer) o).intValue() + 1));
        }
        catch (Exception ex)
        {
        }
        pointer = nextPos[0];
      }
      else
        pointer++;
    }
    // The order matters: the choice point goes on the stack first and the undo event for the first
    // combination second, so the default choice is already applied while the alternatives stay
    // recorded.
    if (stack != null)
    {
      if (en.isBacktrackRecording())
      {
        en.produceCombinations();
        Vector backtracks = en.getBacktrackSegments();
        if (backtracks.size() > 0)
        {
          TFSABacktrackingPoint point = new TFSABacktrackingPoint(node, word,
              dtd, localS);
          point.setChoices(backtracks);
          stack.addEvent(MDefs.DIALOG_GRAMMAR, point);
          try
          {
            TFSAUndoEvent em = applyMarking(point, (SegmentRec[]) backtracks.
                                            elementAt(0));
            stack.addEvent(MDefs.DIALOG_GRAMMAR, em);
            control[0] = true;
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }

    }
    return control[0];
  }

  /**
   * Rewrites the word array into a list for the next pass: unmatched words and \w spans are copied
   * unchanged, and other spans are marked with results passed along, so MarkResult can add entries
   * for the marked fragment.
   */
  public static LinkedList applyArrayToList(boolean[] control,
                                            AbstractWord[] word,
                                            TripleFSAEngine en,
                                            Hashtable localS,
                                            String dtd,
                                            Node finalNode,
                                            Document doc,
                                            Node ends)
  {
    LinkedList results = new LinkedList();
    int pointer = 0;
    int[] nextPos = new int[1];
    for (; pointer < word.length; )
    {
      String tokenValue = en.tripleMatch(word, pointer, 0, word.length,
                                         nextPos);
      if ( (tokenValue != null) && (nextPos[0] != pointer))
      {
        // The size before this span allows a rollback: if results held 5 entries, marking added 2
        // and then threw, both are removed and words pointer through nextPos[0]-1 are copied in
        // their place.
        int before = results.size();
        try
        {
          if (tokenValue.trim().equals("\\w"))
          {
            for (int i = pointer; i < nextPos[0]; i++)
            {
              results.add(word[i]);
            }
          }
          else
          {
            replaceFragment(finalNode, ends, word, pointer, nextPos[0], dtd,
                            tokenValue, results);
            control[0] = true;
          }

          // Counting happens only when marking succeeded, since a failure jumps straight to the
          // catch block.
          Object o = localS.get(tokenValue);
          if (o == null)
          {
            localS.put(tokenValue, new Integer(1));
          }
          else
            localS.put(tokenValue, new Integer(((Integer) o).intValue() + 1));
        }
        catch (Exception ex)
        {
          while (results.size() > before)
          {
            results.removeLast();
          }
          for (int i = pointer; i < nextPos[0]; i++)
          {
            results.add(word[i]);
          }
        }
        pointer = nextPos[0];
      }
      else
      {
        results.add(word[pointer]);
        pointer++;
      }

    }
    return results;
  }

  /**
   * Maps the word range pos1 to pos2 onto tree positions bounded by ends, then hands them to
   * MarkResult together with the DTD resolved from memory and the node's owner document.
   */
  public static void replaceFragment(Node finalNode, Node ends,
                                     AbstractWord[] word,
                                     int pos1, int pos2, String dtd,
                                     String tokenValue,
                                     LinkedList listOfWord) throws Exception
  {
    MarkResult.markResult(finalNode,
                          MarkResult.getIndexes(word, pos1, pos2, finalNode, ends),
                          ClarkEditor.MEMORY.getDTD(dtd),
                          finalNode.getOwnerDocument(),
                          tokenValue, listOfWord);
  }

  /**
   * Applies one chosen combination of segments and returns an undo event describing the resulting
   * text changes; any exception from marking propagates to the caller.
   */
  public static TFSAUndoEvent applyMarking(TFSABacktrackingPoint point, SegmentRec[] choice) throws Exception
  {
    // We have to keep lists of the changes made to the TEXT Nodes of the sub-tree
    // of the parent. This is attempted in a similar way to the one done with the
    // usual operation.

    // 1) Create a list of the original state of the parent Node
    NodeList nl = point.getParent().getChildNodes();
    HashMap originalValues = new HashMap();
    for (int cnt = 0; cnt < nl.getLength(); cnt++)
    {
      // save the current state
      if (nl.item(cnt).getNodeType() != Node.ELEMENT_NODE)
      {
        // Only non-element children are snapshotted, keyed by the node itself with its toString
        // value, so that calculateChanges can compare them after marking.
        originalValues.put(nl.item(cnt),
                           nl.item(cnt).toString());
      }

    }
    // 2) Apply the selected combination

    TFSAUndoEvent em = null;

    for (int i = 0; i < choice.length; i++)
    {
      // Counts go into the point's own statistics table, the same localS table that was passed in
      // when the point was created.
      Object o = point.getStatistics().get(choice[i].segment);
      if (o == null)
      {
        point.getStatistics().put(choice[i].segment,
                                  new Integer(1));
      }
      else
        point.getStatistics().put(choice[i].segment,
                                  new Integer(((Integer) o).intValue() + 1));
      // Passing null as ends lets indexes run over the whole parent rather than stopping at a
      // former text node's sibling.
      replaceFragment(point.getParent(), null, point.getWord(),
                      choice[i].start, choice[i].end, point.getDTD(),
                      choice[i].segment, null);
    }
    // The event is built after every segment is applied, so it carries the complete choice and the
    // updated counts.
    em = new TFSAUndoEvent(choice, point.
                           getStatistics());
    // 3) Look at the output tree and the differences from step 1 and build a
    // list with the comparison
    em.calculateChanges(nl, originalValues,
                        point.getParent());
    return em;
  }
}
