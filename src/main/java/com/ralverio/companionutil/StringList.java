/*
 * Package-private growable list of strings that stores integers as decimal text and parses them
 * back when read.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList {
	private ArrayList<String> values;
	
	StringList() {
		values = new ArrayList<String>();
	}
	StringList( String src[] ) {
		// The new ArrayList copies the wrapped array, so appends do not touch the caller's array.
		values = new ArrayList<String>( Arrays.asList(src) );
	}

	StringList appendInt(int intValue) {
		this.values.add(Integer.toString(intValue));
		return this;
	}
	StringList append(String stringValue) {
		this.values.add(stringValue);
		return this;
	}
	String[] toArray() {
		return this.values.toArray(new String[this.values.size()]);
	}
	
	int getIntAt(int index) {
		// Throws NumberFormatException for a non-integer entry, such as one added with
		// append("abc"), and IndexOutOfBoundsException for a bad index.
		return Integer.parseInt(this.values.get(index));
	}
	
	boolean isEmpty() {
		if (this.values.isEmpty()) {
			return true;
		}
		else {
			return false;
		}
	}

	ArrayList<String> getValues() {
		// Returns the live backing list, not a copy.
		return this.values;
	}


}
