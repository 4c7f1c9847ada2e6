/*
 * Stand-in for MjSip's org.zoolu.sip.header.Header, which no registry serves: one header line of a SIP message,
 * with its name, its value and the parameters in the value (tag, branch, realm, nonce...).
 */
package org.zoolu.sip.header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Header {

	private final String name;
	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	// A parameter such as ;tag=x or realm="y", or null when the value has none
	public String getParameter(String parameter) {
		Matcher matcher = Pattern.compile("(?:^|[;,\\s])" + parameter + "=\"?([^\";,]*)").matcher(value);
		return matcher.find() ? matcher.group(1) : null;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
