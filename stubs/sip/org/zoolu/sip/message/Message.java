/*
 * Stand-in for MjSip's org.zoolu.sip.message.Message, which no registry serves: a small replacement, written
 * from this project's callers, that parses one SIP message (its first line, headers and body).
 */
package org.zoolu.sip.message;

import org.zoolu.sip.header.Header;

import java.util.ArrayList;
import java.util.List;

public class Message {

	private final String text;
	private final String[] firstLine;
	private final String body;
	private final List<Header> headers = new ArrayList<>();

	public Message(String text) {
		this.text = text;
		int end = text.indexOf("\r\n\r\n");
		body = end < 0 ? "" : text.substring(end + 4);
		String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
		firstLine = lines[0].split(" ", 3);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				headers.add(new Header(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()));
		}
	}

	public boolean isRequest() {
		return !firstLine[0].startsWith("SIP/");
	}

	// The request's method, or for a response the method its CSeq names
	public String getMethod() {
		return isRequest() ? firstLine[0] : getHeader("CSeq").getValue().replaceAll(".*\\s", "");
	}

	public int getStatusCode() {
		return Integer.parseInt(firstLine[1]);
	}

	// The first header of that name, or null when there is none
	public Header getHeader(String name) {
		for (Header header : headers)
			if (header.getName().equalsIgnoreCase(name))
				return header;
		return null;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return text;
	}
}
