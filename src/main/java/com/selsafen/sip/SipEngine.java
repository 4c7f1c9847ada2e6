/*
 * Owns one UDP socket for signalling, a receive thread, a single-thread timer and a map of pending
 * client transactions keyed by Via branch. request() builds a SIP message as text and, when given
 * a receiver, registers it for resending. The receive thread hands every request to CallAgent and
 * routes every response by branch to its receiver, removing the transaction on a final code.
 * RegisterAgent and CallAgent share profile, localAddress and timer. init() must run before
 * anything is sent, since it opens the socket, and halt() drops the singleton so that
 * getInstance() builds a new one.
 */
package com.selsafen.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.imoplus.R;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.SipTransReceiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

// Speaks SIP over one UDP socket: resends requests until answered, hands on what arrives
public class SipEngine {

	private static SipEngine instance;

	/**
	 * Runs both the resend tasks and RegisterAgent's renewal, and because it is single-threaded
	 * those tasks never overlap.
	 */
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	/**
	 * A concurrent map, because the timer thread and the receive thread both read and remove
	 * entries.
	 */
	private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
	private final RegisterAgent registerAgent = new RegisterAgent(this);
	private final CallAgent callAgent = new CallAgent(this);
	private DatagramSocket socket;
	private int localPort;
	/**
	 * Read at construction and again in every init(), so changed settings take effect at the next
	 * init.
	 */
	SettingsActivity.UserProfile profile = SettingsActivity.getUserProfile(MainActivity.mContext);
	/**
	 * init() and fetchOpcode() replace this with the interface address used to reach the server,
	 * and it goes into Via, Contact and the SDP.
	 */
	String localAddress = "127.0.0.1";

	private static class Transaction extends TransactionClient {
		SipTransReceiver receiver;
		InetSocketAddress to;
		/**
		 * Set on the first 1xx, after which resending stops, so a ringing INVITE is neither resent
		 * nor timed out.
		 */
		boolean proceeding;

		Transaction(Message request) {
			super(request);
		}
	}

	public static synchronized SipEngine getInstance() {
		if (instance == null)
			instance = new SipEngine();
		return instance;
	}

	public RegisterAgent getRegisterAgent() {
		return registerAgent;
	}

	public CallAgent getCallAgent() {
		return callAgent;
	}

	// Reads the account, starts the keep-alive service and registers, or asks for the server details
	public synchronized void init() {
		Context context = MainActivity.mContext;
		profile = SettingsActivity.getUserProfile(context);
		if (SettingsActivity.service == null)
			SettingsActivity.service = new Intent(context, SipService.class);
		context.startService(SettingsActivity.service);
		// The socket and receive thread are made once per engine, and later calls only reload the
		// profile and register again. If the socket can't be opened, init returns without
		// registering.
		if (socket == null) {
			try {
				socket = new DatagramSocket();
				localPort = socket.getLocalPort();
			} catch (Exception e) {
				return;
			}
			new Thread(this::receive, "SipEngine").start();
		}
		if (TextUtils.isEmpty(profile.host)) {
			broadcast(2019);
		} else {
			// localAddress must be set before register(), because it goes into the REGISTER's Via
			// and Contact.
			localAddress = localAddressTowards(server());
			registerAgent.register();
		}
	}

	// Asks the operator's provisioning server for the server details of an operator code
	public void fetchOpcode(String opcode) {
		// The stored value must be host:port, and without a colon server[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] server = profile.provisioningServer.split(":");
		InetSocketAddress to = new InetSocketAddress(server[0], Integer.parseInt(server[1]));
		localAddress = localAddressTowards(to);
		String uri = "sip:" + opcode + "@" + profile.provisioningServer;
		// The answer reaches MainActivity.mainActivity through the same transaction map and resend
		// path as any other request.
		request("OPTIONS", uri, "<" + uri + ">;tag=" + newTag(), "<" + uri + ">", newTag(), 1, "", "",
				MainActivity.mainActivity, to);
	}

	public void clearNotify() {
		notificationManager().cancel(1);
	}

	void notifyRegistered() {
		NotificationManager manager = notificationManager();
		// Creating a channel whose id already exists is allowed, so this can run on every
		// successful registration.
		manager.createNotificationChannel(new NotificationChannel("sip", "SIP", NotificationManager.IMPORTANCE_LOW));
		manager.notify(1, new Notification.Builder(MainActivity.mContext, "sip").setSmallIcon(R.drawable.online)
				.setContentTitle(profile.username).setContentText("Registered").setOngoing(true).build());
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) MainActivity.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// Ends any call and closes the socket and threads; the next getInstance() starts afresh
	public void halt() {
		// The hangup comes first, while the socket is still open, so a BYE, CANCEL or 486 can
		// still go out.
		callAgent.hangup();
		RegisterAgent.registrationStatus = false;
		// Stops pending resends and the renewal task; a later schedule call on this timer is
		// rejected.
		timer.shutdownNow();
		if (socket != null)
			socket.close();
		synchronized (SipEngine.class) {
			// Clears the singleton only if it is still this engine, so halting an old engine
			// leaves a newer one in place.
			if (instance == this)
				instance = null;
		}
	}

