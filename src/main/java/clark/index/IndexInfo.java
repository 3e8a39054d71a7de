package clark.index;

import clark.editor.ClarkEditor;
import clark.fa.CharFDA;
import clark.fa.MatrixEx;
import clark.fa.intersect.FAIntersect;
import clark.tfsa.TripleFSAEngine;
import clark.w3c.dom.Element;

import java.util.HashSet;
import java.util.LinkedList;

/**
*  Aggregates repositories and stores information about documents.
*/
public class IndexInfo{
/**
*  Timestamp of index source file.
*/
	long id;
/**
*  Document name.
*/
	String srcDoc;
/**
*  Names for repositories.
*/
	String[] repNames=null;
/**
*  link to index repositories.
*/
	IndexRepository[] reps=null;

/**
*  For internal use only.
*/
	public IndexInfo(IndexDefinition def,Element node) throws Exception{
		String corpName=node.getOwnerDocument().getCorpusName();
		srcDoc=node.getOwnerDocument().getName();
		// id holds the timestamp that memory keeps for this corpus and document pair, taken when
		// the index is built.
		id=ClarkEditor.MEMORY.getDocumentTimeStamp(corpName,srcDoc);
		// def.repNames, xpaths, xpathValues, tokenizers, repCats and normalize are read by the
		// same index, so they must be parallel and at least as long as repNames.
		for(int i=0;i<def.repNames.length;i++){
			addRepository(def.repNames[i],def.xpaths[i],
			def.xpathValues[i],def.tokenizers[i],
			def.repCats[i],def.normalize[i],node);
		}
	}

/**
*  For internal use only.
*/
	public IndexInfo(String indName,boolean full) throws Exception{
		RepositoryUtils.readIndex(this,indName);
		// A partial load stops after the names and id are read, and reps is not built here.
		if(!full) return;
		reps=new IndexRepository[repNames.length];
		// ext is the last four characters of indName. For example, "data/index/a.ind" gives
		// ".ind", and repository 1 is then read from "data/index/a$1.ind".
		String ext=indName.substring(indName.length()-4);
		for(int i=0;i<repNames.length;i++){
			reps[i]=new IndexRepository(indName.
			substring(0,indName.length()-4)+"$"+i+ext);
		}
	}

	/**
	 * 
	 * @param repName java.lang.String
	 * @param indName String
	 * @return clark.index.IndexRepository
	 * @throws Exception 
	 */
	public IndexRepository loadSingleRepository(String repName,String indName) throws Exception{
		int i=getRepositoryIndex(repName);
		if(i==-1) return null;
		// Repositories that are already loaded are reused. Otherwise only the requested one is
		// read, from data/index/<indName>$<i>.ind.
		if(reps!=null) return reps[i];
		return new IndexRepository("data/index/"+indName+"$"+i+".ind");
	}

	private void addRepository(String repName,String xpath,String valueRequest,
	String tok,HashSet cats,boolean useN,Element node) throws Exception{
		int i;
		// repNames and reps grow by one slot per repository and stay the same length, so a name
		// and its repository share an index.
		if(repNames==null){
			repNames=new String[1];
			reps=new IndexRepository[1];
			i=0;
		}
		else{
			i=repNames.length;
			String[] n=new String[i+1];
			System.arraycopy(repNames,0,n,0,i);
			repNames=n;
			IndexRepository[] r=new IndexRepository[i+1];
			System.arraycopy(reps,0,r,0,i);
			reps=r;
		}
		repNames[i]=repName;
		reps[i]=new IndexRepository(xpath,valueRequest,tok,cats,useN);
		// The repository is filled from node as soon as it is added.
		reps[i].processDocument(node);
	}

/**
*  Performs an FTS query and produces result.
*  @param query Expression to search.
*  @return LinkedList List of selected nodes.
*/
	public LinkedList search(String query){
		if(query==null||query.length()==0) return new LinkedList();
		try{
			// The query is wrapped in double quotes before it is compiled, so abc becomes "abc". A
			// compile failure is printed and gives an empty list, the same as no match.
			CharFDA matr=new CharFDA("\""+query+"\"",TripleFSAEngine.se,true);
			return search(new MatrixEx(matr));
		}
		catch(Exception e){
			e.printStackTrace();
			return new LinkedList();
		}
	}

/**
*  Performs an FTS query and produces result.
*  @param query Expression to search.
*  @param repName Name of the repository query will operate on.
*  @return LinkedList List of selected nodes.
*/
	public LinkedList search(String query,String repName){
		if(query==null||query.length()==0) return new LinkedList();
		try{
			CharFDA matr=new CharFDA("\""+query+"\"",TripleFSAEngine.se,true);
			return search(new MatrixEx(matr),repName);
		}
		catch(Exception e){
			e.printStackTrace();
			return new LinkedList();
		}
	}

/**
*  Executes query over all repositories and produces result.
*/
	public LinkedList search(MatrixEx request){
		if(reps==null||reps.length==0) return new LinkedList();
		// The set merges nodes that several repositories return, so each node appears once, in no
		// fixed order.
		HashSet nodes=new HashSet();
		for(int i=0;i<reps.length;i++) nodes.addAll(search(request,reps[i]));
		return new LinkedList(nodes);
	}

/**
*  Executes query over the given repository and produces result.
*/
	public LinkedList search(MatrixEx request,String repName){
		int index=getRepositoryIndex(repName);
		if(index==-1) return new LinkedList();
		return search(request,reps[index]);
	}

	public LinkedList search(MatrixEx request,IndexRepository rep){
		FAIntersect fai=new FAIntersect();
		if(fai==null) return new LinkedList();
		return rep.getNodes(fai.process(rep.getFa(),request));
	}

	private int getRepositoryIndex(String repName){
		// The first exact name match wins. An unknown name gives -1.
		for(int i=0;i<repNames.length;i++)
		if(repNames[i].equals(repName)) return i;
		return -1;
	}

}
