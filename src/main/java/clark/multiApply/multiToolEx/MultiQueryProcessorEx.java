/*
 * Runs a script of query and control rows read from a DOM and logs each step as elements under a
 * parent element. parseDOM stores each row at the same index in two parallel arrays: the query
 * Element or ControlEx, and its label. runExecute then walks the rows with the program counter PC.
 * Each run of consecutive queries goes as one batch to MultiUniversalProcessorEx, which writes its
 * result into the two one-element arrays it shares with this class. Each control reads those
 * results, appends Control/Type/Position/Status/Jump_to elements, and moves PC. run waits for the
 * watcher dialog to become visible before executing, and the static stopper flag ends the loop
 * between steps.
 */
package clark.multiApply.multiToolEx;

import clark.editor.ClarkEditor;
import clark.internalFiles.DocumentManager;
import clark.internalFiles.DocumentUtils;
import clark.memory.DOMInfo;
import clark.multiApply.UniversalProcessor;
import clark.multiApply.multitool.Control;
import clark.multiApply.multitool.MultiToolUtils;
import clark.newDOM.ClarkText;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.xpath.AtomicObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JDialog;

public class MultiQueryProcessorEx implements Runnable {
    /**
     * BREAK is also what findLabel returns for the "<break>" target, and it marks a batch that did
     * not apply.
     */
    public final static short BREAK = -1;
    public final static short NOT_EXIST_DOCUMENTS = -1;
    public final static short NO_CHANGES = 0;
    // Program Counter
    private int PC = 0;
    /**
     * Holds an Element for each query row and a ControlEx for each control row; it is left null
     * for child elements with any other tag.
     */
    private Object[] querisAndControls;
    /**
     * Parallel to querisAndControls; an entry is the row's label attribute, and jump targets are
     * matched against these labels.
     */
    private String[] labels;
    private MultiUniversalProcessorEx processorEx;
    private StringBuffer finalMessage = new StringBuffer();
    /**
     * Result of getForIfApplied after the latest query batch. It stays -1 (BREAK) until a batch
     * has run, so an early IF_CHANGED fails and an early IF_APPLIED fails.
     */
    private short numberApply = -1;
    // saves the multy query type (NO_CHANGES || BREAK || NOT_EXIST_DOCUMENTS)
    public Integer[] isLastProcessQueryIsMulti = new Integer[1];
    // saves result when query is not multy (Boolean)
    public boolean[] isPreviousIsMultiQuery = new boolean[1];
    /**
     * Every Control log element is appended here, and the same element is passed to the processor
     * for each batch.
     */
    private Element parent = null;
    private JDialog watcher;
    /**
     * Static and volatile, so a stopProcess call from another thread is seen by the loop of every
     * instance.
     */
    protected static volatile boolean stopper = false;
    
    /**
     * Creates a Query Processor.
     * 
     * @param doc DOM of the document
     */
    public MultiQueryProcessorEx(Document doc, Element parent) throws Exception {
        this.parent = parent;
        // Starts as BREAK so that a control that reads the shared result before any multi query
        // has run sees "not applied".
        isLastProcessQueryIsMulti[0] = new Integer(BREAK);
        isPreviousIsMultiQuery[0] = false;
        // The processor gets the same array objects, so its writes into them are read here by the
        // IF_CHANGED and IF_APPLIED controls.
        processorEx = new MultiUniversalProcessorEx(isLastProcessQueryIsMulti, isPreviousIsMultiQuery, parent);
        // Parse the DOM
        parseDOM(doc);
    }

    /**
     * The index j of each element becomes its row; messages and Jump_to values show rows as PC +
     * 1, counting from one.
     */
    public void parseDOM(Document doc) throws Exception {
        LinkedList nodes = MainXPath.processXPath("/child::*", doc.getDocumentElement());

        querisAndControls = new Object[nodes.size()];
        labels = new String[nodes.size()];

        for (int j = 0; j < nodes.size(); j++) {
            Element node = ((Element) nodes.get(j));
            if (node.getTagName().equals("query"))
                loadQuery(node, j);
            else
                if (node.getTagName().equals("control"))
                    loadControl(node, j);
        }
        // Validation of the control targets against the labels runs once after every row is
        // loaded, so a jump can target a later row.
        checkControlsTarget(querisAndControls, labels);
    }

