/*
 * Plain JUnit checks, without the Android runtime, of three pieces the engine depends on: the SIP
 * message parser, the digest Proxy-Authorization line built by RegisterAgent, and UdpAudio's μ-law
 * sample coding.
 */
package com.selsafen.sip;

import static org.junit.Assert.*;

import com.selsafen.sip.media.udp.UdpAudio;

import org.junit.Test;
import org.zoolu.sip.message.Message;

// The rules the engine rests on: parsing, digest answers, PCMU coding
public class SipRulesTest {

	/**
	 * A 407 answer to an INVITE that carries a digest challenge and a four-byte body matching its
	 * Content-Length.
	 */
	private static final Message CHALLENGE = new Message("SIP/2.0 407 Proxy Authentication Required\r\n"
			+ "Via: SIP/2.0/UDP 10.0.0.1:5060;branch=z9hG4bKa1\r\nCSeq: 2 INVITE\r\n"
			+ "Proxy-Authenticate: Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"\r\n"
			+ "Content-Length: 4\r\n\r\nbody");

	@Test
	public void parsesFirstLineHeadersParametersAndBody() {
		assertFalse(CHALLENGE.isRequest());
		assertEquals(407, CHALLENGE.getStatusCode());
		assertEquals("INVITE", CHALLENGE.getMethod());
		// Lookup ignores case: "via" finds the Via header, and the parameter is read from that
		// header's value.
		assertEquals("z9hG4bKa1", CHALLENGE.getHeader("via").getParameter("branch"));
		assertEquals("testrealm@host.com", CHALLENGE.getHeader("Proxy-Authenticate").getParameter("realm"));
		// An absent header gives null rather than an exception.
		assertNull(CHALLENGE.getHeader("Contact"));
		assertEquals("body", CHALLENGE.getBody());
		// A first line that starts with a method instead of "SIP/2.0" is parsed as a request.
		assertTrue(new Message("BYE sip:5551234@10.0.0.1 SIP/2.0\r\nCall-ID: x\r\n\r\n").isRequest());
	}

	@Test
	public void answersAProxyChallengeWithTheRfc2617Digest() {
		// The arguments after the challenge are username, password, method and URI; realm and
		// nonce are taken from CHALLENGE.
		String answer = RegisterAgent.authorization(CHALLENGE, "Mufasa", "Circle Of Life", "GET", "/dir/index.html");
		assertTrue(answer.startsWith("Proxy-Authorization: Digest username=\"Mufasa\""));
		assertTrue(answer.contains("response=\"670fd8c2df070c60b045671b8b24ff02\""));
	}

	@Test
	public void codesSamplesAsMuLaw() {
		// Zero codes to 0xFF and the largest positive magnitude to 0x80, because μ-law stores its
		// bits inverted; 0x00 decodes to the most negative level.
		assertEquals((byte) 0xFF, UdpAudio.encode((short) 0));
		assertEquals((byte) 0x80, UdpAudio.encode((short) 32124));
		assertEquals(-32124, UdpAudio.decode((byte) 0x00));
		// The third argument is the allowed error: after a round trip, 1000 must come back within
		// 16 of itself.
		assertEquals(1000, UdpAudio.decode(UdpAudio.encode((short) 1000)), 16);
		// Short.MIN_VALUE is clipped: -32768 + 644 = -32124, the same level that 0x00 decodes to.
		assertEquals(Short.MIN_VALUE + 644, UdpAudio.decode(UdpAudio.encode(Short.MIN_VALUE)));
	}
}
