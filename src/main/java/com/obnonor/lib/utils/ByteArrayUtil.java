/*
 * Finds a byte pattern in an array by a plain scan, checking the pattern at every start.
 */
package com.obnonor.lib.utils;

public class ByteArrayUtil {

	/**
	 * Index of the first occurrence of pattern in data, or -1.
	 */
	public static int search(byte[] data, byte[] pattern) {
		// An empty pattern matches at 0; a pattern longer than data never enters the loop and
		// gives -1.
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
