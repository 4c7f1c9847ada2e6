/*
 * Keeps the account registered with REGISTER requests that share one Call-ID and From tag per
 * agent, while cseq rises with each send. A 401 or 407 is stored in challenge, and every later
 * REGISTER carries a digest answer to it. A success schedules a renewal at nine tenths of the
 * granted time on the engine's timer. registrationStatus is static state that the renewal task,
 * SipEngine.halt and unRegister read or clear, and the static digest helpers are also used by
 * CallAgent for INVITE.
 */
package com.selsafen.sip;

import com.selsafen.ui2.SipTransReceiver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

// Registers the account at the registrar with digest authentication and renews it before it expires
public class RegisterAgent implements SipTransReceiver {

	public static boolean registrationStatus = false;

	private final SipEngine engine;
	private final String callId;
	private final String tag;
	private int cseq = 0;
	// The last challenge, answered in every REGISTER that follows it
	private Message challenge;
	private String answeredNonce;

	RegisterAgent(SipEngine engine) {
		this.engine = engine;
		callId = engine.newTag();
		tag = engine.newTag();
	}

	void register() {
		send(3600);
	}

	public void unRegister() {
		// Cleared before the expires-0 REGISTER goes out, so a pending renewal does nothing.
		registrationStatus = false;
		send(0);
		engine.broadcast(1001);
	}

	private synchronized void send(int expires) {
		String uri = "sip:" + engine.profile.host + ":" + engine.profile.port;
		String aor = "<sip:" + engine.profile.username + "@" + engine.profile.host + ">";
		String authorization = "";
		if (challenge != null) {
			authorization = authorization(challenge, engine.profile.username, engine.profile.password, "REGISTER", uri);
			// The nonce answered here is recorded, so a later challenge with the same nonce counts
			// as a refusal.
			answeredNonce = challengeHeader(challenge).getParameter("nonce");
		}
		engine.request("REGISTER", uri, aor + ";tag=" + tag, aor, callId, ++cseq,
				"Expires: " + expires + "\r\n" + authorization, "", this, engine.server());
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient client, Message message) {
	}

	@Override
	public void onTransSuccessResponse(TransactionClient client, Message message) {
		// A success for the expires-0 REGISTER is the end of an unRegister and schedules nothing.
		if (expires(client) == 0)
			return;
		Header granted = message.getHeader("Expires");
		// The server's Expires wins over the requested one. A granted 600 schedules renewal in
		// 600*9/10 = 540 seconds, and with no header the requested 3600 gives 3240.
		int seconds = granted == null ? expires(client) : Integer.parseInt(granted.getValue());
		registrationStatus = true;
		engine.notifyRegistered();
		engine.broadcast(1000);
		engine.timer.schedule(() -> {
			if (registrationStatus)
				register();
		}, seconds * 9 / 10, TimeUnit.SECONDS);
	}

	@Override
	public void onTransFailureResponse(TransactionClient client, Message message) {
		int code = message.getStatusCode();
		if (code == 401 || code == 407) {
			// A new nonce is answered by resending with the same expiry, while the same nonce
			// again is reported as 403.
			if (!challengeHeader(message).getParameter("nonce").equals(answeredNonce)) {
				challenge = message;
				send(expires(client));
				return;
			}
			code = 403;
		}
		registrationStatus = false;
		// Failures of an unRegister are not broadcast.
		if (expires(client) != 0)
			engine.broadcast(code == 403 ? 403 : code == 402 ? 2016 : 1001);
	}

	@Override
	public void onTransTimeout(TransactionClient client) {
		registrationStatus = false;
		if (expires(client) != 0)
			engine.broadcast(2018);
	}

	private static int expires(TransactionClient client) {
		// Every REGISTER sent here carries Expires, so this reads back 3600 or 0 from the request
		// the response belongs to.
		return Integer.parseInt(client.getRequestMessage().getHeader("Expires").getValue());
	}

	static Header challengeHeader(Message response) {
		// A 407 is read from Proxy-Authenticate, and any other code is read from WWW-Authenticate.
		return response.getHeader(response.getStatusCode() == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
	}

	// The header line that answers the challenge of a 401 or 407 (RFC 2617 digest, MD5)
	static String authorization(Message response, String user, String password, String method, String uri) {
		Header challenge = challengeHeader(response);
		String realm = challenge.getParameter("realm");
		String nonce = challenge.getParameter("nonce");
		// HA1 is md5(user:realm:password), HA2 is md5(method:uri), and the response is
		// md5(HA1:nonce:HA2), with no qop or cnonce.
		String digest = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
		return (response.getStatusCode() == 407 ? "Proxy-Authorization" : "Authorization") + ": Digest username=\""
				+ user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\""
				+ digest + "\", algorithm=MD5\r\n";
	}

	private static String md5(String text) {
		try {
			// Signum 1 keeps the number positive, and %032x pads to 32 hex digits so a digest with
			// leading zero bytes keeps its length.
			return String.format("%032x", new BigInteger(1,
					MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
