/*
 * Builds and queries a word index over the nodes of one document. Nodes chosen by an XPath are
 * turned into token strings, either from the node itself or from a second XPath, optionally
 * tokenized and filtered by category. The dictionary maps each token, wrapped in char 3 on both
 * sides, to a record number in locations. Each record lists positions in nodesPool and paths,
 * which are grown together. getIndex and getNodes read these structures back for searches.
 */
package clark.index;

import clark.editor.ClarkEditor;
import clark.fa.Dictionary;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.lib.SetsLib;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
*  Class for storing search trees to retrieve information invoked in XPath (for
* internal use only) or FTS queries.
*/
public class IndexRepository{
/**
*  Mapping of "location indexes" to the "source nodes indexes".
*/
	int[][] locations;
/**
*  Array of source nodes (some may be null).
*/
	Node[] nodesPool;
/**
*  Current size of locations array.
*/
	int tableLength;
	/**
	 * Count of used slots in nodesPool and paths; the next node goes at this position.
	 */
	int nodesCount;
/**
*  Array to hold "paths" of source nodes
*/
	int[][] paths;
/**
*  Search automaton used by editor.
*/
	Dictionary searchTree;
	/**
	 * Tokenizer name, resolved through ClarkEditor.MEMORY when processDocument runs; null keeps
	 * each text whole as a single token.
	 */
	String tokenizer;
	HashSet categories;
	boolean useNorm;
/**
*  The actual restriction for nodes.
*/
	String xpath;
/**
*  The actual request for returning value or token(s) set.
*/
	String value;

/**
*  For internal use only.
*/
	public IndexRepository(String xpath,String value,String tok,HashSet cats,boolean useN){
		this.xpath=xpath;
		this.value=value;
		// Starting capacities; locations grows by 100 and the node arrays by 200 when full.
		locations=new int[100][];
		tableLength=0;
		nodesPool=new Node[200];
		paths=new int[200][];
		nodesCount=0;
		tokenizer=tok;
		categories=cats;
		useNorm=useN;
	}

/**
*  For internal use only.
*/
	public IndexRepository(String fName) throws Exception{
		RepositoryUtils.readFromFile(fName,this);
	}

	/**
	 * 
	 * @param node Element
	 * @throws Exception 
	 */
	public void processDocument(Element node) throws Exception{
		LinkedList nodes=retrieveNodes(node,xpath);
		Tokenizer tok=null;
		clark.xpath.GeneralNode xPathObj=null;
		if(tokenizer!=null) tok=ClarkEditor.MEMORY.getTokenizer(tokenizer);
		if(value!=null) xPathObj=MainXPath.compile(value);
		if(searchTree==null) searchTree=new Dictionary();
		int counter=0,nodeIndex=0;
		HashSet toksPlain;
		// The status is shown every progressStep+1 nodes. For 1000 nodes the step is 10, so it
		// updates at nodeIndex 0, 11, 22 and so on, showing 0 %, 1 %, 2 %.
		int progressStep=Math.max(nodes.size()/100,1);
		int progCounter=0;
		Node theNode;
		for(ListIterator iter=nodes.listIterator();iter.hasNext();){
			if(progCounter==0){
				progCounter=progressStep;
				int status=nodeIndex*100/nodes.size();
				ClarkEditor.clarkFrame.
				setStatus("Processing status: "+status+" %");
			}else progCounter--;
			nodeIndex++;
			theNode=(Node)iter.next();
			toksPlain=retrieveTokensForNode(theNode,tok,xPathObj);
			// Nodes yielding no token are never registered, so nodesPool holds only nodes that
			// appear in some record.
			if(toksPlain.size()==0) continue;
			// The node is registered first to get its position. filterExisting then adds it to the
			// records of tokens already known and removes those tokens, so prepareREs creates
			// records only for new tokens.
			counter=registerNode(theNode);
			filterExisting(toksPlain,counter);
			prepareREs(toksPlain,counter);
		}
	}

