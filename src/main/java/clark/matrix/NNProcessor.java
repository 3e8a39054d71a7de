package clark.matrix;

import clark.editor.ClarkEditor;
import clark.multiApply.ClarkProcessor;
import clark.multiApply.multitool.BacktrackStack;
import clark.tokenizer.ClarkFilter;
import clark.tokenizer.Toke;
import clark.tokenizer.Tokenizer;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.xpath.AtomicObject;
import clark.xpath.GeneralNode;
import clark.xpath.MainXPath;
import clark.xpath.ParseException;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

public class NNProcessor implements ClarkProcessor {
	private String sentencesXPath;
	private GeneralNode wordsXPath;
	private GeneralNode valuesXPath;
	private Tokenizer tokenizer;
	private ClarkFilter filter;
	private boolean useDTDToke=false;
	private MatrixProcessor processor;
	/**
	 * number of sentences processed 
	 */
	private int sc;
	/**
	 * number of words processed
	 */
	private int wc;
	private String resultMessage;
	private Document resultDoc;
	
	/**
	 * map of vectors and their mapped tags
	 */
	private HashMap vector2tag;
	private HashMap tag2vector;
	
	
	/**
	 * Creates a new <code>NNProcessor</code> instance.
	 *
	 * @param conf a <code>Document</code> value
	 * @exception Exception if an error occurs
	 */
    public NNProcessor(Document conf) throws Exception {
		parseDOM(conf);
	}
	
	/**
	 * Applies the task on document in the active tab
	 *
	 * @param tasks a <code>LinkedList</code> value containing the tasks
	 * @return a <code>boolean</code> value - true if at least one sentence was processed
	 * @exception Exception if an error occurs
	 */
    public boolean processCurrentDoc(LinkedList tasks) throws Exception {
        // get active document
        Long docKey = ClarkEditor.MEMORY.getCurrent();
	    boolean isOK=processDoc(ClarkEditor.MEMORY.getDocument(docKey), ClarkEditor.MEMORY.getDocumentDescription(docKey), ClarkEditor.MEMORY.getDocumentDTDName(docKey));
	    if (isOK) {
        	ClarkEditor.getDesktop().refreshAllTextAreas(docKey); // refresh docs from all TextAreas 

	        // validate document
	        ClarkEditor.validateCurrent(false, false);
	    }
		// The dialog is shown even when nothing was processed. Refresh and validation only run
		// after at least one sentence was processed.
		JOptionPane.showMessageDialog(ClarkEditor.clarkFrame, resultMessage, "NN Result", JOptionPane.INFORMATION_MESSAGE);
	    
        return(isOK);
	}
		