    /**
     * Copies the arrays into Vectors because MultiToolUtils.checkControlsTarget takes Vectors.
     */
    private void checkControlsTarget(Object[] querisAndControls, String[] labels) throws Exception {
        Vector vQuerisAndControls = new Vector();

        for (int i = 0; i < querisAndControls.length; i++) {
            vQuerisAndControls.add(querisAndControls[i]);
        }
        Vector vLabels = new Vector();

        for (int i = 0; i < labels.length; i++) {
            vLabels.add(labels[i]);
        }
        MultiToolUtils.checkControlsTarget(vQuerisAndControls, vLabels);
    }

    private void loadQuery(Element node, int j) {
        querisAndControls[j] = node;
        labels[j] = node.getAttribute("label");
    }

    /**
     * Rejects a type code of -1. IF and IF_NOT need a non-blank XPath that compiles, and every
     * type except DELETE needs a non-blank target. A DELETE therefore keeps an empty target, which
     * is never looked up because executeDeleteControl always advances to the next row.
     */
    private void loadControl(Element node, int j) throws Exception {
        ControlEx newControl;
        short type = ControlEx.decodeType(node.getAttribute("type"));

        if (type == -1)
            throw new Exception("Invalid Control type!");
        // Stays empty for every type except IF and IF_NOT.
        String xpath = new String();

        // IF or IF_NOT
        if ((type == 1) || (type == 2)) {
            // process XPath;
            xpath = node.getAttribute("xpath");
            if (xpath.trim().equals(""))
                throw new Exception("No conditional XPath for Control operator!");
            else
                // test XPath
                try {
                    MainXPath.compile(xpath);
                } catch (Exception e) {
                    throw new Exception("Invalid conditional XPath for Control operator!\n" + e.getMessage());
                }
        }
        String label = new String();
        label = node.getAttribute("label");
        String target = new String();

        if (type != ControlEx.DELETE_OP) {
            target = node.getAttribute("target");
            if (target.trim().length() == 0)
                throw new Exception("No target label for Control found!");
        }
        LinkedList documents = new LinkedList();

        // GOTO, IF_APPLIED, IF_CHANGED and IF_NOT_CHANGED have no documents
        if ((type == 5) || (type == ControlEx.IF_APPLIED_OP) || (type == 3) || (type == 4))
            ;
        else {
            // The text nodes are replaced in place by their string values, so the list holds only
            // Strings when it reaches ControlEx.
            documents = MainXPath.processXPath("child::Documents/document/text()", node);
            if (documents.size() == 0)
                throw new Exception("No documents for control!");
            else {
                // get the name of the documents
                for (int i = 0; i < documents.size(); i++)
                    documents.set(i, ((ClarkText) documents.get(i)).getNodeValue());
            }
        }
        // create a new Control
        newControl = new ControlEx(type, xpath, target, documents);
        querisAndControls[j] = newControl;
        labels[j] = label;
    }

    /**
     * Executes queries and controls until the end is reached or the process is stopped.
     */
    public Integer runExecute() {
        // The loop ends when PC reaches the row count. updatePC sets that value for a "<break>"
        // target, and findLabel returns it for an unknown label.
        while (!stopper && (PC != querisAndControls.length)) {
            if (querisAndControls[PC] instanceof Control)
                // execute the control at the current position
                finalMessage.append(executeControl(addControl(parent)));
            else
                // execute all queris from previous control to this control
                executeQueris(parent);
        }
        return isLastProcessQueryIsMulti[0];
    }