	private HashSet retrieveTokensForNode(Node node,Tokenizer tok,
	GeneralNode xPathObj){
		if(xPathObj==null) return retrieveTokens(node,tok);
		AtomicObject res=xPathObj.eval(node);
		final String text;
		LinkedList nodes;
		// result types: 1 is a node-set, 3 is a number
		switch(res.getType()){
		// A node-set result is the union of the tokens of every node in it.
		case 1:
			nodes=(LinkedList)res.getTarget();
			HashSet toksPlain=new HashSet();
			for(ListIterator itd=nodes.listIterator();itd.hasNext();){
				toksPlain.addAll(retrieveTokens((Node)itd.next(),tok));
			}
			return toksPlain;
		case 3:
			Double doub=(Double)res.getTarget();
			// Whole numbers drop the fraction, e.g. 3.0 becomes "3", while 2.5 stays "2.5".
			if(doub.intValue()==doub.doubleValue()) text=""+doub.intValue();
			else text=doub.toString();
			break;
		default:
			text=res.getTarget().toString();
		}
		if(tok==null){
			HashSet set=new HashSet();
			set.add(text);
			return set;
		}
		LinkedList tokens=tok.tokenize(text);
		HashSet toksPlain=new HashSet(tokens.size());
		Toke toke;
		String str;
		for(ListIterator iter2=tokens.listIterator();iter2.hasNext();){
			toke=(Toke)iter2.next();
			// Only tokens whose category is in categories are kept; repeats collapse in the set.
			if(!categories.contains(toke.getCat())) continue;
			str=useNorm?toke.getValue():toke.getRealVal();
			toksPlain.add(str);
		}
		return toksPlain;
	}

	private HashSet retrieveTokens(Node node,Tokenizer tok){
		String text;
		// node types: 1 is an element, 2 is an attribute
		switch(node.getNodeType()){
		// An element contributes its name and an attribute its value; any other node type uses its
		// toString text.
		case Node.ELEMENT_NODE:
			text=node.getNodeName();
			break;
		case Node.ATTRIBUTE_NODE:
			text=node.getNodeValue();
			break;
		default:
			text=node.toString();
		}
		if(tok==null){
			HashSet set=new HashSet();
			set.add(text);
			return set;
		}
		LinkedList tokens=tok.tokenize(text);
		HashSet toksPlain=new HashSet(tokens.size());
		Toke toke;
		String str;
		for(ListIterator iter2=tokens.listIterator();iter2.hasNext();){
			toke=(Toke)iter2.next();
			if(!categories.contains(toke.getCat())) continue;
			str=useNorm?toke.getValue():toke.getRealVal();
			toksPlain.add(str);
		}
		return toksPlain;
	}

	private LinkedList retrieveNodes(Element node,String xPath) throws Exception{
		GeneralNode xPathObj=MainXPath.compile(xPath);
		// 1 is the node-set return type
		if(xPathObj.getReturnType()!=1)
		throw new Exception("Incompatible XPath restriction: "+
		"node-set expected as a result.");
		LinkedList nodes=(LinkedList)xPathObj.eval(node).getTarget();
		if(nodes.size()==0)
		throw new Exception("No nodes selected by XPath for indexing.");
		return nodes;
	}

	/**
	 * Tokens found in the dictionary are taken out of the set after this node is added to their
	 * record; a -1 from addRecordToTable just means the node was already listed.
	 */
	private void filterExisting(HashSet toksPlain,int counter){
		for(Iterator iter=toksPlain.iterator();iter.hasNext();){
			String str=(String)iter.next();
			int ind=getIndex(str);
			if(ind!=-1){
				addRecordToTable(counter,ind);
				iter.remove();
			}
		}
	}

