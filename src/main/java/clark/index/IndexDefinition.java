package clark.index;

import clark.w3c.dom.Document;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;
import clark.w3c.dom.NodeList;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

////////////////////////////////////////////////////
// CLASS : IndexDefinition
// Internal structure for an index definition
////////////////////////////////////////////////////
public class IndexDefinition implements Serializable{

	// indexed repositories names
	String[] repNames;

	// used xpath expression for each repository
	String[] xpaths;

	// used xpath values for each repositorys
	String[] xpathValues;

	// tokenizer for each repository
	String[] tokenizers;

	// repository categories
	HashSet[] repCats;

	// repositories normalizing or not
	boolean[] normalize;

	// definion name
	String definitionName;


	////////////////////
	// Constructor
	// @param definitionName : definition name
	////////////////////
	public IndexDefinition(String definitionName){
		// The six arrays are parallel: index i in each describes the same repository. They start
		// empty rather than null, so length checks and loops work before the first add.
		this.definitionName=definitionName;

		repNames=new String[0];
		xpaths=new String[0];
		xpathValues=new String[0];
		tokenizers=new String[0];
		repCats=new HashSet[0];
		normalize=new boolean[0];
	}

	////////////////////
	// Adds a definition for a repository
	// @param name : the repository path and name in the DMR
	// @param xpath : the xpath expression used to extract items
	// @param xpathValue : the xpath expression (applied on the above expression results)
	// for determining index keys
	////////////////////
	public void addRepDefinition(String name, String xpath, String xpathValue, String tokenizer, HashSet cats, boolean normalize){
		// Each add copies every array into one a slot longer. For example, with 2 entries the new
		// repository lands at index 2 in all six arrays.
		repNames=extendArray(name, repNames);
		xpaths=extendArray(xpath, xpaths);
		xpathValues=extendArray(xpathValue, xpathValues);

		tokenizers=extendArray(tokenizer,tokenizers);

		HashSet[] aux=new HashSet[repCats.length+1];
		System.arraycopy(repCats,0,aux,0,repCats.length);
		aux[repCats.length]=cats;
		repCats=aux;

		boolean[] auxn=new boolean[this.normalize.length+1];
		System.arraycopy(this.normalize,0,auxn,0,this.normalize.length);
		auxn[this.normalize.length]=normalize;
		this.normalize=auxn;
	}


	////////////////////
	// Change a definition for a repository
	// @param name : the repository path and name in the DMR
	// @param xpath : the xpath expression used to extract items
	// @param xpathValue : the xpath expression (applied on the above expression results)
	// for determining index keys
	////////////////////
	public void updateRepDefinition(int index,String name, String xpath, String xpathValue, String tokenizer, HashSet cats, boolean normalize){
		// The index must be between 0 and length-1. Entries are replaced in place, so the array
		// lengths stay the same.
		repNames[index]=name;
		xpaths[index]=xpath;
		xpathValues[index]=xpathValue;
		tokenizers[index]=tokenizer;
		repCats[index]=cats;
		this.normalize[index]=normalize;
	}


	////////////////////
	// Removes a repository definition
	////////////////////
	public void removeRepDefinition(int index){
		// The index must be in range. Removing the only entry leaves empty arrays, not null ones.
		repNames=remElement(index, repNames);
		xpaths=remElement(index, xpaths);
		xpathValues=remElement(index, xpathValues);
		tokenizers=remElement(index, tokenizers);

		HashSet[] aux=new HashSet[repCats.length-1];
		boolean[] auxn=new boolean[normalize.length-1];
		// This copies the part before the index, then the part after it shifted down by one. For
		// example, length 4 and index 1 keep [0], then move [2..3] to [1..2].
		if(index>0){
				System.arraycopy(repCats,0,aux,0,index);
				System.arraycopy(normalize,0,auxn,0,index);
		}
		if(index<repCats.length-1){
				System.arraycopy(repCats,index+1,aux,index,repCats.length-index-1);
				System.arraycopy(normalize,index+1,auxn,index,normalize.length-index-1);
		}

		repCats=aux;
		normalize=auxn;
	}

	////////////////////
	// Get definition name
	////////////////////
	public String getName(){
		return definitionName;
	}


	////////////////////
	// Set definition name
	////////////////////
	public void setName(String name){
		definitionName=name;
	}


	////////////////////
	// Get the list of indexed repositories for this rule definition
	// @return : a vector containing Strings
	////////////////////
	public Vector getRepositoryList(){
		Vector res=new Vector();
		for(int i=0; i<repNames.length;i++){
			res.add(repNames[i]);
		}
		return res;
	}


	////////////////////
	// Get the definition length (number of indexed repositories)
	////////////////////
	public int getLength(){
		return repNames.length;
	}