	/**
	 * Parses the configuration document. If a critical error occurs , throws an Exception.
	 *
	 */
	public void parseDOM(Document doc) throws Exception{
		// parse <sXPath> expression. It's required
		LinkedList list=MainXPath.processXPath("/sXPath/text()",doc.getDocumentElement());
		if (list.size()==0 || list.get(0).toString().trim().length()==0) {
			throw new Exception("Sentence XPath not specified!");
		} else {
		    // check sentences XPath 
		    do {
		        // The loop always runs once. break leaves on success and every failure throws, so
		        // a missing node-set is reported before the next XPath is read.
		        try {
		            GeneralNode sxp=MainXPath.compile(list.get(0).toString());
		            // 1 = node-set
		            if (sxp.getReturnType()!=1) {
		                throw new Exception("Expression does not return a node-set.");
		            }
		            break;
		        } catch (ParseException pe) {
		            throw new Exception("Invalid sentence XPath expression:\n"+pe.getMessage());
		        }
		    } while (true);

			// The sentence expression is compiled only to validate it and is stored as trimmed
			// text. The words and values expressions are stored compiled and untrimmed.
			sentencesXPath = list.get(0).toString().trim();
		}
		// parse <wXPath> expression. It's required
		list=MainXPath.processXPath("/wXPath/text()",doc.getDocumentElement());
		if (list.size()==0 || list.get(0).toString().trim().length()==0) {
			throw new Exception("Words XPath not specified!");
		} else {
		    // check words XPath 
		    do {
		        try {
		            wordsXPath=MainXPath.compile(list.get(0).toString());
		            if (wordsXPath.getReturnType()!=1) {
		                throw new Exception("Expression does not return a node-set.");
		            }
		            break;
		        } catch (ParseException pe) {
		            throw new Exception("Invalid words XPath expression:\n"+pe.getMessage());
		        }
		    } while (true);
		}
		// parse <vXPath> expression. It's required
		list=MainXPath.processXPath("/vXPath/text()",doc.getDocumentElement());
		if (list.size()==0 || list.get(0).toString().trim().length()==0) {
			throw new Exception("Words values XPath not specified!");
		} else {
		    // check words values XPath 
		   do {
		       try {
		           valuesXPath=MainXPath.compile(list.get(0).toString());
		           if (valuesXPath.getReturnType()!=1) {
		               throw new Exception("Expression does not return a node-set.");
		           }
		           break;
		       } catch (ParseException pe) {
		           throw new Exception("Invalid words values XPath expression:\n"+pe.getMessage());
		       }
		   } while (true);
		}
		// parse <tokenizer> expression. If the named tokenizer is not found, the DTD tokenizer flag is set
		list=MainXPath.processXPath("/tokenizer/text()",doc.getDocumentElement());
		if (list.size()>0) {
			tokenizer=ClarkEditor.MEMORY.getTokenizer(list.getFirst().toString());
			// An unknown tokenizer name sets useDTDToke and leaves tokenizer null, so entries are
			// then used without tokenizing. The same happens when no tokenizer is configured.
			if (tokenizer==null) {
				useDTDToke=true;
			}
		}
		
		list=MainXPath.processXPath("/filter/text()",doc.getDocumentElement());
		if (list.size()>0) {
			filter=ClarkEditor.MEMORY.getFilter(list.getFirst().toString());
		}

		processor=new MatrixProcessor();
		
		loadTagVectorsInfo();
	}
		
	/**
	 * Processes the document.
	 *
	 * @param ed a <code>Document</code> value containing the source document
	 * @param description a <code>String</code> value containing the document description
	 * @param dtdFile a <code>String</code> value containing the DTD file name. It might be null ? 
	 * @return a <code>boolean</code> value - true if at least one sentence was processed
	 */
	public boolean processDoc(Document ed, String description, String dtdFile) {
		//get sentences
		LinkedList sentences = MainXPath.processXPath(sentencesXPath, ed.getDocumentElement());
		
		// initialize counters
		sc=0;
		wc=0;
		
		// process sentences
		ListIterator it=sentences.listIterator();
		Node n;
		while (it.hasNext()) {
			n=(Node)it.next();
			// if node is Element node, process this sentence 
			if (n.getNodeType()!=Node.ELEMENT_NODE) continue;
			
			processSentence((Element)n);
		}
		
		resultMessage="Processed "+sc+" sentences, "+wc+" words.";
		// The source document is changed in place. getResult returns this same instance.
		resultDoc=ed;
		
		// This returns false when no sentence element was found, even though the counts message is
		// still set.
		return(sc>0);
	}
	
