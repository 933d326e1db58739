package com.obrozo.connection;

/**
 * The eight band powers of one EEG power row: 3-byte unsigned big-endian numbers, in field order.
 */
public class EEGPower {

	public int delta, theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma, middleGamma;

	private final boolean validate;

	public EEGPower(byte[] row) {

		int[] band = new int[8];
		for (int i = 0; i < 8 && i * 3 + 2 < row.length; i++) {
			band[i] = (row[i * 3] & 0xFF) << 16 | (row[i * 3 + 1] & 0xFF) << 8 | row[i * 3 + 2] & 0xFF;
		}
		delta = band[0];
		theta = band[1];
		lowAlpha = band[2];
		highAlpha = band[3];
		lowBeta = band[4];
		highBeta = band[5];
		lowGamma = band[6];
		middleGamma = band[7];
		validate = row.length >= 24;
	}

	public boolean isValidate() {

		return validate;
	}
}