	void broadcast(int status) {
		MainActivity.mContext.sendBroadcast(new Intent(SettingsActivity.MAIN_ACTIVITY_BRECEIVER).putExtra("status", status));
	}

	// The outbound proxy when one is set, else the registrar
	InetSocketAddress server() {
		return TextUtils.isEmpty(profile.outboundHost) ? new InetSocketAddress(profile.host, profile.port)
				: new InetSocketAddress(profile.outboundHost, profile.outboundPort);
	}

	String newTag() {
		return Long.toHexString(Double.doubleToLongBits(Math.random()));
	}

	String contact() {
		return "<sip:" + profile.username + "@" + localAddress + ":" + localPort + ">";
	}

	// Sends a request; with a receiver it is a transaction, resent every 500 ms until answered
	TransactionClient request(String method, String uri, String from, String to, String callId, int cseq,
			String headers, String body, SipTransReceiver receiver, InetSocketAddress destination) {
		// The branch is z9hG4bK plus a new tag, so each request gets its own key in transactions.
		// Content-Length counts characters, which equals the UTF-8 bytes for ASCII bodies such as
		// the SDP and DTMF built here.
		Message message = new Message(method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + localAddress + ":"
				+ localPort + ";rport;branch=z9hG4bK" + newTag() + "\r\nMax-Forwards: 70\r\nFrom: " + from
				+ "\r\nTo: " + to + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\nContact: "
				+ contact() + "\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body);
		Transaction transaction = new Transaction(message);
		// Without a receiver, as for ACK and CANCEL, the message is sent once and nothing sees its
		// answer.
		if (receiver != null) {
			transaction.receiver = receiver;
			transaction.to = destination;
			String branch = message.getHeader("Via").getParameter("branch");
			transactions.put(branch, transaction);
			// The first retry is scheduled before the first send and fires 500 ms later.
			resend(branch, 1);
		}
		send(message.toString(), destination);
		return transaction;
	}

	// Answers a request: its Via, From, Call-ID and CSeq, its To with our tag
	void respond(Message request, int code, String reason, String tag, String headers, String body,
			InetSocketAddress destination) {
		String to = request.getHeader("To").getValue();
		// Via, From, Call-ID and CSeq are copied as whole header lines. To gets our tag only when
		// the request's To has none, so in-dialog answers keep the existing tag.
		send("SIP/2.0 " + code + " " + reason + "\r\n" + request.getHeader("Via") + "\r\n" + request.getHeader("From")
				+ "\r\nTo: " + to + (to.contains(";tag=") ? "" : ";tag=" + tag) + "\r\n" + request.getHeader("Call-ID")
				+ "\r\n" + request.getHeader("CSeq") + "\r\nContact: " + contact() + "\r\n" + headers
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body, destination);
	}

	// Resends a transaction's request until an answer comes; after 8 tries it has timed out
	private void resend(final String branch, final int tries) {
		// Each run schedules the next one. Try 1 fires at 500 ms and resends, up to try 7 at 3.5
		// s, and try 8 at 4 s times out, so there are 8 sends in all. If scheduling fails, for
		// example after halt, the error is ignored.
		try {
			timer.schedule(() -> {
				Transaction transaction = transactions.get(branch);
				if (transaction == null || transaction.proceeding)
					return;
				if (tries == 8) {
					transactions.remove(branch);
					transaction.receiver.onTransTimeout(transaction);
				} else {
					send(transaction.getRequestMessage().toString(), transaction.to);
					resend(branch, tries + 1);
				}
			}, 500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}
	}

	private void send(String text, InetSocketAddress destination) {
		try {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, destination));
		} catch (Exception e) {
		}
	}

	private void receive() {
		// A local reference, so the loop keeps watching the socket it started with. Closing that
		// socket makes receive() throw, and isClosed then ends the loop.
		DatagramSocket socket = this.socket;
		// 65535 bytes covers any UDP payload, so no datagram is truncated, and the buffer is
		// reused for every packet.
		byte[] buffer = new byte[65535];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				Message message = new Message(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
				if (message.isRequest()) {
					// Every request goes to CallAgent, whatever its method.
					callAgent.onRequest(message, (InetSocketAddress) packet.getSocketAddress());
					continue;
				}
				// Responses are matched by the branch of their top Via, which the server echoes
				// from our request.
				String branch = message.getHeader("Via").getParameter("branch");
				Transaction transaction = transactions.get(branch);
				int code = message.getStatusCode();
				if (transaction == null)
					continue;
				if (code < 200) {
					transaction.proceeding = true;
					transaction.receiver.onTransProvisionalResponse(transaction, message);
				} else {
					// A final code removes the transaction before the callback, so a repeated
					// final finds nothing and the receiver is called once.
					transactions.remove(branch);
					if (code < 300)
						transaction.receiver.onTransSuccessResponse(transaction, message);
					else
						transaction.receiver.onTransFailureResponse(transaction, message);
				}
			} catch (Exception e) {
			}
		}
	}

	private static String localAddressTowards(InetSocketAddress destination) {
		// Connecting a UDP socket sends nothing but makes the system pick a route, whose local
		// address is read; any failure gives 127.0.0.1.
		try (DatagramSocket probe = new DatagramSocket()) {
			probe.connect(destination);
			return probe.getLocalAddress().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}
}
