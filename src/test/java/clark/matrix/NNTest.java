package clark.matrix;

import static clark.xpathTools.XPathToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import clark.TestApp;
import clark.editor.ClarkEditor;
import clark.loader.DefaultFileFilter;
import clark.loader.Loader;
import clark.w3c.dom.Element;
import clark.w3c.dom.NodeList;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The neural tagger (NNetwork) applied to tokenized sentences. */
public class NNTest {

	static final String Q = "<NNQuery><sXPath>descendant::s</sXPath><wXPath>w</wXPath><vXPath>ta/text()</vXPath></NNQuery>";

	@Test
	public void networkGivesEachWordOneOfItsTags() throws Exception {
		TestApp.start();
		String dtd = Loader.loadDTD(TestApp.write("nntest.dtd", "<!DOCTYPE text [\n<!ELEMENT text (s+)>\n"
				+ "<!ELEMENT s (w+)>\n<!ELEMENT w (#PCDATA|ta)*>\n<!ELEMENT ta (#PCDATA)>\n"
				+ "<!ATTLIST w nn CDATA #IMPLIED nni CDATA #IMPLIED>\n]>\n"), DefaultFileFilter.UTF_8);
		Long key = open("nntest", "<text><s><w>Big<ta>Amsi</ta><ta>Ncmsi</ta></w><w>dog<ta>Ncmsi</ta></w>"
				+ "<w>runs<ta>Vs</ta><ta>Ncmpi</ta></w></s><s><w>and<ta>Cc</ta></w><w>one<ta>Mc</ta><ta>Ppms</ta></w></s>"
				+ "</text>", dtd);
		// NNetwork's Apply
		apply(28, Q);
		assertEquals("Processed 2 sentences, 5 words.", TestApp.lastMessage());
		HashSet tags = new HashSet();
		List lines = Files.readAllLines(Paths.get("resources/nnet/tags.xml"));
		for (int i = 0; i < lines.size(); i++)
			tags.addAll(Arrays.asList(((String) lines.get(i)).split(" : ")[1].split(";")));
		NodeList words = ClarkEditor.MEMORY.getDocument(key).getElementsByTagName("w");
		assertEquals(5, words.getLength());
		for (int i = 0; i < words.getLength(); i++) {
			Element w = (Element) words.item(i);
			String nn = w.getAttribute("nn");
			assertTrue(tags.contains(nn), nn);
			// the tag is one of the word's own candidates
			boolean own = false;
			NodeList ta = w.getElementsByTagName("ta");
			for (int j = 0; j < ta.getLength(); j++)
				own |= ta.item(j).getFirstChild().getNodeValue().equals(nn);
			assertTrue(own, nn);
		}
		assertEquals("Ncmsi|Cc", ((Element) words.item(1)).getAttribute("nn") + "|" + ((Element) words.item(3)).getAttribute("nn"));
	}

	@Test
	public void queryIsCheckedSavedAndValid() throws Exception {
		TestApp.start();
		String[][] bad = {{"<NNQuery><wXPath>w</wXPath><vXPath>ta</vXPath></NNQuery>", "Sentence XPath not specified!"},
				{"<NNQuery><sXPath>s</sXPath><vXPath>ta</vXPath></NNQuery>", "Words XPath not specified!"},
				{"<NNQuery><sXPath>count(s)</sXPath><wXPath>w</wXPath><vXPath>ta</vXPath></NNQuery>",
						"Expression does not return a node-set."},
				{"<NNQuery><sXPath>s</sXPath><wXPath>w[</wXPath><vXPath>ta</vXPath></NNQuery>", "Invalid words XPath expression:"}};
		for (int i = 0; i < bad.length; i++) {
			final String q = bad[i][0];
			Exception e = assertThrows(Exception.class, () -> new NNProcessor(parse(q)));
			assertTrue(e.getMessage().startsWith(bad[i][1]), e.getMessage());
		}
		// the query NNManager saves is valid by its DTD (a system DTD under -useNeuralNetwork)
		String dtd = Loader.loadDTD("resources/dtds/queries/neuralnetworkquery.dtd", DefaultFileFilter.UTF_8);
		assertSaved(new NNManager(), dtd, Q.replace("</NNQuery>", "<tokenizer>Default</tokenizer></NNQuery>"));
	}
}
