/*
 * Stand-in for MjSip's org.zoolu.sip.transaction.TransactionClient, which no registry serves: one request that
 * a client sent and whose answer it waits for; the SIP engine sends, resends and times it out.
 */
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

public class TransactionClient {

	private final Message request;

	/**
	 * Only stores the request, unlike MjSip's, which sends and resends it.
	 */
	public TransactionClient(Message request) {
		this.request = request;
	}

	public Message getRequestMessage() {
		return request;
	}
}
