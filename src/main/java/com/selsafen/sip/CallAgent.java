/*
 * Runs a single SIP call through the states IDLE, CALLING, CONNECTED and INCOMING held in state.
 * An outgoing call builds dialog fields and sends an INVITE through SipEngine.request, and the
 * engine's receive thread then calls the SipTransReceiver methods with the responses. Incoming
 * requests reach onRequest from that same thread. The dialog fields callId, from, to, target, tag,
 * cseq and peer are set when a call starts and reused for every later request in it. Each call
 * owns a new UdpAudio, whose port goes into the SDP, which starts once the far end's SDP is known
 * and which end() stops.
 */
package com.selsafen.sip;

import android.content.Context;
import android.content.Intent;

import com.selsafen.sip.media.udp.UdpAudio;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.SipTransReceiver;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

// One call at a time: places it, answers an incoming one, carries its audio and ends it
public class CallAgent implements SipTransReceiver {

	private static final int IDLE = 0, CALLING = 1, CONNECTED = 2, INCOMING = 3;

	/**
	 * Set only in onRequest, from the caller's From header stripped down to the part between sip:
	 * and @.
	 */
	public String incomming_Call_No;

	private final SipEngine engine;
	/**
	 * Volatile because isActiveCall reads it without the lock the other methods take.
	 */
	private volatile int state = IDLE;
	// The INVITE of the current call, sent or received
	private Message invite;
	private String callId, from, to, target, tag, answeredNonce;
	private int cseq;
	private InetSocketAddress peer;
	private UdpAudio audio;

	CallAgent(SipEngine engine) {
		this.engine = engine;
	}

	public boolean isActiveCall() {
		return state != IDLE;
	}

	public synchronized void call(String number) {
		// The UdpAudio must exist before invite() runs, because sdp() reads its local port.
		audio = new UdpAudio();
		callId = engine.newTag();
		tag = engine.newTag();
		from = "<sip:" + engine.profile.username + "@" + engine.profile.host + ">;tag=" + tag;
		target = "sip:" + number + "@" + engine.profile.host;
		to = "<" + target + ">";
		peer = engine.server();
		answeredNonce = null;
		state = CALLING;
		// The first INVITE goes out without credentials, and a 401 or 407 answer leads
		// onTransFailureResponse to resend it with them.
		invite("");
		engine.broadcast(2011);
	}

	private void invite(String authorization) {
		// cseq rises with every INVITE, so the authorised resend gets a new number, and the stored
		// message is what answersInvite compares responses against.
		invite = engine.request("INVITE", target, from, to, callId, ++cseq,
				"Content-Type: application/sdp\r\n" + authorization, sdp(), this, peer).getRequestMessage();
	}

	public void sendDTMF(String key) {
		// For example, sendDTMF("5") sends an INFO whose body is Signal=5 and Duration=160 inside
		// the current dialog, using the next cseq.
		inDialog("INFO", "Content-Type: application/dtmf-relay\r\n", "Signal=" + key + "\r\nDuration=160\r\n");
	}

	// BYE when connected, CANCEL while calling, 486 while an incoming call rings
	public synchronized void hangup() {
		if (state == CONNECTED)
			inDialog("BYE", "", "");
		else if (state == CALLING)
			engine.request("CANCEL", target, from, to, callId, cseq, "", "", null, peer);
		else if (state == INCOMING)
			engine.respond(invite, 486, "Busy Here", tag, "", "", peer);
		// end() runs in every state, including IDLE, where it only stops and clears any audio.
		end();
	}

	public synchronized void acceptIncoming() {
		if (state != INCOMING)
			return;
		engine.respond(invite, 200, "OK", tag, "Content-Type: application/sdp\r\n", sdp(), peer);
		// Audio is sent to the host and port found in the caller's SDP, which is read from the
		// stored INVITE body.
		audio.start(sdpAddress(invite.getBody()));
		state = CONNECTED;
	}

	public void rejectIncoming() {
		hangup();
	}

	private void inDialog(String method, String headers, String body) {
		engine.request(method, target, from, to, callId, ++cseq, headers, body, this, peer);
	}

	private void end() {
		state = IDLE;
		if (audio != null)
			audio.stop();
		audio = null;
	}

	private String sdp() {
		// Offers only payload 0, PCMU at 8000 Hz, on the UdpAudio port, with localAddress as both
		// the origin and the connection address.
		String address = engine.localAddress;
		return "v=0\r\no=- 1 1 IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address + "\r\nt=0 0\r\nm=audio "
				+ audio.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
	}

	static InetSocketAddress sdpAddress(String sdp) {
		// Takes the first c=IN IP4 host and the first m=audio port, so a body with m=audio 4000
		// yields port 4000. If either line is missing, group() throws IllegalStateException.
		Matcher host = Pattern.compile("c=IN IP4 (\\S+)").matcher(sdp);
		Matcher port = Pattern.compile("m=audio (\\d+)").matcher(sdp);
		host.find();
		port.find();
		return new InetSocketAddress(host.group(1), Integer.parseInt(port.group(1)));
	}

