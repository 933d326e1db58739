/*
 * Runs ObrozoPlugin actions under Robolectric against a paired Headset that writes packets into
 * the device's socket. Each action gets "[]" as arguments and a Page that queues result messages.
 * The status page collects connection states, and the data page collects readings.
 */
package com.obrozo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.obrozo.stubs.ObrozoExample.Headset;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObrozoPluginTest {

	static class Page extends CallbackContext {

		final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();

		Page() {
			super("page", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result.getMessage());
		}

		/**
		 * Waits up to 500 rounds of idling the main looper plus 10 ms, about 5 s. It returns null
		 * if nothing arrives, which fails the assertEquals.
		 */
		String next() throws InterruptedException {
			for (int i = 0; i < 500 && results.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			return results.poll();
		}
	}

	private final Page status = new Page(), data = new Page();
	private ObrozoPlugin plugin;
	private Headset headset;

	@Before
	public void pairHeadset() throws Exception {
		headset = new Headset();
		plugin = new ObrozoPlugin();
	}

	private void call(String action, Page page, String... states) throws Exception {
		plugin.execute(action, "[]", page);
		// States are always read from the status page, whichever page got the action.
		for (String state : states) assertEquals('"' + state + '"', status.next());
	}

	@Test
	public void connectReportsDisabledOrFailed() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		call("connect", status, "BLUETOOTH_DISABLED");
		// These expect no state. A leftover one would break the later STATE_CONNECTING check.
		call("start", data);
		call("stop", data);
		call("disconnect", status);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// With the headset's socket closed, connect is expected to end in STATE_FAILED.
		headset.socket.close();
		call("connect", status, "STATE_CONNECTING", "STATE_FAILED");
	}

	@Test
	public void startSendsValidReadingsThenTimesOut() throws Exception {
		call("connect", status, "STATE_CONNECTING", "STATE_CONNECTED");
		call("start", data, "STATE_WORKING");
		headset.send(0, 2, 200, 0x55, 4, 60, 5, 70);
		// The delta bytes 1,2,3 give 0x010203 = 66051, and 255,255,255 gives 16777215.
		headset.send(0, 0x83, 24, 1, 2, 3, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0, 0, 7, 255,
				255, 255);
		// Error 1 spoils the checksum, so attention 10 never appears.
		headset.send(1, 4, 10);
		// Holds a 3-byte power row, a skipped 0x80 row and attention 99. Only 99 is expected next.
		headset.send(0, 0x83, 3, 1, 2, 3, 0x80, 1, 9, 4, 99);
		assertEquals("{\"what\":\"CODE_POOR_SIGNAL\",\"poorSignal\":200}", data.next());
		assertEquals("{\"what\":\"CODE_ATTENTION\",\"attention\":60}", data.next());
		assertEquals("{\"what\":\"CODE_MEDITATION\",\"meditation\":70}", data.next());
		assertEquals("{\"what\":\"CODE_EEGPOWER\",\"delta\":66051,\"theta\":2,\"lowAlpha\":3,"
				+ "\"highAlpha\":4,\"lowBeta\":5,\"highBeta\":6,\"lowGamma\":7,\"middleGamma\":16777215}",
				data.next());
		assertEquals("{\"what\":\"CODE_ATTENTION\",\"attention\":99}", data.next());
		// After the readings stop, the status page should report the no-data timeout.
		assertEquals("\"STATE_GET_DATA_TIME_OUT\"", status.next());
		call("disconnect", status);
	}

	@Test
	public void stopLetsStartReadAgainAndDisconnectCloses() throws Exception {
		call("connect", status, "STATE_CONNECTING", "STATE_CONNECTED");
		call("start", data, "STATE_WORKING");
		call("stop", data, "STATE_STOPPED");
		call("start", data, "STATE_WORKING");
		headset.send(0, 4, 42);
		assertEquals("{\"what\":\"CODE_ATTENTION\",\"attention\":42}", data.next());
		call("disconnect", status, "STATE_DISCONNECTED");
	}

	@Test
	public void unknownActionReturnsFalse() throws Exception {
		// An unknown action returns false.
		assertFalse(plugin.execute("record", "[]", status));
	}
}
