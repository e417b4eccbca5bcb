/*
 * Orders objects by their name, or by toString() text for objects that are not NamedObject,
 * comparing case-insensitively the part left after stripping a trailing number. When two stripped
 * names are equal, the number breaks the tie in the direction the flag picks. NumericNameUtils
 * splits each name into base and number. Two shared instances cover both directions.
 */
package com.torrazo.pinassigner.util;

import java.util.Comparator;

public class NumericNameComparator implements Comparator {

   //If true, then the comparator will sort the numbers
   //in ascending order, where 5 comes before 1500.
   private boolean smallNumbersFirst = false;
   
   private static NumericNameComparator smallestFirstComparator = new NumericNameComparator(true);
   private static NumericNameComparator largestFirstComparator = new NumericNameComparator(false);
   
   public NumericNameComparator() {
	   super();
   }
   
   /**
    * The no-arg constructor leaves the flag false, so it sorts the largest numbers first.
    */
   public NumericNameComparator(boolean smallNumbersFirst) {
   		this();
   		this.smallNumbersFirst = smallNumbersFirst;
   }
	
	public int compare(Object o1, Object o2) {
		int compareResult = 0;
		
		String name1 = getName(o1);
		String name2 = getName(o2);
		
		// When the base names match exactly, the number decides: pll_4 against pll_15 gives -1
		// when smallNumbersFirst is set, so pll_4 sorts first, unlike in plain string order.
		if (name1.equals(name2)) {
			//The same name, compare numbers
			int number1 = getNumber(o1);
			int number2 = getNumber(o2);
			// -1 is the result for a missing number, and also for a parsed -1. Here the names are
			// equal, so the comparison yields 0.
			if (number1 == -1 || number2 == -1) {
				//One of the numbers are invalid
				compareResult = name1.compareToIgnoreCase(name2);
			} else if (number1 == number2) {
				//Numbers are the same
				compareResult = 0;
			} else if (number1 > number2) {
				compareResult = smallNumbersFirst ? 1 : -1;
			} else {
				compareResult = smallNumbersFirst ? -1 : 1; 
			}
			
		} else {
			compareResult = name1.compareToIgnoreCase(name2);
		}
		return compareResult;
	}

	private int getNumber(Object o1) {
		int number = -1;
		String name;
		
		if (o1 instanceof NamedObject) {
			name = ((NamedObject)o1).getName();
		} else {
			name = o1.toString();
		}
		
		number = NumericNameUtils.getNumber(name);
		return number;
	}
	
	private String getName(Object o1) {
		String name;
		
		if (o1 instanceof NamedObject) {
			name = ((NamedObject)o1).getName();
		} else {
			name = o1.toString();
		}
		
		// Strips the trailing digits and any array brackets, so data[12] becomes data.
		return NumericNameUtils.getName(name);
	}
	
	public static NumericNameComparator getLargestFirstComparator() {
		return largestFirstComparator;
	}
	
	public static NumericNameComparator getSmallestFirstComparator() {
		return smallestFirstComparator;
	}
}
