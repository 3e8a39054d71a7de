package clark.fa.builder;

import java.util.LinkedList;

public class OptimizeGrammarTree {

	/**
	 * Shared by every call as static state, so one run's flags affect the next. hasTwoNegation is
	 * reset at each entry point; bAddElementValue is forced back to true after each combinator.
	 */
	private static boolean hasTwoNegation = false;
	private static boolean bAddElementValue = true;
	
	/**
	 * optimize double negations and normalize negations
	 * @param gt
	 * @param bHexadecimal if true, we permit application of hexadecimal simplification
	 * @return
	 */
	public static GrammarTreeNode optUnarNormNegation(GrammarTreeNode gt,boolean bHexadecimal){
		GrammarTreeNode gtRes = null;
		GrammarTreeNode gtNewRes = null;
		
		// First, we optimize
		gtRes = optimizerUnarOperation(gt);
		// Second, we normalize negation in others operator without affecting hexadecimal
		gtNewRes = normalizeNeg(gtRes,bHexadecimal);
		
		if (gtNewRes != null){
			//Third, we verify the normalization
			normalizeNeg(gtNewRes,bHexadecimal);
			
			return gtNewRes;
		}else{
			return gtRes;
		}
		
		
	}
	
	
	
	
	/**
	 * Optimize double negations
	 * @param gt
	 * @return
	 */
	public static GrammarTreeNode optimizerUnarOperation(GrammarTreeNode gt){
		GrammarTreeNode gtRes = null;
		hasTwoNegation = false;

		// Gives back the original tree unless a double negation was actually collapsed.
		gtRes = optimizeUnarOperation(gt);
		
		if((gtRes != null) && hasTwoNegation){
			hasTwoNegation = false;
			return gtRes;
		}
		
		return gt;
	}
	
	
	/**
	 * Optimize double negations
	 * 
	 * @param gt
	 * @return
	 */
	private static GrammarTreeNode optimizeUnarOperation(GrammarTreeNode gt){
		GrammarTreeNode gtRes = null;
		
		if(gt.isLeaf()){
			return null;
		}
		
		
		if(gt.getChildren().size() > 1){
			LinkedList<GrammarTreeNode> gtChilds = gt.getChildren();
			for(int i =0; i < gtChilds.size();i++){
				gtRes = optimizeUnarOperation(gtChilds.get(i));
				gtRes = updateUnarOptimize(gt, gtRes, i);
			}
			
			//We don't have alternative negation in that case
			hasTwoNegation = false;
		}else{
			gtRes = optimizeUnarOperation(gt.getFirstChild());
			gtRes = updateUnarOptimize(gt, gtRes, 0);
		}
		
		return gtRes;
	}
	

	private static GrammarTreeNode updateUnarOptimize(GrammarTreeNode gt,GrammarTreeNode gtRes,int ind){
		if(gt.getChildren().size() > 1){
			if(gtRes != null){
				if(hasTwoNegation){
					gt.setChildAtPos(gtRes,ind);
					hasTwoNegation = false;
				}
			}
			// A node with several children never passes a result up, so negations are paired only
			// along single-child chains.
			gtRes = null;
		}else{
			if(gtRes != null){//We encounter a negation
				if(hasTwoNegation){//If it is negation opposed, we reset all
					gt.setChildAtPos(gtRes,ind);
					hasTwoNegation = false;
										
					//we optimize the current node with the child
					if(gt.getUserObject().charAt(0) == '~'){
						gtRes = gt;
					}else if(   (gt.getUserObject().charAt(0) ==  gt.getFirstChild().getUserObject().charAt(0)   )){
						// A unary node whose child has the same leading operator takes the
						// grandchild directly: op(op(x)) becomes op(x).
						gt.setChildAtPos(gt.getFirstChild().getFirstChild(),0);
						gtRes = null;
					}else{
						gtRes = null;
					}
				}else{//if not, we flag to have alternative negation
					//If the current operator and the operator of my child is identical
					if(   (gt.getUserObject().charAt(0) ==  gt.getFirstChild().getUserObject().charAt(0)   )){
						//Flag the double operator, the found node is passed up unchanged
						hasTwoNegation = true;
					}else{
						//It is only a normal negation
						//We keep my-self as future child
						gtRes = null;
						hasTwoNegation = false;
					}
				}
			}else{//if it is not a negation,we look to its child to change child in opposed negation
				if(   (gt.getUserObject().charAt(0) ==  gt.getFirstChild().getUserObject().charAt(0)   )){
					gt.setChildAtPos(gt.getFirstChild().getFirstChild(),0);
				}else{
					if(gt.getUserObject().charAt(0) == '~'){//We encounter an opened negation not close
						// An unmatched '~' hands its operand up so an outer '~' can cancel against
						// it.
						gtRes = gt.getFirstChild();
					}else{
						gtRes = null;
					}
				}
			}
		}
		
		
		return gtRes;
	}
	
