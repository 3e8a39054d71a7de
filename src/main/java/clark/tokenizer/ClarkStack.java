package clark.tokenizer;

import clark.fa.builder.Automaton;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This class represents a stack used from the Tokenizer algorithm
 * in order to backtrack if a tokenization path fails.
 * 
 */

public class ClarkStack {

  public static final int OBJECT_STACK = 1; 
  public static final int INT_STACK = 2;

  Object[] mainArrayObject;
  int topPointerObject;

  int[] mainArrayInt;
  int topPointerInt;

  public ClarkStack(int m) {
    switch (m) {
    case OBJECT_STACK:
      mainArrayObject = new Object[10];
      topPointerObject = -1;
      break;

    case INT_STACK:
      mainArrayInt = new int[10];
      topPointerInt = -1;
    }
  }

  public int[] getAllStatesNotForStack() {
    int[] allStates = new int[topPointerInt+1];
    System.arraycopy(mainArrayInt,0,allStates,0,topPointerInt+1);

    return allStates;
  }

  public boolean hasElementsInStack() {
    return topPointerInt!=-1;
  }

  public int getIntForTokanaizer() {
    int a;
    if (topPointerInt!=-1) {
      a = mainArrayInt[topPointerInt];
      topPointerInt--;
    }
    else
      a=-1;

    return a;
  }

  public void putIntForTokanaizer(int a) {
    topPointerInt++;
    if (topPointerInt==mainArrayInt.length) {
      int[] temp = new int[mainArrayInt.length+10];
      System.arraycopy(mainArrayInt,0,temp,0,mainArrayInt.length);
      mainArrayInt = temp;
      temp = null;
    }

    mainArrayInt[topPointerInt] = a;
  }

  public Object getObject() {
    Object del = null;
    if (topPointerObject != -1) {
      del = mainArrayObject[topPointerObject];
      mainArrayObject[topPointerObject] = null;
      topPointerObject--;
    }

    return del;
  }

  public void putObject(int state, int sigma, int position) {
    int[] a = new int[3];

    a[0] = state;
    a[1] = sigma;
    a[2] = position;

    put(a);
  }

  public String toStringForObject() {
    int[] sta;
    System.out.println("In stack has " + (topPointerObject) + " items!");
    System.out.println("*********************************");
    for (int i=0; i< topPointerObject+1; i++) {
      sta = (int[]) mainArrayObject[i];
      System.out.println("\n");
      System.out.println("Item number " + i);
      System.out.println("###############");

      System.out.println("State " + sta[0]);
      System.out.println("Try_with " + sta[1]);
      System.out.println("Position in goal " + sta[2]);
    }

    return null;
  }

  public void clear() {
    Arrays.fill(mainArrayObject,null);
    topPointerObject=-1;
  }


  public void put(Object a) {
    topPointerObject++;

    if (topPointerObject==mainArrayObject.length) {
      Object[] temp = new Object[mainArrayObject.length+10];
      System.arraycopy(mainArrayObject,0,temp,0,mainArrayObject.length);
      mainArrayObject = temp;
      temp = null;
    }

    mainArrayObject[topPointerObject] = a;
  }

  private char getRealChar(char a, char c) {
    if (a== '\u0006')
      return c;
    return a;
  }

  public Object getNoDelete() {
    Object del = null;
    if (topPointerObject!=-1)
      del = mainArrayObject[topPointerObject];

    return del;
  }

  public boolean isEmpty() {
    if (topPointerObject==-1)
      return true;

    return false;
  }

  public String getPath(Automaton automaton, HashSet exspectedConcel) {
    StringBuffer path = new StringBuffer();
    int[] sta;
    for (int i=0; i<topPointerObject+1; i++) {
      sta = (int[]) mainArrayObject[i];
      path.append(new Integer(sta[0]));
      path.append(':');

    }

    path.deleteCharAt(path.length()-1);

    return path.toString();
  }


}
