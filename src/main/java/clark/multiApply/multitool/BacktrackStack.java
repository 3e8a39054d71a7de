package clark.multiApply.multitool;

import java.util.Vector;

/** Instances of this class are used as transaction logs.<br/>
	Vector used as stack and internal data representation.**/
public class BacktrackStack extends Vector{
	
	/** Event class, which represents an entry for each transaction.**/
	public class Entry {
		
		/** Index of current preprocessing node.**/
		int position;
		
		/** Index of current processing node.**/
		int tool;
		
		/** The actual event. Depending on the transaction kind, this may be
		<ul>
			<li> a {@link clark.w3c.dom.Node} (element addition and element removal)</li>
			<li> an {@link clark.xpath.XBoolean} object (attribute addition).</li>
		</ul>
		*/
		
		public Object event;
		
		/** Constructor.
		@param position  index of current preprocessing node.
		@param tool index of current processing node.
		@param event the actual event.
		**/
		Entry(int position, int tool, Object event) {
			this.position=position;
			this.tool=tool;
			this.event=event;
		}
		
		/** Returns string representation of an entry.
		@return string representation of an entry. If the actual event is null, "NULL" is returned.
		*/
		public String toString() {
			if(event==null) return "NULL";
			return event.toString();
		}
		
	}

	
	/** Index of current tool. Used as a temporary tag in the logging procedure, since the preprocessor does not execute tools. **/
	int currentProcessorIndex;
		
	/** Sets the current processor index and logs given event number.
	@param clearEntry index of the current processor.
	@param eventCount event number (for debugging).
	*/
	public void startRecording(int clearEntry,int eventCount) {
		currentProcessorIndex=clearEntry;
		// The marker entry uses tool -1, so popEvent(-1) is the only call that can remove it. Its
		// event holds the event count, not a node.
		add(new Entry(clearEntry,-1,new Integer(eventCount)));
	}
	
	
	/** Adds terminating entry to the log file.
	@param eventCount event number (for debugging).
	**/
	
	public void finishRecording(int eventCount) {
		// The closing marker takes its position from the last startRecording or popEvent, not from
		// a parameter.
		add(new Entry(currentProcessorIndex,-1,new Integer(eventCount)));
	}

	/** Adds event to the transaction log.
	@param processorIndex index of current tool.
	@param o {@link Node Node} for element operations, {@link BacktrackStack.Entry BacktrackStack.Entry} for terminating entries,
	{@link clark.xpath.XBoolean XBoolean} for attribute addition.
	*/
	
	public void addEvent(int processorIndex, Object o) {
		// Entry objects are pushed as they are, keeping their own position and tool. Any other
		// object is wrapped with the current processor index as its position.
		if(o instanceof Entry) add(o);
		else add(new Entry(currentProcessorIndex,processorIndex,o));
	}


	/** Pops the upper element of the log stack.  Tool index is used only, to decide,
	whether the element goes back the actual tool or not.
	@param processorIndex index of current tool.
	@return entry object instance if the tool index equals current log on top.	Returns null otherwise (the tool cannot undo its operations for now).**/
	
	public Entry popEvent(int processorIndex) {
		
		// An empty stack gives null, the same result as a tool mismatch, so callers cannot tell
		// the two apart.
		if(size()==0) return null;
		
		Entry e=(Entry)lastElement();
		if(e.tool==processorIndex) {
			// Popping restores the processor index that was current when the entry was logged, so
			// later events are tagged correctly again.
			currentProcessorIndex=e.position;
			remove(e);
			return e;
		} else return null;
		
	}
	
	/** Return the tool index of the last Entry on the top of the stack.
	@return tool index or -100 if the stack is empty.**/
	
	public int getProcessorOnTop() {
		// -100 is used because -1 already marks start and finish entries.
		if(size()==0) return -100;
		return ((Entry)lastElement()).tool;
	}
	
	/** Return the program counter of the last Entry on the top of the stack.
	@return PC or -100 if the stack is empty.**/
	
	public int getPCOnTop() {
		if(size()==0) return -100;
		return ((Entry)lastElement()).position;
	}


}
