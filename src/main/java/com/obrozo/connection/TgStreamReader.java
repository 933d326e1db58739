/*
 * Finds a Bluetooth serial link to a paired device and reads framed packets from it, reporting
 * connection states and decoded rows to the handler. connect() tries each bonded device on a new
 * thread, and that thread then stays in read() for the life of the socket. start() sets working so
 * next() hands out bytes. stop() clears it, so next() throws and read() idles in 10 ms sleeps
 * until start() again. close() nulls socket, which ends the read loop. socket and working are
 * volatile because the caller's thread and the reader thread both use them.
 */
package com.obrozo.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * States: 1 connecting, 2 connected, 3 working, 4 stopped, 5 disconnected, 9 no data in time,
 * 100 failed, 101 error.
 */
public class TgStreamReader {

	private final BluetoothAdapter adapter;
	private final TgStreamHandler handler;
	private volatile BluetoothSocket socket;
	private volatile boolean working;
	private boolean log;
	/**
	 * The MAX_VALUE default means state 9 is never reported until setGetDataTimeOutTime is called.
	 * lastPacket is reset on start, on each valid packet and on each timeout report.
	 */
	private long timeOut = Long.MAX_VALUE, lastPacket;

	public TgStreamReader(BluetoothAdapter adapter, TgStreamHandler handler) {

		this.adapter = adapter;
		this.handler = handler;
	}

	public void setGetDataTimeOutTime(int seconds) {

		// Multiplying by a long widens before the product, so large second counts don't overflow
		// int.
		timeOut = seconds * 1000L;
	}

	public void startLog() {

		log = true;
	}

	public boolean isBTConnected() {

		return socket != null && socket.isConnected();
	}

	public void connect() {

		new Thread(() -> {
			handler.onStatesChanged(1);
			// Devices are tried in set order and the first one that connects wins. An IOException
			// just moves on to the next device.
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(
							UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					s.connect();
					// socket is set before state 2 is reported, so a handler that calls start()
					// from that callback sees isBTConnected() true.
					socket = s;
					handler.onStatesChanged(2);
					read(s);
					return;
				} catch (IOException noAnswer) {
					continue;
				}
			}
			// Reached when no bonded device connects, including when none are bonded.
			handler.onStatesChanged(100);
		}).start();
	}

	public synchronized void start() {

		// Repeat calls are no-ops, so state 3 is reported once per start.
		if (isBTConnected() && !working) {
			lastPacket = System.currentTimeMillis();
			working = true;
			handler.onStatesChanged(3);
		}
	}

	public void stop() {

		working = false;
		// State 4 is reported even when nothing was working or connected.
		handler.onStatesChanged(4);
	}

	public synchronized void close() {

		working = false;
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.w("TgStreamReader", e);
		}
		// Nulling socket makes the reader thread's socket == s test fail, ending its loop.
		socket = null;
		handler.onStatesChanged(5);
	}

	/** Runs on the thread that connected the socket, for the socket's life; stop() idles it. */
	private void read(BluetoothSocket s) {

		try {
			InputStream in = s.getInputStream();
			while (socket == s) {
				try {
					packet(in);
				} catch (InterruptedException stopped) {
					Thread.sleep(10);
				}
			}
		} catch (IOException | InterruptedException e) {
			// An IOException after close() replaced the socket is expected and reported as
			// nothing; otherwise state 101.
			if (socket != s) return;
			working = false;
			handler.onStatesChanged(101);
		}
	}

	/** The next byte; InterruptedException once stopped. */
	private int next(InputStream in) throws IOException, InterruptedException {

		while (working) {
			// Polling available() rather than blocking in read() lets the stop and timeout checks
			// run every 10 ms. After a timeout, lastPacket is reset, so state 9 repeats once per
			// timeOut of silence.
			if (in.available() > 0) return in.read();
			if (System.currentTimeMillis() - lastPacket >= timeOut) {
				lastPacket = System.currentTimeMillis();
				handler.onStatesChanged(9);
			}
			Thread.sleep(10);
		}
		throw new InterruptedException();
	}

	/** 0xAA 0xAA, payload length, payload, inverted low byte of the payload's sum. */
	private void packet(InputStream in) throws IOException, InterruptedException {

		// Mismatched bytes are consumed and the next call resynchronises.
		if (next(in) != 0xAA || next(in) != 0xAA) return;
		int length = next(in), sum = 0;
		if (length > 169) return;
		byte[] payload = new byte[length];
		for (int i = 0; i < length; i++) {
			payload[i] = (byte) next(in);
			sum += payload[i] & 0xFF;
		}
		int checksum = next(in);
		// For payload 4, 42 the sum is 46, and ~46 & 0xFF is 209.
		if (checksum != (~sum & 0xFF)) {
			handler.onChecksumFail(payload, length, checksum);
			return;
		}
		lastPacket = System.currentTimeMillis();
		// Rows: any 0x55 bytes, a code, then a value byte below 0x80, else a length and its bytes.
		for (int i = 0; i < length - 1;) {
			// Rows need a code and a value, hence length - 1. For payload 2,200,0x55,4,60 this
			// gives 2→200, then a pad, then 4→60.
			int code = payload[i++] & 0xFF;
			if (code == 0x55) continue;
			int value = payload[i++] & 0xFF;
			byte[] row = null;
			if (code >= 0x80) {
				// The copy is clamped to the payload, so an overlong row yields fewer bytes, which
				// EEGPower flags as not valid below 24.
				row = Arrays.copyOfRange(payload, i, Math.min(i + value, length));
				i += value;
				value = 0;
				// Multi-byte rows other than 0x83 are skipped. 0x83 is reported with value 0 and
				// an EEGPower.
				if (code != 0x83) continue;
			}
			if (log) Log.d("TgStreamReader", code + " " + value + " " + Arrays.toString(row));
			handler.onDataReceived(code, value, row == null ? null : new EEGPower(row));
		}
	}
}
