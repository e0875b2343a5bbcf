package muse.util.serial;

import java.lang.reflect.Field;
import java.util.Comparator;

/*
 * This is a simple comparator to compare two Java reflection field objects
 * strictly based on their names.
 */

class FieldNameComparator implements Comparator {

  private static FieldNameComparator instance = new FieldNameComparator();

  public static FieldNameComparator getInstance() {
    return instance;
  }

  public int compare(Object o1, Object o2) {
    Field f1 = (Field)o1;
    Field f2 = (Field)o2;
    String n1 = f1.getName();
    String n2 = f2.getName();
    // Names are unique within one class, so the resulting order is total and repeatable.
    return n1.compareTo(n2);
  }
}
