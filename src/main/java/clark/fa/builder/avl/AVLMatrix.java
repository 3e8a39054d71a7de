/*
 * Builds an AVL search tree of int keys, each node carrying an attached object, one key at a time
 * through the static insert. Insert recurses down, returns whether the subtree grew taller, and
 * each node on the way back updates its balance and rotates when the imbalance would reach two.
 * Rotations move values and objects between nodes instead of replacing the top node, so a held
 * root reference stays the root.
 */
package clark.fa.builder.avl;

import java.io.Serializable;

/**
 * Klasa implementira strukturu za postepeno puniti FSA matrice koristeci AVL
 * drvo. Klasa prima par <int value,Object object> i unosi ih u stablo. 
 * object se koristi za vracanje preporucenih kategorija u FSA-u.
 */

public class AVLMatrix implements Serializable {
	/**
	 * Right subtree height minus left subtree height: -1 leans left, 0 is even, 1 leans right.
	 */
	private int balance;
	private int value;
	private Object returnObject;
	private AVLMatrix left = null;
	private AVLMatrix right = null;

	public AVLMatrix(int value, int balance, Object returnObject) {
		this.value = value;
		this.balance = balance;
		this.returnObject = returnObject;
	}

	public int getBalance() {
		return this.balance;
	}

	public int getValue() {
		return this.value;
	}

	public Object getObject() {
		return this.returnObject;
	}

	public AVLMatrix getLeft() {
		return this.left;
	}

	public AVLMatrix getRight() {
		return this.right;
	}

	public void setBalance(int intBalance) {
		this.balance = intBalance;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setObject(Object objStirng) {
		this.returnObject = objStirng;
	}

	public void setLeft(AVLMatrix avlMat) {
		this.left = avlMat;
	}

	public void setRight(AVLMatrix avlMat) {
		this.right = avlMat;
	}

	/**
	 * Sets the object of every node under m, the node first, then its left and right subtrees; a
	 * null m ends that branch.
	 */
	private static void setReturnObjectAux(AVLMatrix m, Object returnObject) {
		if (m == null)
			return;
		m.setObject(returnObject);
		setReturnObjectAux(m.getLeft(), returnObject);
		setReturnObjectAux(m.getRight(), returnObject);
	}

	/**
	 * Adds value with object f below a non-null root and returns true when that subtree grew one
	 * level, which tells the parent to adjust its balance. Equal keys go right, so duplicates
	 * become separate nodes.
	 */
	public static boolean insert(AVLMatrix root, int value, Object f) {
		int vvv = 0;
		boolean taller;
		if (value < (root.getValue())) { // go to the left
			if (root.getLeft() == null) {
				root.setLeft(new AVLMatrix(value, 0, f));
				taller = true;
			} else {
				taller = insert(root.getLeft(), value, f);
			}
			if (taller) {
				switch (root.getBalance()) {
				// The left side was already taller and grew again. Example: root 5 with left child
				// 3, inserting 1: the root takes 3 and its object, and the old 3 node moves right
				// holding 5, giving 3 over 1 and 5.
				case -1: // need to rebalance
					if (root.getLeft().getBalance() == -1) { // outside
						// rotation
						int saveValue = root.getValue();
						Object saveObject = root.getObject();
						root.setValue(root.getLeft().getValue());
						root.setObject(root.getLeft().getObject());
						AVLMatrix saveR = root.getLeft();
						AVLMatrix saveRR = root.getRight();
						root.setLeft(root.getLeft().getLeft());
						root.setRight(saveR);
						root.getRight().setLeft(root.getRight().getRight());
						root.getRight().setRight(saveRR);
						root.getRight().setValue(saveValue);
						root.getRight().setObject(saveObject);
						root.getRight().setBalance(0);
					} else if (root.getLeft().getBalance() == 0)
						return true;
					else { // inside rotation
						// The left child leans right, so its right child rises into the root. That
						// grandchild node is reused as the new right child holding the old root's
						// value; its left part goes to the left child, and its right part becomes
						// its own left.
						int saveValue = root.getValue();
						Object saveObject = root.getObject();
						root.setValue(root.getLeft().getRight().getValue());
						root.setObject(root.getLeft().getRight().getObject());
						AVLMatrix saveLR = root.getLeft().getRight();
						root.getLeft().setRight(
								root.getLeft().getRight().getLeft());
						saveLR.setLeft(saveLR.getRight());
						saveLR.setRight(root.getRight());
						root.setRight(saveLR);
						root.getRight().setValue(saveValue);
						root.getRight().setObject(saveObject);
						// The reused node still holds the grandchild's old balance. If it leaned
						// right, the left child ends at -1; if it leaned left, the new right node
						// ends at 1; otherwise both end even.
						if (root.getRight().getBalance() == 1)
							root.getLeft().setBalance(-1);
						else
							root.getLeft().setBalance(0);
						if (root.getRight().getBalance() == -1)
							root.getRight().setBalance(1);
						else
							root.getRight().setBalance(0);
					}
					// Either rotation restores the height from before the insert, so ancestors
					// stop adjusting.
					root.setBalance(0);
					taller = false;
					break;
				case 0:
					root.setBalance(-1);
					break;
				case 1:
					root.setBalance(0);
					taller = false;
					break;
				}
			}
		} else { // value >= root.value: go to the right
			if (root.getRight() == null) {
				root.setRight(new AVLMatrix(value, 0, f));
				taller = true;
			} else {
				taller = insert(root.getRight(), value, f);
			}
			if (taller) {
				switch (root.getBalance()) {
				case -1:
					root.setBalance(0);
					taller = false;
					break;
				case 0:
					root.setBalance(1);
					break;
				case 1:
					// Mirror of the left case: a right-leaning right child gets the single
					// rotation, a left-leaning one the double rotation.
					if (root.getRight().getBalance() == 1) { // outside
						// rotation
						int saveValue = root.getValue();
						Object saveObject = root.getObject();
						root.setValue(root.getRight().getValue());
						root.setObject(root.getRight().getObject());
						AVLMatrix saveR = root.getRight();
						AVLMatrix saveL = root.getLeft();
						root.setRight(root.getRight().getRight());
						root.setLeft(saveR);
						root.getLeft().setRight(root.getLeft().getLeft());
						root.getLeft().setLeft(saveL);
						root.getLeft().setValue(saveValue);
						root.getLeft().setObject(saveObject);
						root.getLeft().setBalance(0);
					} else if (root.getRight().getBalance() == 0)
						return true;
					else { // inside rotation
						int saveValue = root.getValue();
						Object saveObject = root.getObject();
						root.setValue(root.getRight().getLeft().getValue());
						root.setObject(root.getRight().getLeft().getObject());
						AVLMatrix saveRL = root.getRight().getLeft();
						root.getRight().setLeft(
								root.getRight().getLeft().getRight());
						saveRL.setRight(saveRL.getLeft());
						saveRL.setLeft(root.getLeft());
						root.setLeft(saveRL);
						root.getLeft().setValue(saveValue);
						root.getLeft().setObject(saveObject);
						if (root.getLeft().getBalance() == -1)
							root.getRight().setBalance(1);
						else
							root.getRight().setBalance(0);
						if (root.getLeft().getBalance() == 1)
							root.getLeft().setBalance(-1);
						else
							root.getLeft().setBalance(0);
					}
					root.setBalance(0);
					taller = false;
					break;
				}
			}
		}
		return taller;
	}

}
