/*
 * Computes the same rows as HashOutPut without any dialog. The constructor fills five parallel
 * lists from WordCounting.expandTrees and the given CWord list, then adds per-word percentages and
 * an "All:" summary. getDOMResult writes them as a "statistics" document filtered by
 * outputFilters, and ClarkEditor.checkStop is called for each word drained from the list.
 */
package clark.statistics;

import clark.editor.ClarkEditor;
import clark.loader.Loader;
import clark.w3c.dom.Document;
import clark.w3c.dom.Element;

import java.util.LinkedList;

public class HashOutPutSeparate { 

	//komponete
	LinkedList cat = new LinkedList();
	LinkedList val = new LinkedList();
	LinkedList percent = new LinkedList();
	LinkedList cnt = new LinkedList();
	LinkedList keyValue = new LinkedList();
	String imeFile=null;
	Document doc=null;
	boolean outputFilters[]=null;

	/**
	 * Empties pomList; percentages use the WordCounting total as denominator, so a word counted 3
	 * times out of 12 gets 25.0, and a total of zero gives Infinity or NaN.
	 */
	HashOutPutSeparate(WordCounting pomHash, LinkedList pomList, boolean[] fil) {
		outputFilters = fil;
		pomHash.expandTrees(cat, val, percent, cnt, keyValue);
		long counterAll = pomHash.getTotal();
		int counterText = 0;

		int listSizeUnique = pomList.size();
		while(pomList.size() > 0) {
			ClarkEditor.checkStop();
			CWord grammarWord = (CWord)pomList.removeFirst();
			if (grammarWord.isText()) {
				cat.add("#text");
			} else {
				cat.add("<Element>");
			}
			val.add(grammarWord.getWord());
			cnt.add(new Integer(grammarWord.getCounter()));
			keyValue.add(grammarWord.getKeyValue());
		}
		//izbrojimo procente
		for (int i = 0; i < listSizeUnique; i++) {
			// Only the last listSizeUnique cnt entries, the ones just added, get a percentage
			// here.
			int pomInt = ((Integer)cnt.get(cnt.size() - listSizeUnique + i)).intValue();
			percent.add(new Double(((pomInt * 100.0) / (counterAll+counterText))));
		}
		//ona posljednja akumulirana razina
		cat.add("All:");
		val.add("");
		cnt.add(new Long(counterAll+counterText));
		percent.add(new Long(100));
		keyValue.add("");
	}

	public Document getDOMResult(String imeFile) {
		this.imeFile = imeFile;
		Document doc = Loader.getEmptyDocument();
		Element eleE = doc.createElement("statistics");
		doc.appendChild(eleE);
		Element eleF = doc.createElement("documents");
		Element eleG = doc.createElement("document");
		eleG.appendChild(doc.createTextNode(this.imeFile));
		eleF.appendChild(eleG);
		eleE.appendChild(eleF);
		// The last index holds the summary, so items cover all other rows and the summary is
		// written as "all" from cnt.getLast() with a literal "100" percent.
		for(int count = 0;count<cat.size()-1;count++) {
			Element eleI = doc.createElement("item");
			//0 category
			if(this.outputFilters[0]) {
			Element eleD = doc.createElement("category");
				eleD.appendChild(doc.createTextNode((String)cat.get(count)));
				eleI.appendChild(eleD);
			}
			//1 value
			Element eleH = doc.createElement("element");
			eleH.appendChild(doc.createTextNode((String)val.get(count)));
			eleI.appendChild(eleH);
			//2 number
			if(this.outputFilters[2]) {
				Element eleK = doc.createElement("number");
				eleI.appendChild(eleK);
				// These casts need an Integer in cnt and a Double in percent at this index, or a
				// ClassCastException follows; the summary's Long is never reached because the loop
				// stops before it.
				eleK.appendChild(doc.createTextNode(((Integer)cnt.get(count)).toString()));
			}
			//3 percent
			if(this.outputFilters[3]) {
				Element eleJ = doc.createElement("percent");
				eleJ.appendChild(doc.createTextNode(((Double)percent.get(count)).toString()));
				eleI.appendChild(eleJ);
			}
			//4 KeyValue
			if(this.outputFilters[4]) {
				Element eleN = doc.createElement("keyvalue");
				eleN.appendChild(doc.createTextNode((String)keyValue.get(count)));
				eleI.appendChild(eleN);
			}
			eleE.appendChild(eleI);
		}
		Element eleL = doc.createElement("all");
		Element eleK = doc.createElement("number");
		eleK.appendChild(doc.createTextNode(((Long)cnt.getLast()).toString()));
		eleL.appendChild(eleK);
		Element eleJ = doc.createElement("percent");
		eleJ.appendChild(doc.createTextNode("100"));
		eleL.appendChild(eleJ);
		eleE.appendChild(eleL);
		return doc;
	}


}