	/**
	 * Normalize negations (except for hexadecimal negation)
	 * @param gt
	 * @param bHexadecimal taking account of hexadecimal adaptation 
	 * @return
	 */
	private static GrammarTreeNode normalizeNeg(GrammarTreeNode gt,boolean bHexadecimal){
		GrammarTreeNode gtRes = null;
		GrammarTreeNode gtIt;
		boolean bMinus = false;
		
		if(gt.isLeaf()){
			return null;
		}
		
		if(gt.getUserObject().charAt(0) == '~'){
			// The negated child is rewritten without '~', then any double negations this creates
			// are collapsed.
			return optimizerUnarOperation(transformNegation(gt.getFirstChild(),bHexadecimal));
		}else if(gt.getUserObject().charAt(0) == '-'){
			// A '-' is rewritten as '!' with '~' operands; the new node is returned so the parent
			// replaces it.
			gt = changeGrammarTreeMinus(gt);
			gt = optimizerUnarOperation(gt);
			bMinus = true;
		}
		
		gtIt = gt;
		
		LinkedList<GrammarTreeNode> gtChilds = gtIt.getChildren();
		
		// Only the first child is checked. The flag is set back to true at the end, not to its
		// earlier value.
		boolean bUpdatedEV = updateFlagEV(gtChilds.get(0));
		for(int i =0;i < gtChilds.size();i++){
			gtRes = normalizeNeg(gtChilds.get(i),bHexadecimal);
			if(gtRes != null){
				//We place the new child in the current node
				gtIt.setChildAtPos(gtRes,i);
				// The replacement is normalized again at the same position, because it may still
				// hold '~' or '-' nodes.
				i--;
			}
		}
		
		if(bUpdatedEV){
			bAddElementValue = true;
		}
		
		
		if(bMinus){
			//the minus was rewritten, so the new node replaces the old one
			gtRes = gt;
		}else{
			gtRes = null;
		}
		
		
		return gtRes;
	}
	
	/**
	 * Clear bAddElementValue if the child is an element value marker.
	 * This method is useful to know if the current combinator has to activate specific or generic value.
	 * @param gt : the current child
	 * @return true if the flag has been cleared
	 */
	private static boolean updateFlagEV(GrammarTreeNode gt){
		if(gt.getUserObject().charAt(0) == 0x7){
			bAddElementValue = false;
			return true;
		}
	
		return false;
	}
	
	/**
	 * Folds left and removes the first child from gt: -(a,b,c) becomes !(!(a,~b),~c).
	 */
	public static GrammarTreeNode changeGrammarTreeMinus(GrammarTreeNode gt){
		LinkedList<GrammarTreeNode> lGtChild = gt.getChildren();
		GrammarTreeNode gtRes = lGtChild.removeFirst();
		GrammarTreeNode gtAnd,gtNeg = null;
		
		for(GrammarTreeNode gtIt : lGtChild){
			
			gtAnd = new GrammarTreeNode("!");
			gtNeg = new GrammarTreeNode("~");
			gtNeg.add(gtIt.cloneGT());
			gtAnd.add(gtRes.cloneGT());
			gtAnd.add(gtNeg);

			
			gtRes = gtAnd;
		}
		
		return gtRes;
	}
	
	/**
	 * Transform negation in other not unitary operator
	 * The tree has to be simplified of unary operator (contain only I,Wonderfully,?,* and +)
	 * @param gt
	 * @param bHexadecimal if true, not negation is keeping!!
	 * @return
	 */
	private static GrammarTreeNode transformNegation(GrammarTreeNode gt,boolean bHexadecimal){
		
		if(gt.isLeaf()){
			return transformAtom(gt,bHexadecimal);
		}else{
			// Any other operator gives null.
			switch(gt.getUserObject().charAt(0)){
				case '*' :
					return transformStarPlus(gt);
				case '+' :
					return transformStarPlus(gt);
				case '?' :
					return transformQuestion(gt);
				case '!' :
					return transformWonderfully(gt);
				case '|' :
					return transformIli(gt);
				case ',' :
					// This is the same marker character that updateFlagEV checks.
					if(gt.getFirstChild().getUserObject().equals("\07".toString())){
						return transformEV(gt);
					}else{
						return transformI(gt);
					}
				case '-' :
					return transformMinus(gt,null);
			}
			
			return null;
		}
		
	}
	
