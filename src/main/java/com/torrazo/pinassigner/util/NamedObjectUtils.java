package com.torrazo.pinassigner.util;

import java.util.Arrays;
import java.util.List;

public class NamedObjectUtils {
	private NamedObjectUtils() {
		//Members are all static - don't allow instantiation
	}
	
	//Converts an array of named objects to an array of Strings
	public static String[] getNames(NamedObject[] objects) {
		String[] names = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			names[i] = objects[i].getName();
		}
		
		return names;
	}
	
	/**
	 * Tries _1, _2 and so on until the name is free. For example, pin with pin and pin_1 taken
	 * gives pin_2. An unused base name is returned unchanged.
	 */
	public static String getUniqueName(String baseName, NamedObject[] objects) {
		List names = Arrays.asList(getNames(objects));
		
		int nameSuffix = 0;
		
		String name = baseName;
		
		while (names.contains(name)) { 
			name = baseName + "_" + ++nameSuffix;
		}
		
		return name;
	}
	
	public static void sort(NamedObject[] namedObjects) {
		// Sorts in place. Names with the same base come out in ascending number order.
		Arrays.sort(namedObjects, NumericNameComparator.getSmallestFirstComparator());
	}
	
}
