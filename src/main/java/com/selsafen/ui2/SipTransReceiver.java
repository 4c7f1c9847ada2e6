/*
 * Callbacks for the outcome of a client transaction: each response callback gets the transaction
 * and the received message, while the timeout callback gets only the transaction.
 */
package com.selsafen.ui2;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

// Receives the answers to a SIP request that the engine sent
public interface SipTransReceiver {

	void onTransProvisionalResponse(TransactionClient client, Message message);

	void onTransSuccessResponse(TransactionClient client, Message message);

	void onTransFailureResponse(TransactionClient client, Message message);

	void onTransTimeout(TransactionClient client);
}