	private static GrammarTreeNode transformAtom(GrammarTreeNode gt,boolean bHexadecimal){
		// In hexadecimal mode the atom is only flagged as negated, with no alternatives added.
		if(bHexadecimal){//we keep the negation if we are in hexadecimal mod
			gt.setNegation();
			return gt;
		}
		
		
		GrammarTreeNode gtRes = new GrammarTreeNode("|");
		
		//we normalize in a future patterns matching
		gt.setNegation();//So if we found a tag or value, we collect all other not tag or value
		gtRes.add(gt);
		
		switch(gt.getUserObject().charAt(0)){
		case 1 ://Token
			gtRes.add(GrammarTreeNode.getGTAllTokeVal());
			break;
		case 2 ://Value
			gtRes.add(GrammarTreeNode.getGTAllTokeVal());
			gtRes.add(GrammarTreeNode.getGTAllTag());
			break;
		case 3 ://tag
			gtRes.add(GrammarTreeNode.getGTAllTag());
			break;
		}
		
		// This is cleared while the children of a combinator that starts with the element value
		// marker are normalized.
		if(bAddElementValue){
			gtRes.add(GrammarTreeNode.getGTAllEV());
		}
		
		return gtRes;
	}
	
	private static GrammarTreeNode transformEV(GrammarTreeNode gt){
		// Only the second child is rewritten, so gt needs at least two children.
		GrammarTreeNode gtAll = (GrammarTreeNode) gt.getChildren().get(1);
		
		//we normalize in a future patterns matching
		GrammarTreeNode gtOr = new GrammarTreeNode("|");
		gtOr.add(GrammarTreeNode.getGTAllTag());
		gtOr.add(GrammarTreeNode.getGTAllTokeVal());
		
		GrammarTreeNode gtPlus = new GrammarTreeNode("+");		
		gtPlus.add(gtOr);
		
		GrammarTreeNode gtMinus = new GrammarTreeNode("-");		

		gtMinus.add(gtPlus);
		gtMinus.add(gtAll);
		
		gt.setChildAtPos(gtMinus,1);
		
		return gt;
	}
	
	private static GrammarTreeNode transformStarPlus(GrammarTreeNode gt){
		GrammarTreeNode gtChild = gt.getFirstChild();
		GrammarTreeNode gtRet;
		
		if(gt.getUserObject().equals("*")){
			gtRet = new GrammarTreeNode("+");
		}else{
			gtRet = new GrammarTreeNode("*");
		}
		
		// ~*x becomes +(*x, negated x, *x), and ~+x becomes the same sequence under '*'.
		GrammarTreeNode gtNew = new GrammarTreeNode(",");
		gtRet.add(gtNew);
		
		GrammarTreeNode gtStar = new GrammarTreeNode("*");
		gtStar.add(gtChild.cloneGT());
		gtNew.add(gtStar);
		
		gtNew.add(gtChild.negateGT());
		
		gtStar = new GrammarTreeNode("*");
		gtStar.add(gtChild.cloneGT());
		gtNew.add(gtStar);
		
		
		return gtRet;
	}
	
	private static GrammarTreeNode transformQuestion(GrammarTreeNode gt){		
		return gt.getFirstChild().negateGT();
	}
	
	private static GrammarTreeNode transformWonderfully(GrammarTreeNode gt){ // ==> !(n1, ..., nm)
		GrammarTreeNode gtRes = new GrammarTreeNode("|");
		LinkedList<GrammarTreeNode> lChilds = gt.getChildren();
		GrammarTreeNode gtComma = new GrammarTreeNode("!");
		
		// With m children this builds m(m-1) ordered '-' pairs plus one '!' of every negated
		// child. For m=3 that is 6 pairs and 1 '!', so 7 alternatives.
		for(int i =0;i < lChilds.size()-1;i++){
			for(int j = i+1;j < lChilds.size();j++){
				GrammarTreeNode gtMinus = new GrammarTreeNode("-");
				GrammarTreeNode n1 = lChilds.get(i).cloneGT();
				GrammarTreeNode n2 = lChilds.get(j).cloneGT();
				gtMinus.add(n1);
				gtMinus.add(n2);
				gtRes.add(gtMinus);
				
				gtMinus = new GrammarTreeNode("-");
				n1 = lChilds.get(j).cloneGT();
				n2 = lChilds.get(i).cloneGT();
				gtMinus.add(n1);
				gtMinus.add(n2);
				gtRes.add(gtMinus);
			}
			gtComma.add(lChilds.get(i).negateGT());
		}
		gtComma.add(lChilds.getLast().negateGT());
		gtRes.add(gtComma);
		
		return gtRes;
	}
	
