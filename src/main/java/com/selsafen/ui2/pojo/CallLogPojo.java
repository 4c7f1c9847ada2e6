/*
 * Holds one call-log entry; toString gives the name, a newline, then the number with its count in
 * parentheses, e.g. "name\n5551234 (3)".
 */
package com.selsafen.ui2.pojo;

// One number of the call log
public class CallLogPojo {

	public String number;
	public String name;
	public int count;

	@Override
	public String toString() {
		return name + "\n" + number + " (" + count + ")";
	}
}
