/*
 * Bridges a Bluetooth EEG stream reader to JavaScript through Cordova. The "connect" and
 * "disconnect" actions store the callback that receives connection status strings, and "start" and
 * "stop" store the callback that receives data. The reader reports events to the TgStreamHandler
 * callback, which sends status strings straight to the status callback and passes every event as a
 * Message to the Handler. The Handler turns poor signal, attention, meditation and valid EEG power
 * messages into JSON for the data callback. "connect" must run before "start", because "start" and
 * "stop" do nothing while no reader exists.
 */
package com.obrozo.plugins;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrozo.connection.EEGPower;
import com.obrozo.connection.TgStreamHandler;
import com.obrozo.connection.TgStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObrozoPlugin extends CordovaPlugin {

	public static final String TAG = "ObrozoPlugin";

	/**
	 * Replaced on every "connect" and "disconnect" and kept open, so it receives each later state
	 * change.
	 */
	private CallbackContext ctxConnectionStatus;
	private CallbackContext ctxData;
	private CallbackContext callbackContext;
	private TgStreamReader tgStreamReader;
	private BluetoothAdapter mBluetoothAdapter;

	private int badPacketCount = 0;

	/**
	 * These codes share the Message "what" space with the reader's data types, but the Handler
	 * sends neither of them to JavaScript.
	 */
	private static final int MSG_UPDATE_BAD_PACKET = 1001;
	private static final int MSG_UPDATE_STATE = 1002;

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		super.initialize(cordova, webView);

	}

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {

		if (action.equals("connect")) {

			this.ctxConnectionStatus = callbackContext;

			connect();

		} else if (action.equals("start")) {

			this.ctxData = callbackContext;

			// With no reader yet, the stored callback simply gets no result.
			if (tgStreamReader != null) {
				tgStreamReader.start();
			}

		} else if (action.equals("stop")) {

			this.ctxData = callbackContext;

			if (tgStreamReader != null) {
				tgStreamReader.stop();
			}

		} else if (action.equals("disconnect")) {

			this.ctxConnectionStatus = callbackContext;

			if (tgStreamReader != null) {
				tgStreamReader.close();
			}

		} else {

			// Returning false tells Cordova the action is not handled.
			return false;
		}

		return true;
	}

	/******************************************************
	 * 
	 * bluetooth
	 * 
	 */
	private void connect() {

		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Is Bluetooth supported on this device?
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {

				// A missing adapter, meaning no Bluetooth hardware, and a switched-off adapter
				// both give an OK result with this string, and the status callback is closed
				// afterwards.
				PluginResult res = new PluginResult(PluginResult.Status.OK,
						"BLUETOOTH_DISABLED");
				res.setKeepCallback(false);
				ctxConnectionStatus.sendPluginResult(res);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();

			Log.i(TAG, "error:" + e.getMessage());
			ctxConnectionStatus.error(e.getMessage());
			return;
		}

		// A reader that is still connected is stopped and closed first, while one that is not
		// connected is simply replaced.
		if (tgStreamReader != null && tgStreamReader.isBTConnected()) {

			// Prepare for connecting
			tgStreamReader.stop();
			tgStreamReader.close();
			tgStreamReader = null;
		}

		// Start ObroZo communication
		tgStreamReader = new TgStreamReader(mBluetoothAdapter, callback);
		tgStreamReader.setGetDataTimeOutTime(2);
		tgStreamReader.startLog();

		// Start connect
		tgStreamReader.connect();
	}

	/**
	 * 
	 * TgStreamHandler
	 * 
	 */
	private TgStreamHandler callback = new TgStreamHandler() {

		@Override
		public void onStatesChanged(int connectionStates) {

			String status = "";

			// A code outside these cases still produces a result that carries the initial status
			// value.
			switch (connectionStates) {
			case 1:

				status = "STATE_CONNECTING";

				break;
			case 2:

				status = "STATE_CONNECTED";

				break;
			case 3:

				status = "STATE_WORKING";

				break;
			case 9:

				status = "STATE_GET_DATA_TIME_OUT";

				break;

			case 4:

				status = "STATE_STOPPED";

				break;
			case 5:

				status = "STATE_DISCONNECTED";

				break;
			case 101:

				status = "STATE_ERROR";

				break;
			case 100:

				status = "STATE_FAILED";

				break;
			}

			Log.i(TAG, "STATE = " + status);

			PluginResult res = new PluginResult(PluginResult.Status.OK, status);
			// Keeping the callback lets every later state reach the same JavaScript callback.
			res.setKeepCallback(true);
			ctxConnectionStatus.sendPluginResult(res);

			// The Handler receives the state under MSG_UPDATE_STATE but does not act on it.
			Message msg = LinkDetectedHandler.obtainMessage();
			msg.what = MSG_UPDATE_STATE;
			msg.arg1 = connectionStates;
			LinkDetectedHandler.sendMessage(msg);
		}

		@Override
		public void onRecordFail(int flag) {

			Log.e(TAG, "onRecordFail: " + flag);
		}

		@Override
		public void onChecksumFail(byte[] payload, int length, int checksum) {

			badPacketCount++;
			Message msg = LinkDetectedHandler.obtainMessage();
			msg.what = MSG_UPDATE_BAD_PACKET;
			// The count runs for the plugin's lifetime. Nothing resets it.
			msg.arg1 = badPacketCount;
			LinkDetectedHandler.sendMessage(msg);

			Log.e(TAG,
					"onChecksumFail: checksum: " + Integer.toString(checksum)
							+ " length: " + Integer.toString(length));
		}

		@Override
		public void onDataReceived(int datatype, int data, Object obj) {

			// The reader's data type becomes the message code as it is, so the Handler's case
			// values are those data types.
			Message msg = LinkDetectedHandler.obtainMessage();
			msg.what = datatype;
			msg.arg1 = data;
			msg.obj = obj;
			LinkDetectedHandler.sendMessage(msg);
		}
	};

	/**
	 * 
	 * Handle data
	 * 
	 */
	private Handler LinkDetectedHandler = new Handler() {

		// brainData is rebuilt for every message, and eegData holds the last EEG power that passed
		// validation.
		private JSONObject brainData = null;
		private EEGPower eegData = null;

		@Override
		public void handleMessage(Message msg) {

			// A fresh object keeps fields from the previous message out of this one.
			brainData = new JSONObject();

			switch (msg.what) {

			case 2:

				try {
					brainData.put("what", "CODE_POOR_SIGNAL");
					brainData.put("poorSignal", msg.arg1);
				} catch (JSONException e) {

					Log.e(TAG, e.getMessage(), e);
				}

				break;

			case 4:

				try {
					brainData.put("what", "CODE_ATTENTION");
					brainData.put("attention", msg.arg1);
				} catch (JSONException e) {

					Log.e(TAG, e.getMessage(), e);
				}

				break;

			case 5:

				try {
					brainData.put("what", "CODE_MEDITATION");
					brainData.put("meditation", msg.arg1);
				} catch (JSONException e) {

					Log.e(TAG, e.getMessage(), e);
				}

				break;

			case 131:

				EEGPower power = (EEGPower) msg.obj;

				// An invalid reading leaves eegData unchanged and brainData empty, which the empty
				// check further down logs.
				eegData = power.isValidate() ? power : eegData;

				if (power.isValidate()) {

					try {
						brainData.put("what", "CODE_EEGPOWER");
						brainData.put("delta", power.delta);
						brainData.put("theta", power.theta);
						brainData.put("lowAlpha", power.lowAlpha);
						brainData.put("highAlpha", power.highAlpha);
						brainData.put("lowBeta", power.lowBeta);
						brainData.put("highBeta", power.highBeta);
						brainData.put("lowGamma", power.lowGamma);
						brainData.put("middleGamma", power.middleGamma);
					} catch (JSONException e) {

						Log.e(TAG, e.getMessage(), e);
					}
				}

				break;

			default:
				break;
			}

			// Only these four types reach JavaScript. State, bad-packet and other codes end here.
			if (msg.what == 5
					|| msg.what == 4
					|| msg.what == 2
					|| msg.what == 131) {

				// The object is empty when a put failed or the EEG power was invalid. Those cases
				// are logged instead of being sent.
				if (brainData.length() > 0) {

					try {
						PluginResult res = new PluginResult(
								PluginResult.Status.OK, brainData);
						// The data callback stays open so each new reading arrives on it.
						res.setKeepCallback(true);
						ctxData.sendPluginResult(res);
					} catch (Exception e) {

						Log.e(TAG, e.getMessage(), e);
					}

				} else {

					Log.e(TAG, "msg.what = " + String.valueOf(msg.what));
				}
			}

			super.handleMessage(msg);
		}
	};

}
