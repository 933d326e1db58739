package com.obrozo.connection;

/** Receives a TgStreamReader's states and rows. */
public interface TgStreamHandler {

	void onStatesChanged(int connectionStates);

	void onRecordFail(int flag);

	void onChecksumFail(byte[] payload, int length, int checksum);

	void onDataReceived(int datatype, int data, Object obj);
}
