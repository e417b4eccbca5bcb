/*
 * Orders "device.pin" names by comparing the text before the last dot and, on a tie, the text
 * after it, both with the smallest-first numeric comparator. A name with no dot is used whole for
 * both parts, so "U1.10" and "U1.9" tie on "U1" and are then ordered by "10" against "9".
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.util.NumericNameComparator;

import java.util.Comparator;

public class PinNameComparator implements Comparator {
	private NumericNameComparator stringComparator;

	public PinNameComparator() {
		stringComparator = NumericNameComparator.getSmallestFirstComparator();
	}

	public int compare(final Object o1, final Object o2) {
		final String string1 = (String) o1;
		final String string2 = (String) o2;

		final String deviceName1 = getDeviceName(string1);
		final String deviceName2 = getDeviceName(string2);

		int rc = stringComparator.compare(deviceName1, deviceName2);
		if (rc == 0) {
			final String pinName1 = getPinName(string1);
			final String pinName2 = getPinName(string2);
			rc = stringComparator.compare(pinName1, pinName2);
		}
		return (rc);
	}

	private String getDeviceName(final String s) {
		final int k = s.lastIndexOf('.');
		return (k == -1 ? s : s.substring(0, k));
	}

	private String getPinName(final String s) {
		final int k = s.lastIndexOf('.');
		return (k == -1 ? s : s.substring(k + 1, s.length()));
	}
}
