package clark.extract;

import clark.editor.ClarkEditor;
import clark.fa.execute.AbstractWord;
import clark.tfsa.MarkResult;
import clark.tfsa.PrepareWord;
import clark.tfsa.ReturnResult;
import clark.tfsa.SelectRange;
import clark.tfsa.SettingsInfo;
import clark.tfsa.TripleFSAEngine;
import clark.w3c.dom.Document;
import clark.w3c.dom.DocumentFragment;
import clark.w3c.dom.Element;
import clark.w3c.dom.Node;

/**
 * A simple class apply extended concordancing.
 */
public class GrammarConc {
	
	public GrammarConc() {
	}

	public static int applyTFSA(ConcordanceProcessor cp, SettingsInfo settingsInfo, SettingsInfo commonSettingsInfo, Document za, String zaFileName, String dtd, int iter, Node hRoot, Element cCorpus) {
		TripleFSAEngine tfsaEngine = null;
		TripleFSAEngine dummyTFSA;
		int i;
		int[] newPos1 = new int[1];
		int[] newPos2 = new int[1];
		String opTag;
		AbstractWord[] wrd;
		int mark;
		int mark2;
		int len;
		SelectRange outerRange;
		SelectRange innerRange;
		Node c = null;
		Element e;
		DocumentFragment concFrag;

		wrd = PrepareWord.prepareWord(zaFileName, hRoot, ClarkEditor.MEMORY.getTokenizer(settingsInfo.getTokenizer()), ClarkEditor.MEMORY.getFilter(settingsInfo.getFilter()), settingsInfo.isNormalizing(), settingsInfo.getCompiledEFData());

		if (commonSettingsInfo != null)
			tfsaEngine = new TripleFSAEngine(commonSettingsInfo.getMatchMode(), commonSettingsInfo.getMatch(), commonSettingsInfo.getBools()[0], commonSettingsInfo.getBools()[1], commonSettingsInfo.getFas());

		dummyTFSA = new TripleFSAEngine(settingsInfo.getMatchMode(), settingsInfo.getMatch(), settingsInfo.getBools()[0], settingsInfo.getBools()[1], settingsInfo.getFas());

		for (i = 0; i < wrd.length; ){
			// check for thread interruption
			ClarkEditor.checkStop();

			// set initial ranges
			// if you want, restrict match range using wordList indexes
			mark = 0;
			// len should be the last index on which the window can start
			len = wrd.length;
			mark2 = 0;

			if (commonSettingsInfo != null){
				opTag = tfsaEngine.tripleMatch(wrd, i, 0, wrd.length, newPos1);

				// An empty outer match is skipped, since a window from i to i would hold nothing.
				if (opTag != null && newPos1[0] != i){
						mark = i;
						len = newPos1[0];
						mark2 = i;
				} else {
					i++;
					continue;
				}
			}

			// Computed once per window, so every inner match shares the same outer context bounds.
			outerRange = MarkResult.getIndexes(wrd, mark, len, hRoot, null);

			int k = mark2;
			while (k < len){
				// check for thread interruption
				ClarkEditor.checkStop();

				opTag = dummyTFSA.tripleMatch(wrd, k, mark, len, newPos2);

				// A zero-length match is skipped as well; otherwise k = newPos2[0] would leave k
				// unchanged and loop forever.
				if (opTag == null || k == newPos2[0]){
					// only search for full patterns
					k++;
					continue;
				}

				innerRange = MarkResult.getIndexes(wrd, k, newPos2[0], hRoot, null);

				// create context aware concordance line
				c = cp.createConcordanceElement(iter + 1);

				// construct LC element
				e = za.createElement("LC");
				// Left context runs from the window start to the match start, so it never reaches
				// outside the window.
				concFrag  = ReturnResult.cloneDataInRange(za, outerRange.getNode1(), outerRange.getPos1(), innerRange.getNode1(), innerRange.getPos1());

				e.appendChild(concFrag);
				e.normalize();
				c.appendChild(e);

				// construct I element
				// match is a surrounding of many (could be none) tags
				e = za.createElement("I");
				concFrag = null;
				try {
					concFrag = ReturnResult.getSurroundingFragment(za, opTag, ClarkEditor.MEMORY.getDTD(dtd), wrd, k, newPos2[0], innerRange);
				} catch (Exception ex) {
					// since we are matching a surrounding it is possible
					// that text be destroyed, this should not happen though
					k = newPos2[0];
					continue;
				}
				// continue searching right after the match
				k = newPos2[0];
				e.appendChild(concFrag);
				e.normalize();
				c.appendChild(e);

				// construct RC element
				e = za.createElement("RC");
				concFrag  = ReturnResult.cloneDataInRange(za, innerRange.getNode2(), innerRange.getPos2(), outerRange.getNode2(), outerRange.getPos2());

				e.appendChild(concFrag);
				e.normalize();
				c.appendChild(e);
				
				cCorpus.appendChild(c);
				iter++;
			}

			// Without common settings the whole text was one window, so one pass is enough.
			if (commonSettingsInfo == null)
				break;

			// The outer scan resumes at the end of the current window.
			i = len;
		}

		return iter;
	}
}
