/*
 * Holds one connection prompt: its kind, message, enrollment CA flags, button name and the entries
 * to fill in.
 */
package com.cisco.anyconnect.vpn.jni;

public class ConnectPromptInfo {

	public static enum ConnectPromptType {
		CERTIFICATE, CREDENTIALS, PROXY, MANUAL_IMPORT_PKCS12, STATUS
	}

	public ConnectPromptType type;

	public boolean isCancelled;

	public String message;

	public PromptEntry[] entries;

	public boolean hasEnrollmentCA;

	public boolean useEnrollmentCA;

	public String submitButtonName;

	/**
	 * Adds each entry's own dump after the header fields, so entries must be non-null, since its
	 * length is read.
	 */
	public String toString() {
		String result = "ConnectPromptInfo:" + "\ntype: " + type
				+ "\nmessage: " + message + "\nhasEnrollmentCA: "
				+ hasEnrollmentCA + "\nuseEnrollmentCA: " + useEnrollmentCA;

		for (int i = 0; i < entries.length; i++) {
			result += entries[i].toString();
		}

		return result;
	}
}