	/**
	 * Processes one sentence.
	 *
	 * @param sentence an <code>Element</code> value
	 */
	private void processSentence(Element sentence) {
		// get words
		AtomicObject result=wordsXPath.eval(sentence);
		// we're interested to have words in the same order as found in the document - preserve natural order
		LinkedList words=(LinkedList) result.getTarget();
		ListIterator it;
		// remove all nodes except Element nodes
		for (it=words.listIterator();it.hasNext();) {
			if (((Node)it.next()).getNodeType()!=Node.ELEMENT_NODE) {
				it.remove();
			}
		}
		// return immediately if we have an empty list of words
		if (words.size()==0) {return;}
		// prepare a local vector to hold words
		Node[] wordsArray=new Node[words.size()];
		// fill the vector with nodes from List
		int i=0;
		for (it=words.listIterator();it.hasNext();) {
			wordsArray[i++]=(Node)it.next();
		}
				
		// retrieve words tokens and vectors
		HashMap wordsVectors;
		HashMap tokens=new HashMap();;
		wordsVectors=retrieveNodesInfo(wordsArray, tokens);
		
		HashMap nni=new HashMap();;
		// process words
		for (i=0;i<wordsArray.length;i++) {
			// produce window of words
			double[] input=produceWindowContent(wordsArray, i, wordsVectors);
			
			// process the window our net
			double[][] centered=(double[][])wordsVectors.get(wordsArray[i]);
			// A null result leaves all candidate vectors for this word in place, and no nni text
			// is produced for it.
			int[][] result3d=processor.processWindow(input,centered);
			
			// process the result. If != null, keep only the vector selected by the network
			if (result3d!=null) {
				double[][] newEntry=new double[1][];
				int index=result3d[0][0];
				// This keeps the same array instance the network picked, not a copy, so
				// getTags4Node can still find it in vector2tag by identity.
				newEntry[0]=centered[index];
				wordsVectors.put(wordsArray[i], newEntry);
				if (result3d[0].length>1) {
					String value="";
					for (int k=1;k<result3d[0].length;k++) {
						// -600 marks an error value
						if (result3d[1][k]==-600) {
							// One -600 replaces the whole nni text, discarding any pairs already
							// built.
							value="error";
							break;
						}
						// The format is candidate number (1-based) and percentage. For example,
						// result3d[0]={2,0,2} with result3d[1]={x,80,15} gives "1-80% 3-15%".
						value+=(result3d[0][k]+1)+"-"+result3d[1][k]+"%"+(k<result3d[0].length-1?" ":"");
					}
					nni.put(wordsArray[i], value);
				}
			} 
		}
				
		
		// update counts
		sc++;
		wc+=wordsArray.length;
		
		// apply result
		applyResultOnSource(wordsArray, wordsVectors, tokens, nni);
	}

	/**
	 * Extract 7 words wide window.
	 * Words array is in natural order (as they are found in sentence)
	 *
	 * @param wordsArray an <code>Node []</code> value containing all words from the sentence  
	 * @param current an <code>int</code> value containing the index of current word in <code>wordsArray</code>
	 * @return an <code>double[]</code> - the vector describing the window
	 */
	private double[] produceWindowContent(Node[] wordsArray, int current, HashMap wordsVectors) {
		// 7 entries of 36 values each, from 2 words before to 4 words after the current one
		double[] container=new double[MatrixProcessor.WORD_LEN*MatrixProcessor.WINDOW_LEN];
		for (int i=current-MatrixProcessor.TARGET_WORD;i<current+5;i++) {
			// There are 7 slots of 36 values, 252 in total. For current=0, i=-2 fills slot 0 with
			// zeros and the current word lands at offset 72. Slots past either end of the sentence
			// are zeros.
			int sp=(i-current+MatrixProcessor.TARGET_WORD)*MatrixProcessor.WORD_LEN;
			if (i>=0 && i<wordsArray.length) {
				double[] tmp=makeCollectiveValue(wordsArray[i], wordsVectors);
				System.arraycopy(tmp, 0, container, sp, MatrixProcessor.WORD_LEN);
			} else {
				// fill entry with 0s
				Arrays.fill(container, sp, sp+MatrixProcessor.WORD_LEN, 0);
			}
		}
		return(container);
	}
	
	/**
	 * Returns an Entry for specified element. If element have several vectors, produce a combined vector 
	 *
	 * @param node a <code>Node</code> value
	 * @return a <code>double[]</code> value
	 */
	private double[] makeCollectiveValue(Node node, HashMap wordsVectors) {
		Object o=wordsVectors.get(node);
		if (o!=null && o instanceof double[]) {
			return((double[]) o); // if the element info is a double[], we already have an entry vector available
		} else {
			double[] container=new double[MatrixProcessor.WORD_LEN];
			if (o==null) {
				// if no vector association return 0;
				Arrays.fill(container, 0);
			} else {
				// apply OR on vectors
				double[][] values=(double[][])o;
				// init container with first entry
				System.arraycopy(values[0], 0, container, 0, container.length);
				
				// for each bit check if is set in other entries
				for (int i=0;i<container.length;i++) {
					// Only values exactly equal to 1 count as set. For example, rows [1,0,0] and
					// [0,1,0] combine to [1,1,0].
					if (container[i]!=1) {
						// check other entries
						for (int j=1;j<values.length;j++) {
							if (values[j][i]==1) {
								container[i]=1;
								break;
							}
						}
					}
				}
			}
			return(container);
		}
	}
	
