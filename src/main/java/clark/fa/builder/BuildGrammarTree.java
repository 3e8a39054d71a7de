package clark.fa.builder;

import clark.fa.StringEnhancer;

import java.util.Hashtable;

 public class BuildGrammarTree {

 public static final byte  bTOKENIZER_DTD_TREE = 0,
                           bGRAMMAR_TREE = 1;
  /**
     * Method of transform grammar in string to tree
     * @param grammar String
     * @return GrammarTreeNode
     * @throws Exception
     */
    public static GrammarTreeNode constructGrammarTree(String grammar, Hashtable hInjection, StringEnhancer enhancer, 
                                                       boolean withSpaces, boolean bSwitch, byte bGrammarType) throws Exception {
        GrammarTreeNode firstElem = null, cParent = firstElem;

        int indexOfAction = 0, i = 0;
        i = findBinaryOperation(grammar, indexOfAction, bGrammarType);
        while (i < grammar.length()) {
            if (firstElem == null)
                cParent = firstElem = new GrammarTreeNode(grammar.charAt(i) + "");
            GrammarTreeNode newLocalParent = constructGrammarTree(grammar.substring(indexOfAction, i),
            		                                              hInjection, enhancer, withSpaces, bSwitch, bGrammarType);
            cParent = insertLocalTree(newLocalParent, cParent, grammar.charAt(i), bSwitch);
            if (!determPriority(firstElem.getUserObject().charAt(0), grammar.charAt(i))) {
                firstElem = cParent;
            }
            indexOfAction = (i + 1);
            i = findBinaryOperation(grammar, indexOfAction, bGrammarType);
        }
        String act = grammar.substring(indexOfAction, i);
        //construct end of gramar tree
        if (act.charAt(0) == '~') {
            GrammarTreeNode followerLT = new GrammarTreeNode("~");
            followerLT.add(constructGrammarTree(act.substring(1),
            		                            hInjection, enhancer, withSpaces, bSwitch, bGrammarType));
            if (firstElem == null)
                return followerLT;
            addReversOrNot(cParent, followerLT, bSwitch);
        } else if (act.charAt(act.length() - 1) == '*' |
                   act.charAt(act.length() - 1) == '+' |
                   act.charAt(act.length() - 1) == '?') {
            GrammarTreeNode followerLT = new GrammarTreeNode(act.charAt(act.length() - 1) + "");
            followerLT.add(constructGrammarTree(act.substring(0, act.length() - 1),
            		                            hInjection, enhancer, withSpaces, bSwitch, bGrammarType));
            if (firstElem == null)
                return followerLT;
            addReversOrNot(cParent, followerLT, bSwitch);
        } else if (act.charAt(0) == '(') {
            GrammarTreeNode followerLT = constructGrammarTree(act.substring(1, act.length() -
                                                              1),
            		                                          hInjection, enhancer, withSpaces, bSwitch, bGrammarType);
            if (firstElem == null)
                return followerLT;
            addReversOrNot(cParent, followerLT, bSwitch);
        } else {
            GrammarTreeNode followerLT = new GrammarTreeNode(enhancer.enhanceString(act));
            if (firstElem == null)
                return followerLT;
            addReversOrNot(cParent, followerLT, bSwitch);
        }
        return firstElem;
    }


    private static void addReversOrNot(GrammarTreeNode cParent, GrammarTreeNode followerNode, boolean bSwitch) {
        if (cParent.getUserObject().equals(",") && bSwitch)
            cParent.addFirst(followerNode);
        else
            cParent.add(followerNode);
    }

    private static int findBinaryOperation(String grammar, int init, byte bGrammarType) throws Exception {
        int cinitBracket = 0, i = 0, initOper = 0;
        if (grammar.length() == init)
            throw new Exception("Operator " + correct(grammar) + " without expression!");
        for (i = init; i < grammar.length(); i++) {
            char cSign = grammar.charAt(i);
            int j = i + 1;
            if(cSign == '"'){
              while(isEndOf(grammar,j,'"'))
                j++;
              i=j;
            }else if(cSign == '<'){
              while(grammar.charAt(j) != '>')
                j++;
              i=j;
            }else if(cSign == '\u0007' && cinitBracket !=0){
              while(grammar.charAt(j) != '\u0007')
                j++;
              i=j;
            }
            else{
              if (cinitBracket == 0) {
                  if (bGrammarType == BuildGrammarTree.bGRAMMAR_TREE &&
                	      (grammar.charAt(i) == '|' |
                	       grammar.charAt(i) == ',' |
                	       grammar.charAt(i) == '-' |
                	       grammar.charAt(i) == '!'))
                    return i;
                  if (bGrammarType == BuildGrammarTree.bTOKENIZER_DTD_TREE &&
                	(grammar.charAt(i) == '|' | grammar.charAt(i) == ','))
                	return i;
              }
              if (grammar.charAt(i) == ')') {
                  cinitBracket--;
                  if (cinitBracket < 0)
                      throw new Exception("Brackets not opened in expression\n" + correct(grammar) + "\n");
              } else if (grammar.charAt(i) == '(') {
                  cinitBracket++;
                  if (cinitBracket == 1) {
                      initOper = i;
                  }
              }
            }
        }
        if (cinitBracket != 0)
            throw new Exception("Brackets opened at position " + initOper +
                                " not closed in expression\n" +
                                putError(grammar, initOper) + "\n");
        return grammar.length();
    }

    public static GrammarTreeNode insertLocalTree(GrammarTreeNode largeR, GrammarTreeNode subTree,
                                                  char connectingSign, boolean bSwitch) {
        char cTreeOperSign = subTree.getUserObject().charAt(0);
        /* if the tree's operator is the same as the connecting one
        * then the new element is added to this tree
               */
        if (connectingSign == cTreeOperSign) {
            if (largeR == null)
                return subTree;
            addReversOrNot(subTree, largeR, bSwitch);
            return subTree;
        } else if (determPriority(cTreeOperSign, connectingSign)) {
            GrammarTreeNode subCentral;
            if (largeR != null) {
                subCentral = new GrammarTreeNode(connectingSign + "");
                subCentral.setParent(subTree);
                addReversOrNot(subTree, subCentral, bSwitch);
                subCentral.add(largeR);
            } else {
                GrammarTreeNode forSubCentral = null;
                if(subTree.getUserObject().equals(","))
                  if(bSwitch)
                    forSubCentral = subTree.removeFirstChild();
                else;
                else
                  forSubCentral = subTree.removeLastChild();
                subCentral = new GrammarTreeNode(connectingSign + "");
                subCentral.setParent(subTree);
                subCentral.add(forSubCentral);
                addReversOrNot(subTree, subCentral, bSwitch);
            }
            return subCentral;
        } else {
            if (largeR != null)
                addReversOrNot(subTree, largeR, bSwitch);
            if (subTree.getParent() == null) {
                GrammarTreeNode subCentral = new GrammarTreeNode(connectingSign + "");
                subCentral.add(subTree);
                return subCentral;
            } else
                return insertLocalTree(null, subTree.getParent(), connectingSign, bSwitch);
        }
    }

    private static boolean determPriority(char firstS, char lastS) {
        if (firstS == '|') //  1 )  |  2 ) ,  3 ) -
            return true;
        else if (firstS == '!')
            return false;
        else if (firstS == ',') //no change -
            if (lastS == '-' | lastS == '|')
                return false;
            else
                return true;
        else if (lastS == '|') // -|
            return false;
        return true; // -, -(-)
    }


    public static String putError(String grammar, int position) {
        String ret = correct(grammar);
        return ret.substring(0, position) + " >Error position!< " + ret.substring(position);
    }

    /*
     replacing BEL characters alternately with < and > */
    public static String correct(String grammar) {
        boolean bCorrR = true;
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < grammar.length(); i++) {
            char actS = grammar.charAt(i);
            if (actS == '\u0007') {
                tmp.append(bCorrR ? "<" : ">");
                bCorrR = !bCorrR;
            } else
                tmp.append(grammar.charAt(i));
        }
        return tmp.toString();
    }
    private static boolean isEndOf(String grammar,int index,char ch){
      if(grammar.charAt(index) == ch)
	if(grammar.charAt(index-1) == '^')
	  return true;
	else
	  return false;
      else
	return true;
    }
  
}
