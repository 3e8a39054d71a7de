package clark.tfsa.tfsaio;

import clark.fa.builder.Automaton;

/**
 * A cache entry of ALoader: the compiled automata of one grammar and their arc count.
 */
public class AInfo {
    String corpusName;
    String name;
    int arcs;
    Automaton[] fas;

    AInfo(String corpusName, String name, int arcs, Automaton[] fas) {
        this.corpusName = corpusName;
        this.name = name;
        this.arcs = arcs;
        this.fas = fas;
    }
}