	/**
	 * Retrieves all necessary vectors/entries for words
	 *
	 * @param nodes a <code>Node []</code> value containing the elements to be analyzed
	 * @param tokens a <code>HashMap</code> value to collect the tokens of each element
	 * @return an <code>HashMap</code> value containing element to vector mapping
	 */
	private HashMap retrieveNodesInfo(Node[] nodes, HashMap tokens) {
		// vectors will map nodes to one or more binary vectors. Single vector will be stored in location 0, while more entries will be on all other locations 
		HashMap vectors=new HashMap(nodes.length);
		Node node;
		// hnames is created once per word. It gathers the H-bearing values of that word, and the
		// word's token list gets them appended.
		for (int i=0;i<nodes.length;i++) {
			LinkedList hnames=new LinkedList();;
			// analyze node (locate name and process tokens)
			LinkedList list=new LinkedList();;
			
			AtomicObject result=valuesXPath.eval(nodes[i]);
			switch(result.getType()) {
				case 1: // node-set
					LinkedList targets=(LinkedList)result.getTarget();
					// loop targets and analyze them
					for (ListIterator it=targets.listIterator();it.hasNext();) {
						node=(Node)it.next();
						// if node is a tok elemement, read it's type and add tok-$type$
						switch(node.getNodeType()) {
							case Node.ELEMENT_NODE:
								if (node.getNodeName().equals("tok")) {
									list.add("tok-"+((Element)node).getAttribute("type"));
								} else {
								    if (node.getNodeName().equals("pt") && node.getFirstChild()!=null) {
								        list.add("$$"+node.getFirstChild().toString());
								    } else {
								        list.add(node.getNodeName());
								    }
								}
								break;
							case Node.ATTRIBUTE_NODE:
								String avalue=node.getNodeValue();
								// A value containing 'H' is looked up with H replaced by N under a
								// "name" parent, or by A otherwise. The original is kept in hnames
								// so applyResultOnSource can report it.
								if (avalue.indexOf("H")!=-1) {
									if (node.getParentNode().getNodeName().equals("name")) {
									    hnames.add(avalue);
									    avalue=avalue.replace('H', 'N');
									} else {
									    hnames.add(avalue);
									    avalue=avalue.replace('H', 'A');
									}
								}
								list.add(avalue);
								break;
							default:
								list.add(node.toString());
								break;
						}
							
					}
					break;
				case 2:
				case 3:
				case 4:
					list.add(result.getTarget().toString());
					break;
			}
			// tokenize entries if tokenizer != null
			LinkedList toks;
			if (tokenizer==null) {
				toks=list;
			} else {
				toks=new LinkedList();;
				// for each entry produce one or more new entries
				Toke t;
				for (ListIterator it=list.listIterator();it.hasNext();) {
					String s=it.next().toString();
					// skip processing of internal datatypes
					if (s.startsWith("$$")) {
					    toks.add(s.substring(2));
					    continue;
					}
					// tokenize entry string
					ListIterator it2=tokenizer.tokenize(s).listIterator();;
					// filter tokens according to filterArr and add them to the toks list
					for (;it2.hasNext();) {
						t=(Toke)it2.next();
						if (filter==null) {
							toks.add(t.getRealVal());
						} else {
							// A token is dropped when the filter returns true for its category.
							if (!filter.filterToken(t.getCat())) {
								toks.add(t.getRealVal());
							}
						}
					}
				}
				
				if (hnames.size()>0) {
				    LinkedList tmpTokens=new LinkedList();
				    for (ListIterator it1=hnames.listIterator();it1.hasNext();) {
				        String bTok=it1.next().toString();
				        ListIterator it2=tokenizer.tokenize(bTok).listIterator();
				        Toke t1;
				        while (it2.hasNext()) {
			                t1=(Toke)it2.next();
			                if (filter==null) {
			                    tmpTokens.add(t1.getRealVal());
			                } else {
			                    if (!filter.filterToken(t1.getCat())) {
			                        tmpTokens.add(t1.getRealVal());
			                    }
			                }
				        }
				    }
				    hnames=tmpTokens;
				}
			}
			// fill hash table with vector lists
			HashSet hs=new HashSet();
			if (toks.size()>0) { 
				for (int j=0;j<toks.size();j++) { 
					hs.add(getVectorForEntry(toks.get(j).toString())); 
				}
			} else {
				// A node with no tokens still gets one vector, so every entry in vectors has at
				// least one row and getTags4Node can read value[0]. A token missing from the map
				// gets a fresh zero array each time, and identity dedup never merges such arrays.
				hs.add(getVectorForEntry("")); //get empty vector
			}
//This hs (list of vectors) - we want a double vector for this. We have to create a double array with hs.size() lines and size_of_entry columns 			
//if vectors has only 1 entry we will have a fixed location. If more than 1 entry, we know that it's a 3d mapping (or more) to them
			// append hnames to end of toks for post-processing
			toks.addAll(hnames);
			tokens.put(nodes[i], toks);
			// convert vectors set into a vector or vectors
			double[][] tmpVectors=new double[hs.size()][MatrixProcessor.WORD_LEN];
			int j=0;
			for (Iterator it=hs.iterator();it.hasNext();) {
				tmpVectors[j++]=(double[])it.next();
			}
			vectors.put(nodes[i], tmpVectors);
		}
		
		return(vectors);
	}
	
