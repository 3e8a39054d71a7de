/*
 * Evaluates XPath comparison operators between two AtomicObjects of any pair of types. compare
 * first orders the operands so that param1's type code is not greater than param2's, mirroring the
 * operator when it swaps them. It then calls the compare1 overload for that exact pair. The
 * node-set, boolean and mixed overloads convert their operands and end in the base comparisons on
 * Boolean, String or Double pairs. Operator codes 4 to 9 mean =, !=, <, <=, > and >=, and any
 * other code compares false.
 */
package clark.xpath;

import clark.w3c.dom.Node;

import java.util.LinkedList;
import java.util.ListIterator;

public class relAnalizer {
  /**
   * Maps each node to its string value, keeping the list order.
   */
  static LinkedList getStringValues(LinkedList source) {
    LinkedList result = new LinkedList();
    for (ListIterator i = source.listIterator();
         i.hasNext(); ) {
      result.add(StringFunctions.getStringValue( (Node) i.next()));
    }
    return result;
  }

  public static boolean compare(AtomicObject param1, AtomicObject param2,
                                short mode) throws
      ParseException {
    // After the swap only pairs with param1.getType() <= param2.getType() remain, so the switches
    // below handle only those. For example, number 3 < node-set becomes node-set > 3.
    if (param1.getType() > param2.getType()) { //transpone options
      AtomicObject temp = param2;
      param2 = param1;
      param1 = temp;
      mode = rotateOp(mode);
    }
    boolean result = false;
    switch (param1.getType()) {
      case 1:
        switch (param2.getType()) {
          case 1:
            result = compare1( (LinkedList) param1.getTarget(),
                              (LinkedList) param2.getTarget(), mode);
            break;
          case 3:
            result = compare1( (LinkedList) param1.getTarget(),
                              (Double) param2.getTarget(), mode);
            break;
          case 4:
            result = compare1( (LinkedList) param1.getTarget(),
                              (String) param2.getTarget(), mode);
            break;
          // Any second type other than 1, 3 or 4 is treated as a Boolean.
          default:
            result = compare1( (LinkedList) param1.getTarget(),
                              (Boolean) param2.getTarget(), mode);
            break;
        }
        break;
      case 2:
        switch (param2.getType()) {
          case 2:
            result = compare1( (Boolean) param1.getTarget(),
                              (Boolean) param2.getTarget(), mode);
            break;
          case 4:
            result = compare1( (Boolean) param1.getTarget(),
                              (String) param2.getTarget(), mode);
            break;
          default:
            result = compare1( (Boolean) param1.getTarget(),
                              (Double) param2.getTarget(), mode);
            break;
        }
        break;
      case 3:
        if (param2.getType() == 3) {
          result = compare1( (Double) param1.getTarget(), (Double) param2.
                             getTarget(), mode);
        } else {
          result = compare1( (Double) param1.getTarget(), (String) param2.
                             getTarget(), mode);
        }
        break;
      // Type 4 on both sides, and any first type code above 3, is compared as strings.
      default:
        result = compare1( (String) param1.getTarget(), (String) param2.
                           getTarget(), mode);
    }
    return result;
  }

  /**
   * Swapping the operands turns < into > and <= into >=, and the reverse; = and != are symmetric
   * and pass through unchanged.
   */
  private static short rotateOp(short mode) {
    short newMode = mode;
    switch (mode) {
      case 6:
        newMode = 8;
        break;
      case 7:
        newMode = 9;
        break;
      case 8:
        newMode = 6;
        break;
      case 9:
        newMode = 7;
        break;
    }
    return newMode;
  }

