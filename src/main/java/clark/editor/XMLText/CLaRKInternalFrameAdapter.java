/*
 * Keeps the editor in step with the XML frames on the desktop as they are activated and closed,
 * and publishes ClarkEvents about these changes. On activation it moves the frame to the head of
 * the desktop's areas list, updates the current document id in MEMORY, the scroll sync area and
 * the title. It then either revalidates the document or republishes its stored errors. On close it
 * announces when a document's last frame, or the last frame of all, has gone; otherwise it selects
 * the frame now at the head of the list. lockTextAreas and unlockTextAreas hide and restore the
 * split pane's right side and suspend or recover each frame's area, with showAreas making repeat
 * calls do nothing.
 */
package clark.editor.XMLText;

import clark.editor.ClarkEditor;
import clark.editor.MenuBar;
import clark.editor.ToolBarM;
import clark.events.ClarkEvent;
import clark.events.TopicPublisher;
import clark.validator.Errors;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CLaRKInternalFrameAdapter extends InternalFrameAdapter implements
		TopicPublisher {

	/**
	 * Repeat activations of this same frame return at once; internalFrameClosed resets it to null
	 * once no frames remain.
	 */
	XMLFrame lastActivated = null;
	/**
	 * When set, the next activation of a frame other than lastActivated runs validateCurrent once
	 * and clears the flag.
	 */
	public boolean needsValidation = false;
	private boolean showAreas = true;
	/**
	 * Divider size saved by lockTextAreas before it zeroes the divider, and used by
	 * updateDividerWidth when UIManager holds no Integer override.
	 */
	private static int dividerWidth = 5;

	public CLaRKInternalFrameAdapter() {
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		if (lastActivated == e.getInternalFrame())
			return;
		
		lastActivated = (XMLFrame)e.getInternalFrame();
		// Removing before adding first keeps each frame in the list once, most recent at the head;
		// internalFrameClosed picks the next frame from that head.
		ClarkEditor.getDesktop().getAreasList().remove(lastActivated);
		ClarkEditor.getDesktop().getAreasList().addFirst(lastActivated);

		// request currente docID
		Long docId = lastActivated.getTextPane().getDocID();
		Long oldID = ClarkEditor.MEMORY.getCurrent();
		if (oldID == null || !(oldID.longValue() == docId.longValue()))
			ClarkEditor.MEMORY.setCurrent(docId);
		//sets syncro area for the current
		ClarkEditor.clarkFrame.scrollManager.registerArea(
				lastActivated.getTextPane(),
				lastActivated.scroller.getVerticalScrollBar());

		// sets the title of the app
		ClarkEditor.clarkFrame.setTitle(XMLFrame.makeEditorTitle(docId));
		// Topic publisher
		Hashtable eventData = new Hashtable();
		// OLD_DOCID goes into the event only when a current document existed before.
		if (oldID != null)
			eventData.put("OLD_DOCID", oldID);
		ClarkEvent ce = new ClarkEvent(ClarkEvent.XMLFRAME_ACTIVATED,
				docId, 0, true, this, eventData);
		ClarkEditor.EVENT_MANAGER.topicPublish(ce);

		// Validation takes priority. Stored errors are republished only when switching to another
		// document, so reactivating a frame of the same document sends no error event.
		if (this.needsValidation) { // is invoked after validation
			ClarkEditor.validateCurrent(false, false);
			this.needsValidation = false;
		}
		else if (!docId.equals(oldID)) { // don't valids because is other different
									// document
			Errors err = ClarkEditor.MEMORY.getDocumentErrors(docId);

			Hashtable eventData2 = new Hashtable();
			eventData2.put("ERRORS", err);
			ce = new ClarkEvent(ClarkEvent.ERROR_MESSAGE, docId, 0, true,
					this, eventData2);
			ClarkEditor.EVENT_MANAGER.topicPublish(ce);

		}
		
		//enable the simple tag pullDown
		ToolBarM.simpleTags.setEnabled(true);
		MenuBar.simpleTags.setEnabled(true);
	}

	public void internalFrameClosed(InternalFrameEvent e) {

		XMLFrame closed = (XMLFrame) e.getInternalFrame();
		XMLTextPane closedPane = closed.getTextPane();
		if (closedPane == null)
			return;
		
		Long docid = closedPane.getDocID();
		String docname = ClarkEditor.MEMORY
				.getDocumentDescription(docid);
		LinkedList areas = ClarkEditor.getDesktop().getAreasList();
		// The frame is removed before counting, so zero means it was its document's last frame;
		// with two frames open on one document, closing one leaves a count of 1 and no event.
		ClarkEditor.getDesktop().removeFrame(closed);
		if (!( countFramesForDoc(docid, areas)!=0 )) {//its last one for this document
			// publish topic
			Hashtable eventData = new Hashtable();
			eventData.put("DOCID", docid);
			eventData.put("DOCNAME", docname);
			ClarkEvent ce = new ClarkEvent(ClarkEvent.LAST_FRAME_FOR_DOCUMENT_CLOSED,
					docid, 0, true, this, eventData);
			ClarkEditor.EVENT_MANAGER.topicPublish(ce);
		}
		Hashtable eventData2;
		
		if (areas.size() == 0) {//is not more open documents

			// clears syncro area
			ClarkEditor.clarkFrame.scrollManager.clearArea();

			eventData2 = new Hashtable();
			ClarkEvent ce = new ClarkEvent(
					ClarkEvent.LAST_FRAME_CLOSED, docid, 0, true,
					this, eventData2);
			ClarkEditor.EVENT_MANAGER.topicPublish(ce);

			lastActivated = null;
			ClarkEditor.clarkFrame.clearStatus();
		}
		else {
		    try {
		        XMLFrame next = (XMLFrame) areas.getFirst();
		        // Selecting the head frame activates it, which runs internalFrameActivated for it;
		        // any exception from this is ignored.
		        next.setSelected(true);
		    } catch (Exception ex) {}
		}
		closed = null;
		closedPane = null;
		eventData2 = null;
	} // end internalFrameClosed

	public static int countFramesForDoc(Long docid, LinkedList al) {
		short count=0;
		ListIterator it= al.listIterator();
		while (it.hasNext()) {
			XMLFrame e = (XMLFrame)it.next();
			if (e.getTextPane().getDocID().longValue() == docid.longValue())
				count++;
		}
		return count;
	}
	
	public boolean areAreasLocked() {
		return !showAreas;
	}

	/**
	 * hide all text areas
	 */
	public void lockTextAreas() {

		if (!showAreas)
			return;
		showAreas = false;
		JSplitPane left = ClarkEditor.clarkFrame.xmlTextSplitPane;
		// Saved so that updateDividerWidth can restore this size on unlock.
		dividerWidth = left.getDividerSize();
		left.setDividerSize(0);
		left.getRightComponent().setVisible(false);
		left.setOneTouchExpandable(false);
		left.setEnabled(false);

		// areas suspendidos.
		ListIterator it = ClarkEditor.getDesktop().getAreasList()
				.listIterator();
		XMLTextPane ta;
		while (it.hasNext()) {
			ta = ((XMLFrame) it.next()).getTextPane();
			ta.m_document.suspendArea();
		}			
		ClarkEditor.runGC(false);
	}

	/**
	 * returns all text areas to be visible
	 */
	public void unlockTextAreas() {

		if (showAreas)
			return;

		showAreas = true;
		JSplitPane left = ClarkEditor.clarkFrame.xmlTextSplitPane;

		// A SplitPane.dividerSize Integer in UIManager takes precedence over the width saved on
		// lock.
		updateDividerWidth(left);

		left.getRightComponent().setVisible(true);
		left.setDividerLocation(0.25);
		left.setOneTouchExpandable(true);
		left.setEnabled(true);

		// recupera areas suspendidos.
		ListIterator it = ClarkEditor.getDesktop().getAreasList()
				.listIterator();
		XMLTextPane ta;
		while (it.hasNext()) {
			ta = ((XMLFrame) it.next()).getTextPane();
			ta.m_document.recoverArea();
		}

		// The frame of the current document is activated again once the areas are visible.
		Long docID = ClarkEditor.MEMORY.getCurrent();
		if (docID != null)
			ClarkEditor.getDesktop().activateFrame(docID);
	}

	public static void updateDividerWidth(JSplitPane left) {
		if (left == null)
			return;

		// Check the UIManager to see if someone (the user) has set this.
		Object customDividerObj = UIManager.get("SplitPane.dividerSize");
		if (customDividerObj != null
				&& customDividerObj instanceof Integer) {
			// the user has set the divider size
			left.setDividerSize(((Integer) customDividerObj).intValue());
		}
		else {
			// set divider size back to ClarkEditor default
			left.setDividerSize(dividerWidth);
		}
	}

	public void topicHandleResponse(ClarkEvent request, ClarkEvent response) {
	}
}
