/*
 * Applies an XSLT stylesheet to a whole document, or locally to each node an XPath selects,
 * putting each result fragment in place of its source node. parseDOM reads a config document to
 * get the stylesheet name and, when the root's local attribute is "y", the XPath. xpath stays null
 * for whole-document mode. processDoc stores a result document and summary message, which the
 * getters return later. When backtracking is enabled, it pushes undo data onto the shared stack
 * that restoreDocument pops. processCurrentDoc hands the same work to XSLTExecutor for the
 * editor's documents.
 */
package clark.xslt;

import clark.common.DOMUtils;
import clark.editor.ClarkEditor;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.MDefs;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.multiApply.multitool.undo.XSLTUndoEvent;
import clark.w3c.dom.CharacterData;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

public class XSLTProcessor implements ClarkProcessor {
   private String transfName;
   private Document transf;
   private String xpath= null;
   private String resultMessage;
   private Document resultDoc;
   private int sourceMode;
   private boolean isSilentMode= false;
   private boolean undoRecording= false;
   private BacktrackStack undoEvents= null;

   /**
    * sourceMode must be set before parseDOM, because mode 2 skips reading the XPath, and the
    * parsed name is needed to load the stylesheet.
    */
   public XSLTProcessor(Document doc, int mode) throws Exception {
       sourceMode= mode;
       parseDOM(doc);
       transf= new XSLTManager().loadXSLT(transfName);
       if (transf == null)
          throw new Exception("XSLT document '" + transfName
             + "' not found.");
   }

   /**
    * A non-null xpath sends processDoc and processCurrentDoc down the local branch, not the
    * whole-document one.
    */
   public XSLTProcessor(Document stylesheet, String ssName) {
     transf= stylesheet;
     transfName= ssName;
     sourceMode= 2;
     //the dummy value for transforming whole file
     xpath= ""; 
   }

   public void parseDOM(Document doc) throws Exception {
      Element root= doc.getDocumentElement();
      LinkedList nodes= MainXPath.processXPath(
                                   "/transformation/text()",root);

      // A missing or whitespace-only text value counts as no stylesheet named.
      if ( nodes.size() == 0 || (nodes.getFirst().toString().trim().length() == 0)) {
         throw new Exception(
              "XSL transformation document not specified.");
      }
      else
         transfName= nodes.getFirst().toString().trim();

      if ( root.getAttribute("local").equals("y")) {
          if (sourceMode == 2) {
            xpath= "";
          }
          else {
             nodes= MainXPath.processXPath("/xpath/text()",root);
             if ( nodes.size() == 0 || nodes.get(0).toString().trim().length() == 0) 
               throw new Exception("XPath expression for local transformation"
                                                +" not specified.");
             else {
               xpath= nodes.get(0).toString().trim();
	       try {
	          // Any compile failure, including the thrown non-node-set exception, is rethrown with
	          // the invalid-XPath prefix, so the inner message ends up wrapped.
	          if ( MainXPath.compile(xpath).getReturnType() != 1 )
		     throw new Exception("Expression not evaluated as a node-set.");
	       } catch (Exception e) {
	          throw new Exception("Invalid XPath for local transformation:\n"
		                             + e.getMessage());
	       }
	    }           
	}
      }
	else xpath= null; //no local transf.
   }