    private String executeControl(Element control) {
        ControlEx ctrl = (ControlEx) querisAndControls[PC];

        // add Control type to DOM
        addControlType(ctrl.type, control);
        // adds Controls position to DOM before operator is processed!!
        addControlsPosition(PC + 1, control);
        switch (ctrl.type) {
        case 1: // IF
            return executeIfXPathControl(ctrl, true, control);
        case 2: // IF_NOT
            return executeIfXPathControl(ctrl, false, control);
        case 3: // IF_CHANGED
            return executeIfChangedControl(ctrl, true, control);
        case 4: // IF_NOT_CHANGED
            return executeIfChangedControl(ctrl, false, control);
        case 5: // GOTO
            return executeGotoControl(ctrl, control);
        case ControlEx.EXIST_OP:
            return executeExistControl(ctrl, control);
        case ControlEx.DELETE_OP:
            return executeDeleteControl(ctrl, control);
        case ControlEx.IF_APPLIED_OP:
            return executeAppliedControl(ctrl, control);
        default:
            return "";
        }
    }

    /**
     * Takes numberApply unless the previous batch was a multi query; in that case it takes the
     * shared code. BREAK and NO_CHANGES both count as "not changed", and any other value counts as
     * "changed". orderType true succeeds on changed, false on not changed. For example, a multi
     * query returning 0 makes IF_CHANGED fail and move to the next row, while IF_NOT_CHANGED
     * succeeds and jumps to its target.
     */
    private String executeIfChangedControl(ControlEx ctrl, boolean orderType, Element node) {
        short queryValue = numberApply;
        StringBuffer message = new StringBuffer();

        // check type of control
        if (orderType)
            message.append("\n=============================\nProcessing If Changed Control at row " + (PC + 1) + "\n");
        else
            message.append("\n=============================\nProcessing If Not Changed Control at row " + (PC + 1) + "\n");
        // if previous query (not control) was controller
        if (isPreviousIsMultiQuery[0])
            queryValue = (isLastProcessQueryIsMulti[0]).shortValue();
        if (queryValue != BREAK) {
            if (queryValue != NO_CHANGES) {
                if (orderType) {
                    message.append("Status Control : has succeeded.\n");
                    addControlResult(true, node);
                    updatePC(true, ctrl, message);
                } else {
                    message.append("Status Control : has failed.\n");
                    addControlResult(false, node);
                    updatePC(false, ctrl, message);
                }
            } else if (orderType) {
                message.append("Status Control : has failed.\n");
                addControlResult(false, node);
                updatePC(false, ctrl, message);
            } else {
                message.append("Status Control : has succeeded.\n");
                addControlResult(true, node);
                updatePC(true, ctrl, message);
            }
        } else {
            if (orderType) {
                message.append("Status Control : has failed.\n");
                addControlResult(false, node);
                updatePC(false, ctrl, message);
            } else {
                message.append("Status Control : has succeeded.\n");
                addControlResult(true, node);
                updatePC(true, ctrl, message);
            }
        }
        if (orderType)
            message.append("Jump to " + (PC + 1) + " row.\n" + "End If Changed Control.\n=============================\n");
        else
            message.append("Jump to " + (PC + 1) + " row.\n" + "End If Not Changed Control.\n=============================\n");
        // After a "<break>" jump, PC equals the row count, so Jump_to holds row count + 1.
        addControlsPositionJump(PC + 1, node);
        return message.toString();
    }

    /**
     * Uses the same choice of value as the IF_CHANGED control, but only BREAK fails. NO_CHANGES
     * (0) still counts as applied and jumps to the target.
     */
    private String executeAppliedControl(ControlEx ctrl, Element node) {
        short queryValue = numberApply;
        StringBuffer message = new StringBuffer();

        message.append("\n=============================\nProcessing If Applied Control at row " + (PC + 1) + "\n");
        if (isPreviousIsMultiQuery[0])
            queryValue = (isLastProcessQueryIsMulti[0]).shortValue();
        if (queryValue == BREAK) {
            message.append("Status Control : has failed.\n");
            addControlResult(false, node);
            updatePC(false, ctrl, message);
        } else {
            message.append("Status Control : has succeeded.\n");
            addControlResult(true, node);
            updatePC(true, ctrl, message);
        }
        message.append("Jump to " + (PC + 1) + " row.\n" + "End If Applied Control.\n=============================\n");
        addControlsPositionJump(PC + 1, node);
        return message.toString();
    }

