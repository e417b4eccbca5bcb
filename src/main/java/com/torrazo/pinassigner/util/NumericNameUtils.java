package com.torrazo.pinassigner.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class NumericNameUtils {
	private NumericNameUtils() {
		//Prevent instantiaton
	}
	
	//Get the number from a name
	//for example, if name is something like pll_4, then this method returns
	//4.  If the name is data[12], then this method will return 12.
	//
	//If the name is something like 15, then this method will return 15.
	//
	//If the name has no number, this method returns -1.
	//
	public static int getNumber(String name) {
		// Takes the last run of digits after skipping trailing non-digits, so a1b2c gives 2.
		// Without digits the text is empty and parsing yields -1, as it does for numbers beyond
		// int range.
		int number = -1;
		int start = name.length();
		int end = start;
		
		//Move the end pointer over any non-digits.
		while (end >= 1 && !Character.isDigit(name.charAt(end - 1))) {
			end--;
		}
		// At this point end is just past the last digit, or 0 if there are no digits.
		start = end;
		
		//Move the start pointer back while we have digits
		while (start >= 1 && Character.isDigit(name.charAt(start - 1))) {
			start--;
		}
		
		//Handle the case where the name is distinguished by a negative
		//number, like findclk_interface[-1] or -1
		if (start > 0 
			&& name.charAt(start - 1) == '-'
			&& (start == 1 || name.charAt(start - 2) == '[')) {
			//Include the minus sign only at the start of the name or
			//directly after an array bracket, like bridge_m0.expm0[-1].
			start--;
		}
		
		// pll-3 gives 3, not -3, because the minus sign is neither first nor after a bracket.
		String numberText = name.substring(start, end);
		try {
			number = Integer.parseInt(numberText);
		} catch (NumberFormatException nfe) {
			//Ignore, we've already set number to -1
		}
		return number;
	}
	
	//Given something like data[2] or data_2, this method returns data or data_
	public static String getName(String nameWithNumbers) {
		// Strips at most one trailing ']', the digits, then one '['. For example, data_2 gives
		// data_ and x[-1] gives x[- because the minus sign is kept.
		int numberStart = nameWithNumbers.length();

		//We need to specially handle array numbers where the number is specified
		//like clk_ctrl[4].  Just eat up the rest of the '[', numbers, and ']'
		
		if (numberStart > 0 && nameWithNumbers.charAt(numberStart - 1) == ']') {
			numberStart--;
		}
		
		while (numberStart > 0 && Character.isDigit(nameWithNumbers.charAt(numberStart - 1))) {
			numberStart--;
		}
		

		if (numberStart > 0 && nameWithNumbers.charAt(numberStart - 1) == '[') {
			numberStart--;
		}
		
		String name = nameWithNumbers.substring(0, numberStart);

		return name;
	}
	
	/**
	 * Consecutive numbers collapse into ranges, in either direction. For example, numbers 0, 1, 2,
	 * 5 give [0..2,5] and 3, 2, 1 give [3..1]. Names without a number appear as -1.
	 */
	public static String getArrayDescription(String[] names, String prefix, String suffix, String rangeSeparator, String elementSeparator) {
		StringBuffer result = new StringBuffer(); 
		result.append(prefix);

		int[] bitNumbers = new int[names.length];
		for (int i = 0; i < names.length; i++) { 
			bitNumbers[i] = NumericNameUtils.getNumber(names[i]);
		}
		
		// The inner loop advances i to the range end; the for loop then steps past it.
		for (int i = 0; i < bitNumbers.length; i++) {
			if (i != 0)
				result.append(elementSeparator);
				
			result.append(bitNumbers[i]);
			
			if (nextNumberIsInRange(bitNumbers, i)) {
				int rangeLength = 0;
				while (nextNumberIsInRange(bitNumbers, i)) {
					i++;
					rangeLength++;
				}
				
				if (rangeLength >= 1)
					result.append(rangeSeparator);
				else
					result.append(elementSeparator);
					
				result.append(bitNumbers[i]);
			}
		}
			
		result.append(suffix);
		
		return result.toString();
		
	}
	
	//A bi-directional bus can be made up of subsets, when the direction is set per-bit.
	//If the names for a particular bus don't all match, then we can't append the 
	//range numbers to the common name.  
	//
	//In this case, we handle uni-directional busses just like bi-directional busses
	//where the direction is set per bit.  The following code provides a helper to
	//parse a list of bit names like data[0], data[1], etc and the common name like data
	//in order to determine if all of the bit names have the same common part.
	//
	public static boolean allItemsInListHaveCommonName(String[] bitNames) {
		// An empty or one-element array counts as having a common name.
		boolean allNamesTheSame = true;
		
		String commonName = null;
		for (int i = 0; i < bitNames.length; i++) {
			String bitName = bitNames[i];
			String currentName = NumericNameUtils.getName(bitName);
			
			if (commonName == null) {
				//Just added the first - no real comparison done here as there
				//is no other object in the list
				//
				commonName = currentName;
			} else if (!commonName.equals(currentName)) {
				//One of the pins does not have the same name, let's get out of here
				//as we can't compress.
				//
				allNamesTheSame = false;
				break;
			}
		}
		
		return allNamesTheSame;
	}
	
	public static String getArrayDescription(String[] names) {
			return NumericNameUtils.getArrayDescription(names, "[", "]", "..", ",");
	}
	
	
	//Returns true if the next number in the array is the current number 
	//plus or minus 1, unless the previous number equals the next one.
	//
	private static boolean nextNumberIsInRange(int[] numbers, int index) {
		// For example, 3, 4, 3 gives [3..4,3] and 1, 2, 1, 0 gives [1..2,1..0].
		boolean inRange = false;
		if (index + 1< numbers.length) {
			if (numbers[index + 1] == numbers[index] + 1) {
				inRange = true;
			} 
			
			if (numbers[index + 1] == numbers[index] - 1) {
				inRange = true;
			}
		}
		
		//Make sure we don't read a back-and-forth sequence like 3, 4, 3 as a range
		if (inRange && index > 0 && numbers[index - 1] == numbers[index + 1]) {
 			inRange = false;
		}
		
		return inRange;
	}
	
	public static ArrayList toSortedList(Collection data) {
		ArrayList items = new ArrayList(data);
	
		// The no-argument comparator puts larger numbers first, so data[3] comes before data[0].
		// The input collection is left unsorted.
		Collections.sort(items, new NumericNameComparator());
		
		return items;
	}
	
	public static void sortLargestNumbersFirst(ArrayList data) {
		Collections.sort(data, new NumericNameComparator(false));
	}
	
	public static void sortSmallestNumbersFirst(ArrayList data) {
		Collections.sort(data, new NumericNameComparator(true));
	}
	
	//Change the names from the pin_assignment node. 
	//Example: rs[1..0] -> rs[1],rs[0]
	//Example: rs[0..1] -> rs[0],rs[1]
	//Example: rs -> rs
	//Example: data -> data
	public static String expandBusInAssignment(String name_bus, boolean indexMustBeSpecified) {
		// Null becomes an empty string, not null.
		if (name_bus == null)
			return "";
		
		String expandedNames = name_bus;
		
		// The whole string must contain a numeric X..Y range in brackets; anything else is
		// returned unchanged.
		if (!name_bus.matches(".*\\[[0-9]+\\.\\.[0-9]+\\].*")) {
			return expandedNames;
		}
		
		//comp1[2..0] -> comp1[2],comp1[1],comp1[0]
		String patternGroup = "(.*)\\[([0-9]+)\\.\\.([0-9]+)\\](.*)";
		// The greedy first group means only the last range in the string is expanded.
		String component = name_bus.replaceAll( patternGroup, "$1" );
		String start = name_bus.replaceAll( patternGroup, "$2" );
		String end = name_bus.replaceAll( patternGroup, "$3" );
		String port = name_bus.replaceAll( patternGroup, "$4" );
		// A bound beyond int range makes parseInt throw NumberFormatException here.
		int busPinStart = Integer.parseInt(start);
		int busPinEnd = Integer.parseInt(end); 
		int index = busPinStart;
		int count = 1;
		
		if (busPinStart > busPinEnd) {
			count = -1;
		}
		
		StringBuffer singlePins = new StringBuffer();
		boolean done = false;
		
		// The end index is always emitted, so rs[2..2] gives just rs[2]. With indexMustBeSpecified
		// false, rs[1..0] gives rs1,rs0.
		while (!done) {
			if (index == busPinEnd)
				done = true;
			
			if ( singlePins.length() > 0 ) { 
				singlePins.append(",");
			}
			
			if (indexMustBeSpecified) {
				singlePins.append( component + "[" + index + "]" + port);
			} else {
				singlePins.append( component + index + port );
			}
			
			index += count;
		}
		
		expandedNames = singlePins.toString();
		
		return expandedNames;		
	}	
}