	/**
	 * Applies resulted vectors onto source.
	 *
	 * @param nodes a <code>Node []</code> value
	 * @param results a <code>HashMap</code> value
	 * @param tokens a <code>HashMap</code> value
	 * @param nni a <code>HashMap</code> value containing the nni result for all nodes
	 */
	private void applyResultOnSource(Node[] nodes, HashMap results, HashMap tokens, HashMap nni) {
		String value,value1;
		LinkedList values;
		for(int i=0;i<nodes.length;i++) {
		    // set nni if found
		    value=(String) nni.get(nodes[i]);
		    if (value!=null) {
		        ((Element)nodes[i]).setAttribute("nni", value);
		    }
			// get resulted tag(s) for this node
			String[] tags=getTags4Node(nodes[i], results);
			if (tags==null || tags.length==0) {
				continue;
			}
			
			// get node's tokens
			values=(LinkedList)tokens.get(nodes[i]);
			
			if (tags.length==1) {
	
				// if tag already exists in nodes array, set this value for "nn" attribute
				if (values.indexOf(tags[0])!=-1) {
					((Element)nodes[i]).setAttribute("nn",tags[0]);
				} else if (tags[0].indexOf("N")!=-1 || tags[0].indexOf("A")!=-1) {
					// set all values which are tagged with tags[0], starting with key
					value="";
					for (int j=0;j<values.size();j++) {
						value1=values.get(j).toString();
						if (value1.startsWith(tags[0]) || value1.startsWith(tags[0].replace('N', 'H')) || value1.startsWith(tags[0].replace('A', 'H'))) {
							value+=(value.length()>0?";":"")+value1;
						}
					}
					if (value.length()>0) {
						((Element)nodes[i]).setAttribute("nn",value);
					}
				}
			} else { // for more than 1 suggested tags get all common suggestions
				// In the multi-tag case, "nn" is written even when no tag matched, leaving an
				// empty value.
				value="";
				boolean doneH=false;
				for (int j=0;j<tags.length;j++) {
					if (values.indexOf(tags[j])!=-1) {
						value+=(value.length()>0?";":"")+tags[j];
					} else if (tags[j].equals("N") || tags[j].equals("A")) {
					    // doneH makes the H-prefixed tokens be appended only once, even when both
					    // "N" and "A" are among the tags.
					    if (!doneH) {
					        for (int k=0;k<values.size();k++) {
					            if  (values.get(k).toString().startsWith("H")) {
					                value+=(value.length()>0&&!value.endsWith(";")?";":"")+values.get(k).toString();
					            }
					        }
					    }
					    
					    doneH=true;
					} else {
						if (tags[j].indexOf("N")!=-1) {
							if (values.indexOf(tags[j].replace('N', 'H'))!=-1) {
								value+=(value.length()>0?";":"")+tags[j].replace('N', 'H');
							}
						}
						if (tags[j].indexOf("A")!=-1) {
							if (values.indexOf(tags[j].replace('A', 'H'))!=-1) {
								value+=(value.length()>0?";":"")+tags[j].replace('A', 'H');
							}
						}
						
					}
				}
				
				((Element)nodes[i]).setAttribute("nn",value);
			}
		}
	}
	