  /**
   * True if any node's string value satisfies the comparison; an empty node-set gives false.
   */
  static boolean compare1(LinkedList param1, String param2, short mode) throws
      ParseException {
    if (param2 == null) {
      return false;
    }
    param1 = getStringValues(param1);
    for (ListIterator i = param1.listIterator();
         i.hasNext(); ) {
      String temp = (String) i.next();
      if (temp == null) {
        continue;
      }
      if (compare1(temp, param2, mode)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each string value is converted to a number and NaN results are skipped, so "abc" never
   * matches. A NaN right operand gives false at once.
   */
  static boolean compare1(LinkedList param1, Double param2, short mode) throws
      ParseException {
    if (param2.isNaN()) {
      return false;
    }
    param1 = getStringValues(param1);
    for (ListIterator i = param1.listIterator();
         i.hasNext(); ) {
      Double temp = NumberFunctions.getNumber(new AtomicObject((short) 4, i.next()));
      if (temp.isNaN()) {
          continue;
      }
      if (compare1(temp, param2, mode)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The whole node-set becomes a single boolean through BoolFunctions.getBoolean instead of being
   * compared node by node.
   */
  static boolean compare1(LinkedList param1, Boolean param2, short mode) throws
      ParseException {
    return compare1(new Boolean(BoolFunctions.getBoolean(new AtomicObject(
        (short) 1, param1))), param2, mode);
  }

  static boolean compare1(Boolean param1, String param2, short mode) throws
      ParseException {
    return compare1(param1,new Boolean(BoolFunctions.getBoolean(new AtomicObject((short) 4, param2))),mode);
  }

  static boolean compare1(Boolean param1, Double param2, short mode) throws
      ParseException {
    return compare1(param1,new Boolean(BoolFunctions.getBoolean(new AtomicObject((short) 3,param2))),mode);
  }

  /**
   * A string that does not convert to a number makes every operator false, != included.
   */
  static boolean compare1(Double param1, String param2, short mode) throws
      ParseException {
    Double number=NumberFunctions.getNumber(new AtomicObject((short) 4,param2));
    if (param1.isNaN()||number.isNaN()) return false;
    return compare1(param1,number,mode);
  }

  /**
   * Orders false before true: mode 6 holds only for false < true, and mode 9 holds unless bool1 is
   * false and bool2 is true.
   */
  static boolean compare1(Boolean param1, Boolean param2, short mode) throws
      ParseException {
    boolean bool1 = param1.booleanValue();
    boolean bool2 = param2.booleanValue();
    switch (mode) {
      case 4:
        return bool1 == bool2;
      case 5:
        return bool1 != bool2;
      case 6:
        return (!bool1&&bool2);
      case 7:
        return (!bool1&&bool2)||(bool1==bool2);
      case 8:
        return (bool1&&!bool2);
      case 9:
        return ((bool1&&!bool2)||(bool1==bool2));
      default:
        return false;
    }
  }

  static boolean compare1(String param1, String param2, short mode) throws
      ParseException {
    // Strings are ordered by compareTo, which compares UTF-16 code units rather than numbers, so
    // "10" < "9" holds.
    int res = param1.compareTo(param2);
    switch (mode) {
      case 4:
        return res == 0;
      case 5:
        return res != 0;
      case 6:
        return res < 0;
      case 7:
        return res <= 0;
      case 8:
        return res > 0;
      case 9:
        return res >= 0;
      default:
        return false;
    }
  }

  /**
   * NaN on either side makes every mode false except 5, because != is true for NaN.
   */
  static boolean compare1(Double param1, Double param2, short mode) throws
      ParseException {
    double value1 = param1.doubleValue();
    double value2 = param2.doubleValue();
    switch (mode) {
      case 4:
        return value1 == value2;
      case 5:
        return value1 != value2;
      case 6:
        return value1 < value2;
      case 7:
        return value1 <= value2;
      case 8:
        return value1 > value2;
      case 9:
        return value1 >= value2;
      default:
        return false;
    }
  }

  /**
   * Returns true as soon as any pair of string values, one from each set, satisfies the operator.
   * Since all pairs are tried, a set compared with itself by != holds whenever it contains two
   * differing values.
   */
  static boolean compare1(LinkedList param1, LinkedList param2, short mode) throws
      ParseException {
    param1 = getStringValues(param1);
    param2 = getStringValues(param2);
    for (ListIterator s1 = param1.listIterator();
         s1.hasNext(); ) {
      String temp1 = (String) s1.next();
      if (temp1 == null) {
        continue;
      }
      for (ListIterator s2 = param2.listIterator();
           s2.hasNext(); ) {
        String temp2 = (String) s2.next();
        if (temp2 == null) {
          continue;
        }
        if (compare1(temp1, temp2, mode)) {
          return true;
        }
      }
    }
    return false;
  }

}