	private static GrammarTreeNode transformMinus(GrammarTreeNode gt,GrammarTreeNode gtChild){// ==> -(n1, ..., nm)
		LinkedList<GrammarTreeNode> lChilds = gt.getChildren();

		// This removes the first child from gt's own list, then folds: -(a,b,c) becomes
		// couple(couple(a,b),c).
		GrammarTreeNode gtMinus = lChilds.removeFirst();
		
		for(GrammarTreeNode gtIt : lChilds){
			gtMinus = transformCoupleMinus(gtMinus,gtIt);
		}
		
		return gtMinus;
	}

	private static GrammarTreeNode transformCoupleMinus(GrammarTreeNode n1,GrammarTreeNode n2){// ==> -(n1, n2)
		// For operands a and b the result is |( !(~a,b), !(~a,~b), !(a,b) ).
		GrammarTreeNode gtRes = new GrammarTreeNode("|");
		
		GrammarTreeNode gtTmp1 = new GrammarTreeNode("!");
		GrammarTreeNode gtTmp2 = new GrammarTreeNode("!");
		GrammarTreeNode gtTmp3 = new GrammarTreeNode("!");
		
		
		gtRes.add(gtTmp1);
		gtRes.add(gtTmp2);
		gtRes.add(gtTmp3);
		
		GrammarTreeNode A = n1.cloneGT();
		GrammarTreeNode B = new GrammarTreeNode("~");
		B.add(A);
		
		gtTmp1.add(B);
		
		gtTmp1.add(n2.cloneGT());
		
		
		A = n1.cloneGT();
		B = new GrammarTreeNode("~");
		B.add(A);
		
		gtTmp2.add(B);
	
		A = n2.cloneGT();
		B = new GrammarTreeNode("~");
		B.add(A);
		
		gtTmp2.add(B);
		
		
		gtTmp3.add(n1.cloneGT());
		gtTmp3.add(n2.cloneGT());
		
		return gtRes;
	}
		/**
	 * Negate a sequence: union of sequences where one element is negated,
	 * the preceding elements are kept and the following ones match anything
	 * @param gt
	 * @return
	 */
	private static GrammarTreeNode transformI(GrammarTreeNode gt){// ==> (n1, ..., nm)
		// With m children this gives m alternatives, each m long. (a,b,c) gives (neg a,all,all),
		// (a,neg b,all), (a,b,neg c).
		GrammarTreeNode gtRes = new GrammarTreeNode("|");
		GrammarTreeNode gtTmp,gtChild;
		LinkedList<GrammarTreeNode> lChilds = gt.getChildren();
		
		for(int i =0;i < lChilds.size();i++){
			gtTmp = new GrammarTreeNode(",");
			
			for(int j =0;j < i;j++){
				gtTmp.add(lChilds.get(j).cloneGT());
			}
			
			gtChild = lChilds.get(i);
			gtTmp.add(gtChild.negateGT());
			
			for(int j =i+1;j < lChilds.size();j++){
				gtChild = GrammarTreeNode.getGTForAll();
				gtTmp.add(gtChild);
			}
			
			gtRes.add(gtTmp);
		}
		
		return gtRes;
	}
	
	private static GrammarTreeNode transformIli(GrammarTreeNode gt){// ==> |(n1, ..., nm)
		GrammarTreeNode gtRes = new GrammarTreeNode("!");
		GrammarTreeNode gtTmp;
		LinkedList<GrammarTreeNode> lChilds = gt.getChildren();
		
		for(int i =0;i < lChilds.size();i++){
			gtTmp = new GrammarTreeNode("~");
			// The children are wrapped without cloning. By De Morgan, |(a,b) becomes !(~a,~b).
			gtTmp.add(lChilds.get(i));
			gtRes.add(gtTmp);
			
		}
		
		return gtRes;
	}
	
}