	/**
	 * Retrieves information for a vector associated to a token entry. 
	 *
	 * @param token a <code>String</code> value
	 * @return a <code>double []</code> value containing the entry. The actual result entry as found in HashMap, if found, or an entry for unknown values
	 */
	private double[] getVectorForEntry(String token) {
		double[] result=(double[])tag2vector.get(token);
		if (result==null) {
			// if token has more than 2 characters, check for its first character in the hash
			if (token.length()>2) {
				result=(double[])tag2vector.get(token.charAt(0)+"");
				if (result!=null) {
					return(result);
				}
			}
			result=new double[MatrixProcessor.WORD_LEN];
			Arrays.fill(result, 0);
		}
		return(result);
	}
	
	/**
	 * Returns document resulted.
	 *
	 * @return a <code>Document</code> object
	 */
	public Document getResult() {
	    return(resultDoc);
	}
	
	/**
	 * Set specified mode of permanent storing results.
	 *
	 * @param mode an <code>int</code> value - one of the TaskManager constants. NNProcessor work in current document only, which is permanently stored
	 */
	public void setResultMode(int mode) {
		// ignored
	}
	
	/**
	 * Clear data used by task.
	 * 
	 */
	public void clearData() {
		resultMessage=null;
		resultDoc=null;
	}
	
	/**
	 * Returns the message associated with last call method processCurrentDoc().
	 *
	 * @return a <code>String</code> value containing the resulted message
	 */
    public String getResultMessage() {
		return(resultMessage);
	}
	/**
	 * Returns message associated with clean end of the task. Required by multiapply engine to be sure the task finished correctly
	 *
	 * @return a <code>String</code> value
	 */
    public String getFinalResultMessage() {
		return(resultMessage);
	}
	
	/**
	 * Set silent mode on. All dialogs are hided. Default mode is OFF.
	 *
	 * @param b a <code>boolean</code> value
	 */
    public void setSilentMode(boolean b) {
		// not applicable
	}
	
	/**
	 * Configures backtracking capabilities. Backtracking is not supported by this processor.
	 *
	 * @param b a <code>boolean</code> value
	 * @param bts a <code>BacktrackStack</code> value
	 */
	public void setBackTrackingEnabled(boolean b, BacktrackStack bts) {
		// not supported
	}

	/**
	 * Restores a document to a historical state.
	 *
	 * @param d a <code>Document</code> value
	 * @param forward a <code>boolean []</code> value
	 * @return a <code>Document</code> value
	 */
	public Document restoreDocument(Document d, boolean[] forward) {
		// cannot be applied 
	    return(d);
	}

	/**
	 * Extracts the tags represented by the output vector of a node.
	 *
	 * @param node a <code>Node</code> value
	 * @param results a <code>HashMap</code> value mapping nodes to their vectors
	 * @return the tags, or null if the node has no single resulted vector
	 */
	private String[] getTags4Node(Node node, HashMap results) {
		double[][] value=(double[][])results.get(node);
		// More than one remaining vector means the network did not narrow this word, so no tags
		// are returned. A vector with no tag entry also yields null.
		if (value!=null && value.length<=1) {
			Object o=vector2tag.get(value[0]);
			if (o instanceof String) {
				return new String[]{(String)o};
			} else {
				return (String[])o;
			}
		} else if (value!=null) {
			// more than 1 resulted vector
			return null;
		}
		return(null);
	}
	