    /**
     * Tries each listed document in order. A document that throws while loading, or that loads as
     * null, is skipped. The first document whose XPath result is true decides the outcome: IF
     * succeeds and jumps, and IF_NOT fails and moves to the next row. When no document matches,
     * including when none loads, IF fails and IF_NOT succeeds.
     */
    private String executeIfXPathControl(ControlEx ctrl, boolean orderType, Element control) {
        StringBuffer message = new StringBuffer();
        Object xPathResult;

        if (orderType)
            message.append("\n=============================\nProcessing If Control at row " + (PC + 1) + "\n");
        else
            message.append("\n=============================\nProcessing If Not Control at row " + (PC + 1) + "\n");
        DocumentManager dm = DocumentManager.getManager();
        DOMInfo domInfo = null;
        String corpusName, docName;
        String[] corpusAndDocName;
        ListIterator it = ctrl.getDocuments().listIterator();

        while (it.hasNext()) {
            String docAndCorpusName = ((String) it.next());

            corpusAndDocName = DocumentUtils.splitCorpusAndDoc(docAndCorpusName);
            corpusName = corpusAndDocName[0];
            docName = corpusAndDocName[1];
            domInfo = null;
            try {
                domInfo = dm.loadDocByDescription(corpusName, docName);
            } catch (Exception e) {
                continue;
            }
            if (domInfo == null)
                continue;
            xPathResult = MainXPath.processXPathCanonical(ctrl.xpath, domInfo.root);
            // toBoolean is called on the result before its target is read as a Boolean on the next
            // line.
            Executor.toBoolean((AtomicObject) xPathResult);
            if (!((Boolean) ((AtomicObject) xPathResult).getTarget()).booleanValue())
                continue;
            else
                if (orderType) {
                    message.append("Status Control : has succeeded.(" + docAndCorpusName + ")" + "\n");
                    addControlResult(true, control);
                    updatePC(true, ctrl, message);
                    addControlsPositionJump(PC + 1, control);
                    message.append("Jump to " + (PC + 1) + " row.\n" + "End If Control.\n=============================\n");
                    return message.toString();
                } else {
                    message.append("Status Control : has failed.\n" + "(" + docAndCorpusName + ")" + "\n");
                    addControlResult(false, control);
                    updatePC(false, ctrl, message);
                    addControlsPositionJump(PC + 1, control);
                    message.append("Jump to " + (PC + 1) + " row.\n" + "End If Not Control.\n=============================\n");
                    return message.toString();
                }
        }
        // no document satisfied the condition
        if (orderType) {
            message.append("Status Control : has failed.\n");
            addControlResult(false, control);
            updatePC(false, ctrl, message);
            addControlsPositionJump(PC + 1, control);
            message.append("Jump to " + (PC + 1) + " row.\n" + "End If Control.\n=============================\n");
        } else {
            message.append("Status Control : has succeeded.\n");
            addControlResult(true, control);
            updatePC(true, ctrl, message);
            addControlsPositionJump(PC + 1, control);
            message.append("Jump to " + (PC + 1) + " row.\n" + "End If Not Control.\n=============================\n");
        }
        return message.toString();
    }

    /**
     * An unsatisfied control moves to the next row, and a satisfied one jumps to the target's row.
     * For example, a target label at index 5 gives PC 5, reported as "Jump to 6". A target that
     * matches no label also ends the run, because findLabel returns the row count, but without the
     * "Procedure terminated." line.
     */
    private void updatePC(boolean isSatisfy, ControlEx ctrl, StringBuffer message) {
        if (!isSatisfy)
            PC++;
        else {
            int newPc = findLabel(ctrl.target);

            if (newPc == BREAK) {
                PC = querisAndControls.length;
                message.append("Procedure terminated.\n");
            } else
                PC = newPc;
        }
    }

    /**
     * Returns the first row whose label matches the target.
     */
    private int findLabel(String label) {
        if (label.equals("<break>"))
            return BREAK;
        else {
            for (int i = 0; i < querisAndControls.length; i++)
                if (label.equals(labels[i]))
                    return i;
        }

        return querisAndControls.length;
    }