	private static String contactUri(Message message) {
		// Strips everything up to the < and everything from the > onward, leaving the bare URI
		// inside the angle brackets.
		return message.getHeader("Contact").getValue().replaceAll(".*<|>.*", "");
	}

	private boolean answersInvite(TransactionClient client) {
		// The comparison is by identity, so only responses to the latest INVITE count, and answers
		// to an earlier unauthorised INVITE or to INFO or BYE are ignored here.
		return state == CALLING && client.getRequestMessage() == invite;
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient client, Message message) {
		int code = message.getStatusCode();
		// Both 180 and 183 count as ringing, and other provisional codes are dropped.
		if (answersInvite(client) && (code == 180 || code == 183))
			engine.broadcast(2009);
	}

	@Override
	public synchronized void onTransSuccessResponse(TransactionClient client, Message message) {
		if (!answersInvite(client))
			return;
		// The 200's To carries the callee's tag, which later in-dialog requests need. target
		// becomes the callee's Contact URI, while peer stays the server.
		to = message.getHeader("To").getValue();
		target = contactUri(message);
		// The ACK carries the INVITE's cseq, not a new one, and has no receiver, so it is sent
		// once.
		engine.request("ACK", target, from, to, callId, cseq, "", "", null, peer);
		audio.start(sdpAddress(message.getBody()));
		state = CONNECTED;
		engine.broadcast(2008);
	}

	@Override
	public synchronized void onTransFailureResponse(TransactionClient client, Message message) {
		if (!answersInvite(client))
			return;
		int code = message.getStatusCode();
		// Every final failure is acknowledged with the To from the response before deciding
		// whether to retry.
		engine.request("ACK", target, from, message.getHeader("To").getValue(), callId, cseq, "", "", null, peer);
		if (code == 401 || code == 407) {
			String nonce = RegisterAgent.challengeHeader(message).getParameter("nonce");
			// A nonce that was already answered ends the call instead of retrying. For example, a
			// first 401 with nonce N records N and resends, and a second 401 with N again ends the
			// call.
			if (!nonce.equals(answeredNonce)) {
				answeredNonce = nonce;
				invite(RegisterAgent.authorization(message, engine.profile.username, engine.profile.password, "INVITE",
						target));
				return;
			}
		}
		end();
		// 486, 600 and 603 share one status, 403 gets another, and every other failure, including
		// a repeated challenge, gets a third.
		engine.broadcast(code == 486 || code == 600 || code == 603 ? 2004 : code == 403 ? 2017 : 2007);
	}

	@Override
	public synchronized void onTransTimeout(TransactionClient client) {
		if (!answersInvite(client))
			return;
		end();
		engine.broadcast(2007);
	}

	// A request from the far end: an incoming INVITE, or BYE, CANCEL or ACK in the current call
	synchronized void onRequest(Message request, InetSocketAddress source) {
		String method = request.getMethod();
		// A request belongs to this call only while a call is active and its Call-ID matches.
		boolean thisCall = state != IDLE && request.getHeader("Call-ID").getValue().equals(callId);
		if (method.equals("INVITE") && state == IDLE) {
			Context context = MainActivity.mContext;
			// The received INVITE is kept so that acceptIncoming, hangup and a CANCEL can answer
			// it later.
			invite = request;
			callId = request.getHeader("Call-ID").getValue();
			tag = engine.newTag();
			// Our From and To are the caller's To and From swapped, with our new tag added on our
			// side.
			from = request.getHeader("To").getValue() + ";tag=" + tag;
			to = request.getHeader("From").getValue();
			target = contactUri(request);
			peer = source;
			// cseq restarts at 0, so our first in-dialog request in this call uses 1.
			cseq = 0;
			audio = new UdpAudio();
			incomming_Call_No = to.replaceAll(".*sip:|@.*", "");
			state = INCOMING;
			// The 180 carries no SDP, because our answer waits for the 200 sent in acceptIncoming.
			engine.respond(request, 180, "Ringing", tag, "", "", source);
			SettingsPreferenceActivity.getAudioControl().startRinging();
			context.startActivity(new Intent(context, IncomingCallActivity.class)
					.putExtra("number", incomming_Call_No).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			engine.broadcast(2013);
		} else if (method.equals("INVITE") && !thisCall) {
			// A second INVITE while busy gets 486. An INVITE with the current Call-ID falls past
			// every branch below and gets no answer.
			engine.respond(request, 486, "Busy Here", engine.newTag(), "", "", source);
		} else if (!thisCall && !method.equals("ACK")) {
			// An ACK from another call is dropped silently, since ACK never gets a response;
			// CANCEL outside INCOMING also gets none.
			engine.respond(request, 481, "Call Does Not Exist", engine.newTag(), "", "", source);
		} else if (method.equals("BYE")) {
			engine.respond(request, 200, "OK", tag, "", "", source);
			end();
			engine.broadcast(2003);
		} else if (method.equals("CANCEL") && state == INCOMING) {
			// Both requests are answered, with 200 for the CANCEL and 487 for the original INVITE.
			engine.respond(request, 200, "OK", tag, "", "", source);
			engine.respond(invite, 487, "Request Terminated", tag, "", "", source);
			end();
			engine.broadcast(2005);
		}
	}
}
