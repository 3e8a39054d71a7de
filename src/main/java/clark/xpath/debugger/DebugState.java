/*
 * Records one chunk of expression text: its start and end offsets, source node and nesting depth.
 */
package clark.xpath.debugger;

import clark.xpath.GeneralNode;

public class DebugState {
	int start, end;
	GeneralNode ref;
	int depth;

	public DebugState(int start, int end, GeneralNode ref, int depth) {
		this.start = start;
		this.end = end;
		this.ref = ref;
		this.depth=depth;
	}

}