    /**
     * Always satisfied, so it always jumps to its target.
     */
    private String executeGotoControl(ControlEx ctrl, Element control) {
        StringBuffer message = new StringBuffer();

        message.append("\n=============================\nProcessing GoTo Control at row " + (PC + 1) + "\n");
        addControlResult(true, control);
        updatePC(true, ctrl, message);
        // adds the jump position to DOM
        addControlsPositionJump(PC + 1, control);
        message.append("Jump to " + (PC + 1) + " row.\n" + "End GoTo Control.\n=============================\n");
        return message.toString();
    }

    /**
     * Stops at the first document for which getDocFileName returns a non-empty name. Success jumps
     * to the target, and when every name is empty it moves to the next row.
     */
    private String executeExistControl(ControlEx ctrl, Element control) {
        StringBuffer message = new StringBuffer();

        message.append("\n=============================\nProcessing Exist Control at row " + (PC + 1) + "\n");
        DocumentManager dm = DocumentManager.getManager();
        String corpusName, docName, fileName;
        String[] docAndCorpusName;
        ListIterator docs = ctrl.getDocuments().listIterator();
        fileName = "";
        while (docs.hasNext()) {
            String doc = ((String) docs.next());
            docAndCorpusName = DocumentUtils.splitCorpusAndDoc(doc);
            corpusName = docAndCorpusName[0];
            docName = docAndCorpusName[1];
            fileName = dm.getDocFileName(corpusName, docName);
            if (!fileName.equals(""))
                break;
        }
        if (fileName.equals("")) {
            message.append("Status Control : has failed.\n");
            addControlResult(false, control);
            updatePC(false, ctrl, message);
            // adds the jump position to DOM
            addControlsPositionJump(PC + 1, control);
            message.append("Jump to " + (PC + 1) + " row.\n" + "End Exist Control.\n=============================\n");
        } else {
            message.append("Status Control : has succeeded.");
            addControlResult(true, control);
            updatePC(true, ctrl, message);
            // adds the jump position to DOM
            addControlsPositionJump(PC + 1, control);
            message.append("Jump to " + (PC + 1) + " row.\n" + "End Exist Control.\n=============================\n");
        }
        return message.toString();
    }

    /**
     * Each document is first loaded to confirm that it exists. A failed load is reported and
     * skipped, and each loaded document has its record removed and the index updated before the
     * next one. The Status is always success, yet PC always moves to the next row, so the target
     * is never used.
     */
    private String executeDeleteControl(ControlEx ctrl, Element control) {
        StringBuffer message = new StringBuffer();

        message.append("\n=============================\nProcessing Delete Control at row " + (PC + 1) + "\n");
        DocumentManager dm = DocumentManager.getManager();
        String corpusName, docName;
        String[] corpusAndDocName;

        ListIterator it = ctrl.getDocuments().listIterator();
        while (it.hasNext()) {
            String docAndCorpusName = ((String) it.next());

            corpusAndDocName = DocumentUtils.splitCorpusAndDoc(docAndCorpusName);
            corpusName = corpusAndDocName[0];
            docName = corpusAndDocName[1];
            DOMInfo domInfo = null;

            try {
                domInfo = dm.loadDocByDescription(corpusName, docName);
            } catch (Exception e) {
                message.append("There is problem deleting the documen: " + docAndCorpusName + " !\n");
                continue;
            }
            if (domInfo == null) {
                message.append("There is problem deleting the documen: " + docAndCorpusName + " !\n");
                continue;
            }
            // delete document & Index it
            dm.removeRecord(corpusName, docName);
            dm.updateIndex();
            message.append("The documen " + docAndCorpusName + " deleted !\n");
        }

        //	here control is always executed
        addControlResult(true, control);
        updatePC(false, ctrl, message);
        // adds the jump position to DOM
        addControlsPositionJump(PC + 1, control);
        message.append("Jump to " + (PC + 1) + " row.\n" + "End Delete Control.\n=============================\n");
        return message.toString();
    }

