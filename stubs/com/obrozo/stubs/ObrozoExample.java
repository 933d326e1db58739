// Stand-ins under Robolectric: ObrozoExample for the host, Cordova's WebView and a page that calls
// the plugin and prints each result; Headset for the EEG headset, a device that writes packets.
package com.obrozo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.obrozo.plugins.ObrozoPlugin;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ObrozoExample {

	public static class Headset {

		public final BluetoothSocket socket;

		/** As a user: lets the app use Bluetooth, switches it on and pairs the headset. */
		public Headset() throws IOException {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:13:EF:00:00:01");
			shadowOf(adapter).setBondedDevices(Collections.singleton(device));
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		}

		/** The rows as one packet; error spoils its checksum. */
		public void send(int error, int... rows) throws IOException {
			byte[] packet = new byte[rows.length + 4];
			packet[0] = packet[1] = (byte) 0xAA;
			packet[2] = (byte) rows.length;
			int sum = error;
			for (int i = 0; i < rows.length; i++) {
				packet[i + 3] = (byte) rows[i];
				sum += rows[i];
			}
			packet[rows.length + 3] = (byte) ~sum;
			shadowOf(socket).getInputStreamFeeder().write(packet);
		}
	}

	@Test
	public void run() throws Exception {
		Headset headset = new Headset();
		ObrozoPlugin plugin = new ObrozoPlugin();
		for (String action : new String[] {"connect", "start", "send", "stop", "disconnect"}) {
			if (action.equals("send")) {
				headset.send(0, 2, 0, 4, 53, 5, 61, 0x83, 24, 0, 16, 32, 0, 8, 0, 0, 4, 0, 0, 2, 0, 0, 1, 0, 0,
						0, 128, 0, 0, 64, 0, 0, 32);
			} else {
				plugin.execute(action, "[]", new CallbackContext(action, null) {
					@Override
					public void sendPluginResult(PluginResult result) {
						System.out.println(action + ": " + result.getMessage());
					}
				});
			}
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
	}
}