	////////////////////
	// Extends a string array
	////////////////////
	private String[] extendArray(String o, String[] v){
		String[] res=new String[v.length+1];
		System.arraycopy(v,0,res,0,v.length);
		res[v.length]=o;
		return res;
	}


	////////////////////
	// Removes an element from a String array
	////////////////////
	private String[] remElement(int index, String[] v){
		String[] res=new String[v.length-1];
		if(index>0)System.arraycopy(v,0,res,0,index);
		// When the index is the last element there is no tail, and nothing is copied.
		if(index<res.length)System.arraycopy(v,index+1,res,index,res.length-index);
		return res;
	}


	////////////////////
	// Produce a DOM element from this structure
	////////////////////
	public Element toDOM(Document doc){
		Element res=doc.createElement("IndexDefinition");
		res.setAttribute("name",definitionName);
		for(int i=0; i<repNames.length; i++){
			Element r=doc.createElement("repository");
			res.appendChild(r);
			r.setAttribute("name",repNames[i]);
			r.setAttribute("xpath",xpaths[i]);
			r.setAttribute("xpVal",xpathValues[i]);
			// A null tokenizer writes neither "toke", "norm" nor categories. On parsing, that
			// entry comes back with a null tokenizer, norm false and an empty category set. A
			// non-null tokenizer needs a non-null category set here.
			if(tokenizers[i]!=null){
				r.setAttribute("toke",tokenizers[i]);
				r.setAttribute("norm",normalize[i] ? "y" : "n");
				Iterator it=repCats[i].iterator();
				while(it.hasNext()){
					Element c=doc.createElement("cat");
					c.appendChild(doc.createTextNode(it.next().toString()));
					r.appendChild(c);
				}
			}
		}
		return res;
	}


	////////////////////
	// Parse an IndexDefinition element and produce a IndexDefinition object
	////////////////////
	public static IndexDefinition parseDefinition(Element e) throws Exception{
		// An empty name rejects the whole definition, including all of its repositories.
		if(e.getAttribute("name").length()==0){
			throw new Exception("Invalid Index Definition name!");
		}
		IndexDefinition res=new IndexDefinition(e.getAttribute("name"));

		NodeList children=e.getChildNodes();
		for(int i=0; i<children.getLength(); i++){
			// 1 : element node
			if(children.item(i).getNodeType()==Node.ELEMENT_NODE){
				Element t=(Element)children.item(i);
				if(t.getNodeName().equals("repository")){
					String name=t.getAttribute("name");
					String xpath=t.getAttribute("xpath");
					String xpval=t.getAttribute("xpVal");
					String toke=t.getAttribute("toke");
					if(toke.length()==0)toke=null;
					boolean norm=t.getAttribute("norm").equals("y");

					NodeList cats=t.getChildNodes();
					HashSet myCats=new HashSet(cats.getLength());
					for(int j=0;j<cats.getLength();j++){
						if(cats.item(j).getNodeType()==Node.ELEMENT_NODE && cats.item(j).getNodeName().equals("cat")){
							// Only the first child of each cat element is read, and only when it
							// is a text node.
							Node catchild=cats.item(j).getFirstChild();
							// 3 : text node
							if(catchild!=null && catchild.getNodeType()==Node.TEXT_NODE){
								myCats.add(catchild.toString());
							}
						}
					}

					res.addRepDefinition(name, xpath, xpval, toke,myCats,norm);
				}
			}
		}
		return res;
	}

	////////////////////
	// Clones the structure
	////////////////////
	public Object clone(){
		// The arrays are copied, so edits to the copy never reach the original arrays. Strings are
		// shared. Each category set is cloned shallowly, and null sets stay null.
		IndexDefinition res=new IndexDefinition(definitionName);
		res.repNames=new String[repNames.length];
		res.xpaths=new String[xpaths.length];
		res.xpathValues=new String[xpathValues.length];
		res.tokenizers=new String[tokenizers.length];
		res.repCats=new HashSet[repCats.length];
		res.normalize=new boolean[normalize.length];

		System.arraycopy(repNames,0,res.repNames,0,repNames.length);
		System.arraycopy(xpaths,0,res.xpaths,0,xpaths.length);
		System.arraycopy(xpathValues,0,res.xpathValues,0,xpathValues.length);
		System.arraycopy(tokenizers,0,res.tokenizers,0,tokenizers.length);
		System.arraycopy(normalize,0,res.normalize,0,normalize.length);

		for(int i=0; i<repCats.length; i++){
			if(repCats[i]!=null)res.repCats[i]=(HashSet)repCats[i].clone();
		}


			return res;
	}
}
