/*
 * Stand-in for the operator's servers, which cannot be had. One program on 127.0.0.1 that, from the data file
 * stubs/operator.properties, answers the provisioning request, is the SIP registrar (digest check), is the far end
 * of calls (echoes the RTP it gets, keeps the DTMF digits of INFO), can ring the app and hang up on it, and serves
 * over HTTP the balance of an account and the footer text of an operator.
 */
package com.selsafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;

public class OperatorServer {

	public final DatagramSocket sip, rtp;
	public final HttpServer http;
	// user -> where the app registered from
	public final Map<String, SocketAddress> bindings = new ConcurrentHashMap<>();
	// the first line of every request and answer that reached the SIP server
	public final List<String> received = new CopyOnWriteArrayList<>();
	public final StringBuffer dtmf = new StringBuffer();
	// the RTP payloads it got, in order
	public final List<byte[]> audio = new CopyOnWriteArrayList<>();
	private final Properties data = new Properties();
	private final Map<String, Integer> calls = new ConcurrentHashMap<>();
	private final String nonce = Long.toHexString(System.nanoTime());
	private String ringCallId, ringFrom, ringTo;
	private SocketAddress ringAddress;

	public OperatorServer(String dataFile) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		sip = new DatagramSocket(0, loopback);
		rtp = new DatagramSocket(0, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		try (FileReader reader = new FileReader(dataFile)) {
			data.load(reader);
		}
		http.createContext("/", this::serve);
		http.start();
		new Thread(this::serveSip).start();
		new Thread(this::echo).start();
	}

	public String sipAddress() {
		return "127.0.0.1:" + sip.getLocalPort();
	}

	public void close() {
		sip.close();
		rtp.close();
		http.stop(0);
	}

	private String[] field(String key) {
		String value = data.getProperty(key);
		return value == null ? null : value.replace("{sip}", "" + sip.getLocalPort())
				.replace("{http}", "" + http.getAddress().getPort()).split("\\|");
	}

