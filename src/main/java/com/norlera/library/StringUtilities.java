package com.norlera.library;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

/**
 * Utility class related to Strings.
 */
public class StringUtilities {
	/**
	 * Helps to display friendly String representation of the bytes object.
	 *
	 * @param values Byte values to be presented as string.
	 * @return String representation of byte array
	 */
	public static String getReadableValues(byte[] values) {
		StringBuilder builder = new StringBuilder();

		for (byte value : values) {
			if (builder.length() > 0){
				builder.append(" ");
			}

			builder.append(value);
		}

		return builder.toString();
	}

	/**
	 * Transforms each byte to the hex value.
	 *
	 * @param values Byte values to be parsed.
	 * @return Array of hex values.
	 */
	public static String[] getHexValues(byte[] values) {
		if (values == null){
			return new String[0];
		}

		String[] data = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			data[i] = new String(Hex.encodeHex(new byte[]{values[i]}));
		}

		return data;
	}

	public static String getHexValueString(byte[] values){
		return Arrays.toString(getHexValues(values));
	}

	public static String getHexValueConcatenatedString(byte[] values){
		StringBuilder builder = new StringBuilder();

		for(String value : getHexValues(values)){
			builder.append(value);
		}

		return builder.toString();
	}

	/**
	 * Turns hex String to byte[]
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	public static String[] splitHexString(String values) {
		String[] splitValues = new String[(values.length() / 2) + 1];
		Pattern p = Pattern.compile("..");
		Matcher m = p.matcher(values);
		int x = 0;

		while (m.find()){
			splitValues[x++] = m.group();
		}

		return splitValues;
	}

	public static byte[] copyBytes(byte[] data, int start, int length){
		byte[] result = new byte[length];
		System.arraycopy(data, start, result, 0, length);
		return result;
	}


	public static byte[] parseAddress(long address) {
		byte[] result = new byte[5];
		result[0] = (byte) (address >> 24);
		result[1] = (byte) (address >> 16);
		result[2] = (byte) (address >> 8);
		result[3] = (byte) address;
		result[result.length-1] = Utilities.createChecksum(result);
		return result;
	}

	public static String cleanString(String organicString) {
		String result;

		if (organicString != null) {
			result = organicString.replace('[', ' ');
			result = result.replace(']', ' ');
			result = result.trim();
		} else {
			result = "";
		}

		return result;
	}
}