	/**
	 * Loads tags map trained by the Network.
	 *
	 */
	private void loadTagVectorsInfo() throws Exception {
		// initialize maps
		vector2tag=new HashMap(700);
		tag2vector=new HashMap(700);
		
		// open file and read records
		RandomAccessFile raf=new RandomAccessFile("resources/nnet/tags.xml","r");
		try {
		HashMap tvMap=new HashMap(700);
		String line;
		int index;
		String vf,vt;
		double[] vd;
		for (line=raf.readLine();line!=null;line=raf.readLine()) {
			// parse info
			index=line.indexOf(":");
			if (index==-1) {continue;}
			// The character just before ':' is dropped and vt starts two characters after it. The
			// vector text must hold at least 71 characters, because its 36 bits are read at even
			// positions: "1 0 1 ..." gives bits 1,0,1.
			vf=line.substring(0,index-1);
			vt=line.substring(index+2).trim();
			vd=null;
			// is this vector already stored ?
			if (!tvMap.containsKey(vf)) {
				vd=new double[MatrixProcessor.WORD_LEN];
				for (int i=0;i<MatrixProcessor.WORD_LEN;i++) {
					if (vf.charAt(i*2)=='1') { vd[i]=1; } else { vd[i]=0;}
				}
				// Arrays have no value-based equals or hashCode, so vector2tag and the HashSet in
				// retrieveNodesInfo match vectors by identity. Reusing one double[] per distinct
				// vector string is what makes a vector read back from tag2vector find its tags
				// again in vector2tag.
				tvMap.put(vf, vd);
			} else {
				vd=(double[])tvMap.get(vf);
			}
			// split vt around ; anc count number of tags
			int tagNo=1;
			// A tag text of just ";" is kept as one tag. Any other text is split on every ';', so
			// "a;b" adds "a" and "b", and a trailing ';' adds an empty tag.
			if (!vt.equals(";")) {
				for (int i=0;i<vt.length();i++) {
					if (vt.charAt(i)==';') {tagNo++;}
				}
			}
			// add 1 entry in maps
			if (tagNo==1) {
				addTagEntry(vt, vd, vector2tag, tag2vector);
			} else {
				int p1=0;
				while ((p1=vt.indexOf(";", p1))!=-1) {
					addTagEntry(vt.substring(0,p1), vd, vector2tag, tag2vector);
					vt=vt.substring(p1+1);
					p1=0;
				}
				addTagEntry(vt, vd, vector2tag, tag2vector);
			}
			
		}
		
		} finally {
		raf.close();
		}
	}
	
	/**
	 * Internal method to add an entry into tag to vector maps.
	 *
	 * @param tag a <code>String</code> value
	 * @param vector a <code>double[]</code> value
	 * @param vector2Tag a <code>HashMap</code> value
	 * @param tag2vector a <code>HashMap</code> value
	 */
	private void addTagEntry(String tag, double[] vector, HashMap vector2Tag, HashMap tag2vector) {
		// simply set entry to t2v map
		tag2vector.put(tag, vector);
		// check for entry in v2t and handle properly
		Object o=vector2Tag.get(vector);
		// The vector2Tag value is a String for one tag and a String[] for several. getTags4Node
		// depends on exactly these two forms, and duplicate tags are not added twice.
		if (o==null) {
			// a single tag is stored as a String
			vector2Tag.put(vector, tag);
			return;
		} else {
			if (o instanceof String) {
				// if this tag does not exists - I know that at least one exists
				if (!tag.equals(o)) {
					String[] ss=new String[2];
					ss[0]=(String)o;
					ss[1]=tag;
					vector2Tag.put(vector, ss);
				}
			} else {
				// this is an array, need to recreate and replace it into hash
				String[] ss=(String[])o;
				boolean found=false;
				for (int i=0;i<ss.length;i++) {
					if (ss[i].equals(tag)) {found=true; break;}
				}
				if (found) {
					// no need to add to vector2Tag 
					return;
				}
				String[] ns=new String[ss.length+1];
				System.arraycopy(ss, 0, ns, 0, ss.length);
				ns[ns.length-1]=tag;
				vector2Tag.put(vector, ns);
			}
		}
		
	}
}
