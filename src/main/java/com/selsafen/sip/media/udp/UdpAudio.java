/*
 * Owns one UDP socket per call, whose port goes into the SDP. start() launches two threads. One
 * reads 160-sample frames from the microphone, encodes them as mu-law and sends them behind a
 * 12-byte RTP header. The other receives packets, decodes every byte after the header and writes
 * the samples to the voice-call stream. stop() clears running and closes the socket, which ends
 * the receive thread at once and the send thread after its current read.
 */
package com.selsafen.sip.media.udp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.selsafen.ui2.SettingsActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// A call's audio as RTP with PCMU, 20 ms a packet, both ways
public class UdpAudio {

	public static boolean isMute = false;

	/**
	 * 8000 Hz and 160 samples make a 20 ms frame, with one mu-law byte per sample after the
	 * 12-byte header.
	 */
	private static final int RATE = 8000, FRAME = 160, HEADER = 12;

	private final DatagramSocket socket;
	private volatile boolean running;

	public UdpAudio() {
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public void start(final InetSocketAddress remote) {
		running = true;
		new Thread(() -> record(remote), "UdpAudio-send").start();
		new Thread(this::play, "UdpAudio-receive").start();
	}

	public void stop() {
		running = false;
		socket.close();
	}

	private void record(InetSocketAddress remote) {
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8 * FRAME));
		recorder.startRecording();
		short[] samples = new short[FRAME];
		byte[] packet = new byte[HEADER + FRAME];
		int sequence = 0, timestamp = 0, ssrc = (int) (Math.random() * Integer.MAX_VALUE);
		// 0x80 is RTP version 2 with no padding, extension or CSRC, and byte 1 stays 0, meaning no
		// marker and payload type 0, PCMU.
		packet[0] = (byte) 0x80;
		// The SSRC is written once into bytes 8 to 11, while the sequence and timestamp are
		// rewritten each packet in bytes 2 to 7.
		ByteBuffer.wrap(packet, 8, 4).putInt(ssrc);
		while (running) {
			int count = recorder.read(samples, 0, FRAME);
			if (count <= 0)
				continue;
			// The timestamp advances even while muted, so after unmuting it reflects the time
			// passed, while the sequence shows no gap.
			timestamp += count;
			if (isMute)
				continue;
			double gain = SettingsActivity.enable_mic_vol_boost ? SettingsActivity.volume_boost : 1.0;
			// The sequence wraps through short, so 65535 is followed by 0.
			ByteBuffer.wrap(packet, 2, 6).putShort((short) sequence++).putInt(timestamp);
			for (int i = 0; i < count; i++)
				packet[HEADER + i] = encode(boost(samples[i], gain));
			try {
				// Send errors, such as those after stop() closes the socket, are ignored, and the
				// loop ends at the next running check.
				socket.send(new DatagramPacket(packet, HEADER + count, remote));
			} catch (Exception e) {
			}
		}
		recorder.stop();
		recorder.release();
	}

	@SuppressWarnings("deprecation")
	private void play() {
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT), 8 * FRAME), AudioTrack.MODE_STREAM);
		track.play();
		byte[] packet = new byte[1500];
		while (running) {
			DatagramPacket datagram = new DatagramPacket(packet, packet.length);
			try {
				socket.receive(datagram);
			} catch (Exception e) {
				// stop() closing the socket makes receive throw, which leaves the loop.
				break;
			}
			double gain = SettingsActivity.enable_spk_vol_boost ? SettingsActivity.spk_volume_boost : 1.0;
			// Each byte after the header becomes one 16-bit sample in native order, so a 172-byte
			// packet gives 160 samples in 320 bytes.
			ByteBuffer pcm = ByteBuffer.allocate(2 * (datagram.getLength() - HEADER)).order(ByteOrder.nativeOrder());
			for (int i = HEADER; i < datagram.getLength(); i++)
				pcm.putShort(boost(decode(packet[i]), gain));
			pcm.flip();
			track.write(pcm, pcm.remaining(), AudioTrack.WRITE_BLOCKING);
		}
		track.stop();
		track.release();
	}

	private static short boost(short sample, double gain) {
		// Rounds and then clamps the result. A sample of 30000 with gain 1.2 gives 36000, which is
		// clipped to 32767.
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * gain)));
	}

	// G.711 mu-law: a 16-bit sample to its byte
	public static byte encode(short sample) {
		int value = sample, sign = value < 0 ? 0x80 : 0;
		// The magnitude is capped at 32635 so that adding the bias 0x84 still fits in 15 bits,
		// since 32635 + 132 = 32767.
		value = Math.min(Math.abs(value), 32635) + 0x84;
		int exponent = 7;
		// exponent is the position of the highest set bit from 14 down to 7. For sample 1000, 1000
		// + 132 = 1132, whose top bit 10 gives exponent 3 and mantissa (1132 >> 6) & 15 = 1, so
		// the byte is ~0x31 = 0xCE.
		for (int mask = 0x4000; (value & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		return (byte) ~(sign | exponent << 4 | (value >> (exponent + 3)) & 0x0F);
	}

	// G.711 mu-law: a byte to its 16-bit sample
	public static short decode(byte code) {
		int value = ~code & 0xFF;
		// Reverses encode. For 0xCE, ~ gives 0x31, so mantissa 1 and exponent 3 give (8 + 132) <<
		// 3 = 1120, minus 132 is 988, close to the 1000 encoded.
		int magnitude = (((value & 0x0F) << 3) + 0x84) << ((value & 0x70) >> 4);
		return (short) ((value & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84);
	}
}