	private void serveSip() {
		byte[] buffer = new byte[65535];
		while (!sip.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				sip.receive(packet);
				String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
				received.add(text.substring(0, text.indexOf("\r\n")));
				handle(new Message(text), packet.getSocketAddress());
			} catch (Exception e) {
			}
		}
	}

	private void handle(Message m, SocketAddress from) throws Exception {
		if (!m.isRequest()) {
			if (m.getStatusCode() == 200 && m.getMethod().equals("INVITE")) {
				ringTo = m.getHeader("To").getValue();
				send(request("ACK", 1, ""), ringAddress);
			}
			return;
		}
		String user = user(m.getHeader("From").getValue());
		String[] account = field("account." + user);
		switch (m.getMethod()) {
		case "OPTIONS":
			String[] operator = field("operator." + user(m.getHeader("To").getValue()));
			if (operator == null)
				reply(m, from, "404 Not Found", "", "");
			else
				reply(m, from, "200 OK", "si: " + operator[0] + "\r\nout: " + operator[1] + "\r\nbal: " + operator[2]
						+ "\r\nhd: " + operator[3] + "\r\nft: " + operator[4] + "\r\n", "");
			break;
		case "REGISTER":
			if (!authorized(m, account, from, "WWW-Authenticate", "401 Unauthorized"))
				break;
			if (account[2].equals("yes")) {
				reply(m, from, "402 Payment Required", "", "");
				break;
			}
			String expires = m.getHeader("Expires").getValue();
			if (expires.equals("0"))
				bindings.remove(user);
			else
				bindings.put(user, from);
			reply(m, from, "200 OK", "Expires: " + expires + "\r\n", "");
			break;
		case "INVITE":
			String number = user(m.getHeader("To").getValue());
			if (!authorized(m, account, from, "Proxy-Authenticate", "407 Proxy Authentication Required"))
				break;
			if (!number.matches("\\+?\\d+"))
				reply(m, from, "404 Not Found", "", "");
			else if (number.equals(data.getProperty("busy")))
				reply(m, from, "486 Busy Here", "", "");
			else if (calls.merge(user, 1, Integer::sum) > Integer.parseInt(account[3]))
				reply(m, from, "403 Call Limit Reached", "", "");
			else {
				reply(m, from, "180 Ringing", "", "");
				// The 200 OK goes out once and is never resent while no ACK arrives, unlike a SIP
				// server, which retransmits it until it is acknowledged.
				reply(m, from, "200 OK", "Content-Type: application/sdp\r\n", sdp());
			}
			break;
		case "INFO":
			dtmf.append(m.getBody().replaceAll("(?s).*Signal=(\\S+).*", "$1"));
		case "BYE":
		case "CANCEL":
			reply(m, from, "200 OK", "", "");
		}
	}

	// A request for an account; without credentials it is challenged, with wrong ones refused
	private boolean authorized(Message m, String[] account, SocketAddress from, String challenge, String status)
			throws Exception {
		Header answer = m.getHeader(challenge.startsWith("Proxy") ? "Proxy-Authorization" : "Authorization");
		if (answer == null) {
			// One nonce, made at start, answers every challenge and never goes stale, and no qop
			// is offered, so only the plain digest form can pass.
			reply(m, from, status, challenge + ": Digest realm=\"operator\", nonce=\"" + nonce + "\"\r\n", "");
			return false;
		}
		String ha1 = md5(answer.getParameter("username") + ":operator:" + (account == null ? "" : account[0]));
		String expected = md5(ha1 + ":" + nonce + ":" + md5(m.getMethod() + ":" + answer.getParameter("uri")));
		if (account != null && expected.equals(answer.getParameter("response")))
			return true;
		reply(m, from, "403 Forbidden", "", "");
		return false;
	}

	// Rings the app registered for user with an INVITE from caller
	public void ring(String user, String caller) throws IOException {
		ringAddress = bindings.get(user);
		ringCallId = Long.toHexString(System.nanoTime());
		ringFrom = "<sip:" + caller + "@127.0.0.1>;tag=far";
		ringTo = "<sip:" + user + "@127.0.0.1>";
		send(request("INVITE", 1, sdp()), ringAddress);
	}

	// Ends the call it rang: BYE once answered, CANCEL before
	public void end(String method) throws IOException {
		send(request(method, method.equals("BYE") ? 2 : 1, ""), ringAddress);
	}

	private String request(String method, int cseq, String body) {
		return method + " sip:app@" + ringAddress.toString().substring(1) + " SIP/2.0\r\nVia: SIP/2.0/UDP "
				+ sipAddress() + ";branch=z9hG4bK" + ringCallId + cseq + "\r\nFrom: " + ringFrom + "\r\nTo: "
				+ ringTo + "\r\nCall-ID: " + ringCallId + "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:far@"
				+ sipAddress() + ">\r\n" + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	private String sdp() {
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort()
				+ " RTP/AVP 0\r\n";
	}

	private void reply(Message m, SocketAddress to, String status, String headers, String body) throws IOException {
		send("SIP/2.0 " + status + "\r\n" + m.getHeader("Via") + "\r\n" + m.getHeader("From") + "\r\n"
				+ m.getHeader("To") + (status.startsWith("1") ? "" : ";tag=far") + "\r\n" + m.getHeader("Call-ID")
				+ "\r\n" + m.getHeader("CSeq") + "\r\nContact: <sip:far@" + sipAddress() + ">\r\n" + headers
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body, to);
	}

	private void send(String text, SocketAddress to) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		sip.send(new DatagramPacket(bytes, bytes.length, to));
	}

	private void echo() {
		byte[] buffer = new byte[1500];
		while (!rtp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				rtp.receive(packet);
				audio.add(java.util.Arrays.copyOfRange(buffer, 12, packet.getLength()));
				// Each RTP packet goes back unchanged to its sender, so the app hears its own
				// audio where a real far end would send its own.
				rtp.send(packet);
			} catch (IOException e) {
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String form = "&" + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), "UTF-8") + "&";
		String[] account = field("account." + form.replaceAll(".*&username=(.*?)&.*", "$1"));
		String answer;
		if (exchange.getRequestURI().getPath().equals("/ophelper/FooterDetails"))
			answer = data.getProperty("footer." + exchange.getRequestURI().getQuery().replace("o=", ""), "null");
		else if (account != null && form.contains("&password=" + account[0] + "&"))
			answer = "Balance: " + account[1];
		else
			answer = "Invalid account";
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String user(String uri) {
		return uri.replaceAll(".*sip:|@.*", "");
	}

	private static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}
}