	private int registerNode(Node theNode){
		int counter;
		// Both arrays grow together so that slot i refers to the same node in each.
		if(nodesCount==nodesPool.length){
			Node[] tmpNodes=new Node[nodesCount+200];
			System.arraycopy(nodesPool,0,tmpNodes,0,nodesCount);
			nodesPool=tmpNodes;
			int[][] tmpPaths=new int[nodesCount+200][];
			System.arraycopy(paths,0,tmpPaths,0,nodesCount);
			paths=tmpPaths;
		}
		nodesPool[nodesCount]=theNode;
		paths[nodesCount++]=SetsLib.generatePath(theNode);
		counter=nodesCount-1;
		return counter;
	}

	public int getIndex(String str){
		if(searchTree==null) return -1;
		// The token is wrapped in char 3 on both sides, as in prepareREs, so only a whole token
		// matches. "\3ab\3" is not a prefix of "\3abc\3". A missing path or a non-final state
		// gives -1.
		int st=searchTree.getNext(searchTree.getRootState(),
		(char)3+str+(char)3);
		int ret;
		if(st==-1) ret=-1;
		else if(searchTree.isFinal(st))
		ret=((Integer)searchTree.getReturnObject(st)).intValue();
		else ret=-1;
		return ret;
	}

	private void prepareREs(HashSet toksPlain,int counter)
	throws Exception{
		for(Iterator iter=toksPlain.iterator();iter.hasNext();){
			String str=(String)iter.next();
			int tableOfRecords=addRecordToTable(counter,-1);
			if(tableOfRecords==-1) continue;
			searchTree.addWord((char)3+str+(char)3,new Integer(
			tableOfRecords));
		}
	}

/**
*  For internal use only.
*/
	public int addRecordToTable(int nodeIndex,int recordInd){
		// A recordInd of -1 opens a new record at the end of the table. Otherwise nodeIndex is
		// appended unless already present, which returns -1. For example, adding 9 to [4,7] gives
		// [4,7,9], while adding 7 returns -1.
		if(recordInd==-1){
			if(tableLength==locations.length){
				int[][] tmpLocations=new int[tableLength+100][];
				System.arraycopy(locations,0,tmpLocations,0,tableLength);
				locations=tmpLocations;
			}
			recordInd=tableLength;
			tableLength++;
		}
		if(locations[recordInd]==null){
			locations[recordInd]=new int[1];
			locations[recordInd][0]=nodeIndex;
		}else{
			if(findSourceIndex(locations[recordInd],nodeIndex)==-1){
				int[] newRecords=new int[locations[recordInd].length+1];
				System.arraycopy(locations[recordInd],0,newRecords,0,
				locations[recordInd].length);
				newRecords[newRecords.length-1]=nodeIndex;
				locations[recordInd]=newRecords;
			}else return -1;
		}
		return recordInd;
	}

	private int findSourceIndex(int[] records,int findFor){
		int retVal=-1;
		// The scan runs from the end, where the most recently appended node index sits.
		for(int i=records.length-1;i>=0;i--) if(records[i]==findFor){
			retVal=i;
			break;
		}
		return retVal;
	}

	/**
	 * 
	 * @return clark.fa.Dictionary
	 */
	public Dictionary getFa(){
		return searchTree;
	}

	/**
	 *
	 * @param hset java.util.HashSet
	 * @return LinkedList
	 */
	public LinkedList getNodes(HashSet hset){
		// Each Integer in hset is a record number. The nodes of all records are merged without
		// duplicates and null slots are skipped, so the order of the list is not fixed.
		HashSet nodes=new HashSet();
		for(Iterator iter=hset.iterator();iter.hasNext();){
			int recInd=((Integer)iter.next()).intValue();
			int[] srcs=locations[recInd];
			Node nd;
			for(int i=0;i<srcs.length;i++){
				nd=nodesPool[srcs[i]];
				if(nd!=null) nodes.add(nd);
			}
		}
		return new LinkedList(nodes);
	}

}