    /**
     * After the batch runs, numberApply is refreshed so that a following IF_CHANGED or IF_APPLIED
     * control can read it.
     */
    private void executeQueris(Element control) {
        processorEx.setQuery(getQuerisForExecute());
        processorEx.run(control);
        numberApply = processorEx.getForIfApplied();
        finalMessage.append(processorEx.getResultMessage());
        // deactivate running query
        ClarkEditor.clarkFrame.clearStatus();
    }

    /**
     * Takes rows from PC up to the row before the next control. For example, with rows [query,
     * query, control, query] and PC 0, the batch is rows 0–1 and PC becomes 2.
     */
    private LinkedList getQuerisForExecute() {
        int endOfQueryIndex = findEndOfQueryOrder();
        LinkedList result = new LinkedList();

        for (int i = PC; i <= endOfQueryIndex; i++)
            result.add(querisAndControls[i]);
        PC = endOfQueryIndex + 1;
        return result;
    }

    /**
     * The search starts at PC + 1 because row PC is the query that begins the batch. When no
     * control follows, the batch runs to the last row.
     */
    private int findEndOfQueryOrder() {
        for (int i = PC + 1; i < querisAndControls.length; i++)
            if (querisAndControls[i] instanceof Control)
                return i - 1;
        return querisAndControls.length - 1;
    }

    public String getFinalMessage() {
        return finalMessage.toString();
    }

    private Element addControl(Element element) {
        Element control = element.getOwnerDocument().createElement("Control");

        element.appendChild(control);
        return control;
    }

    /**
     * Logs "success" or "has failed" as the Status text.
     */
    private void addControlResult(boolean status, Element control) {
        Document doc = control.getOwnerDocument();
        Element result = doc.createElement("Status");

        control.appendChild(result);
        String str;

        if (status)
            str = "success";
        else
            str = "has failed";
        result.appendChild(doc.createTextNode(str));
    }

    /**
     * The parameter shadows the field; callers pass the new PC + 1, which counts from one.
     */
    private void addControlsPositionJump(int PC, Element control) {
        Document doc = control.getOwnerDocument();
        Element pc = doc.createElement("Jump_to");

        control.appendChild(pc);
        pc.appendChild(doc.createTextNode(new Integer(PC).toString()));
    }

    private void addControlsPosition(int PC, Element control) {
        Document doc = control.getOwnerDocument();
        Element pc = doc.createElement("Position");

        control.appendChild(pc);
        pc.appendChild(doc.createTextNode(new Integer(PC).toString()));
    }

    /**
     * Writes the operator name for codes 1–8, using the same spellings as the case labels in
     * executeControl.
     */
    private void addControlType(int type, Element control) {
        Document doc = control.getOwnerDocument();
        Element typeNode = doc.createElement("Type");

        control.appendChild(typeNode);
        String str = null;

        switch (type) {
        case 1:
            str = "IF";
            break;
        case 2:
            str = "IF_NOT";
            break;
        case 3:
            str = "IF_CHANGED";
            break;
        case 4:
            str = "IF_NOT_CHANGED";
            break;
        case 5:
            str = "GOTO";
            break;
        case ControlEx.DELETE_OP:
            str = "DELETE";
            break;
        case ControlEx.EXIST_OP:
            str = "EXIST";
            break;
        case ControlEx.IF_APPLIED_OP:
            str = "IF_APPLIED";
            break;
        }
        typeNode.appendChild(doc.createTextNode(str));
    }

    /**
     * Returns without executing anything when no watcher has been set. Otherwise it polls, with
     * UniversalProcessor.pause(200), until the dialog is shown, and after execution it disposes of
     * the dialog if it is still visible.
     */
    public void run() {
        if (watcher == null)
            return;
        while (!watcher.isVisible())
            UniversalProcessor.pause(200);
        runExecute();
            
        if ((watcher != null) && watcher.isVisible()) {
            watcher.dispose();
            watcher = null;
        }
    }

    public void setWatcher(JDialog watcher) {
        this.watcher = watcher;
    }

    /**
     * Because stopper is static, this halts every running instance after its current step.
     */
    public void stopProcess() {
        stopper = true;
    }

    /**
     * Must be called before another run after a stop, since the loop checks stopper before each
     * step.
     */
    public void enableProcess() {
        stopper = false;
    }
}