    public boolean processDoc( Document d, String s, 
                                                String base ) {
	   if (transf == null) {
	      System.out.println("Transforormation is null!");
	      return false;
	   }

       if ( xpath==null) {  // not a partial xslt

          Document r= XSLTDialog.applyXSLT(d, transf);

          if (r == null)
              resultMessage= "No result produced.";
          else
              resultMessage= "Transformation is successful.";
              
          resultDoc= r;

          // Whole-document undo stores the original document itself, and restoreDocument hands it
          // back as is.
          if ( undoRecording) 
             undoEvents.addEvent(MDefs.DIALOG_XSLT, d);
       
          return (r ==null)? false : true;

       }

      // If it is a local xslt  
      resultDoc= d;
      // In local mode the input document is edited in place, so it doubles as the result.
      LinkedList srcNodes=  MainXPath.processXPath(xpath,
                                          d.getDocumentElement());
      
      if (srcNodes.size() == 0) {
         resultMessage= "No nodes selected for transforming.";
         return false;
      }

       int numApplied= 0, lost=0, ignored=0;       
       XSLTUndoEvent undoEvent= null;

       // One undo event collects every replacement of this call. It is pushed before the loop, so
       // it is on the stack even if a later transformation fails.
       if (undoRecording) {
              undoEvent= new XSLTUndoEvent();
              undoEvents.addEvent(MDefs.DIALOG_XSLT, undoEvent);
       }
         
      for (ListIterator it= srcNodes.listIterator(); it.hasNext();) { 
	 Node ctx= (Node)it.next();

         // if an element  node has been removed or its parent is not 
	 // an element node ...
	 if (!DOMUtils.isAlive(ctx)) {
	    lost++;
	    continue; 
	 }
	 // A node whose parent is not an element, such as the document element under its Document, is
	 // counted as ignored rather than replaced.
	 if ( ctx.getParentNode().getNodeType() != Node.ELEMENT_NODE) {
	    ignored++;
	    continue;
	 }

	 DocumentFragment df= null;
	 try {
	    df= XSLTEngine.processToFragment(ctx, transf);
	 }
	 catch (Exception e) {
	    resultMessage="Error During Tranformation: " + e.getMessage();
	    // Returning here leaves nodes already replaced in place and discards the counts.
	    return false;
	 }
	 // An empty fragment leaves the source node untouched and is not counted as applied.
	 if ( df.getFirstChild() == null) // empty frag;
	    continue;
	 
	 numApplied++;
	 Node parent= ctx.getParentNode();
	 
         // normalize the text nodes for correct update by 
	 // replaceChild() method
         df.normalizeTextNodes();
         String leftNodeContent= null, rightNodeContent= null;

         // With left sibling "ab" and a fragment starting with text "cd", the sibling becomes
         // "abcd" and the fragment's text node is dropped. The old content is kept for undo.
         Node leftNode= ctx.getPreviousSibling();

         // merge a leading text node of the fragment into the left text sibling
         if (leftNode != null && leftNode.getNodeType() == Node.TEXT_NODE
                && df.getFirstChild().getNodeType() == Node.TEXT_NODE) {
                leftNodeContent= leftNode.toString();
		CharacterData txt= (CharacterData)leftNode;
                txt.setData(leftNodeContent + df.getFirstChild().toString());
		df.removeChild(df.getFirstChild());
         }

         Node rightNode= ctx.getNextSibling();

         // merge a trailing text node of the fragment into the right text sibling
         if (df.getChildCount() > 0 && rightNode != null &&
               rightNode.getNodeType() == Node.TEXT_NODE
               && df.getLastChild().getNodeType() == Node.TEXT_NODE) {

            rightNodeContent= rightNode.toString();
		CharacterData txt= (CharacterData)rightNode;
		txt.setData(df.getLastChild().toString() + rightNodeContent);
	 
		df.removeChild(df.getLastChild());
         }

         // The prior sibling texts and both sibling references let the undo event reverse the
         // merges as well as the replacement.
         if (undoRecording)
            undoEvent.addEvent(leftNodeContent, rightNodeContent, 
                              leftNode, rightNode, ctx, df);

	 //add result fragment to the l-DOM;
	 parent.replaceChild(df, ctx);

         // Normalizing joins any adjacent text nodes the splice left behind.
         if ( parent.getNodeType() == Node.ELEMENT_NODE )
            ((Element)parent).normalize();
      }
      
      resultMessage=numApplied + " transformed; "
                                + ignored + " ignored; "
                                + lost + " lost";
      // The call succeeds only when at least one node was actually replaced.
      return numApplied > 0;
   }

    public boolean processCurrentDoc( LinkedList srcNodes) {
        if (transf == null) {
	   System.out.println("Transformation is null!");
	   return false;
	}

        XSLTExecutor transExec= new XSLTExecutor();
        // Whole-document mode transforms the editor memory's current document, found by its key.
        if ( xpath==null) {  // not a local xslt

           Long key= ClarkEditor.MEMORY.getCurrent();
           Document d= ClarkEditor.MEMORY.getDocument(key);
           return transExec.runTransform(d, transf, key); 
        }

        // srcNodes are resolved into target nodes according to sourceMode and the XPath.
        LinkedList nodes= UniversalProcessor.retrieveSource(
                                         srcNodes, sourceMode, xpath);
	if (nodes.size() == 0) {
	   // Silent mode suppresses only the warning dialog; the call still returns false.
	   if (!isSilentMode)
	      JOptionPane.showMessageDialog(ClarkEditor.clarkFrame,
		"The XPath expression: '" + xpath
		     + "' does not select any nodes!",
		"No Nodes Selected!", JOptionPane.WARNING_MESSAGE);

	   return false;
	}

        return transExec.runLocalTransform(nodes, transf, transfName); 
    }

    public Document getResult() {
       return resultDoc; 
    }
    
    public String getResultMessage() {
       return resultMessage;
    }

    public String getFinalResultMessage() {
       return resultMessage;
    }
    
    /**
     * After clearing, both process methods return false until a stylesheet is set again.
     */
    public void clearData() {
       transf= null;
       resultDoc= null;
    }

    public void setResultMode(int m) {
    }
        
    public void setSilentMode(boolean flag) {
      isSilentMode= flag;
    }

    public void setBackTrackingEnabled(boolean flag, BacktrackStack undoStack) {
       undoRecording= flag;
       undoEvents= undoStack;
    }
 
    public Document restoreDocument(Document lastResult, boolean[] shouldCorrupt){
      // This needs a stack set through setBackTrackingEnabled, and pops the most recent XSLT
      // entry.
      BacktrackStack.Entry ev= undoEvents.popEvent(MDefs.DIALOG_XSLT);
      shouldCorrupt[0]= true;
      // A Document entry comes from whole-document mode and is returned as the restored state.
      // Otherwise the node-level undo reverts the edits in place, and lastResult is returned.
      if (ev.event instanceof Document) {
         return (Document)ev.event;
      }
      else {
        ((XSLTUndoEvent)ev.event).recoverNodes();
         return lastResult;
      }
    }
    
}
