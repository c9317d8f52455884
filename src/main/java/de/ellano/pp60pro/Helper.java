package de.ellano.pp60pro;

public class Helper {

	public static byte[] ConvertStringToHexBytes(String s) { return null; }
	public static int Convert2bytesHexaFormatToInt(byte[] b) { return 0; }
	public static byte[] ConvertIntTo2bytesHexaFormat(int v) { return null; }
	public static String castHexKeyboard(String s) { return s; }
	public static String FormatStringAddressStart(String s, DataDevice d) { return s; }
	public static String FormatStringNbBlockInteger(String n, String start, DataDevice d) { return n; }
}
