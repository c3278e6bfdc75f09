/*
 * Describes one field of a connection prompt: its label, name, current value, input kind, state
 * flags and the choices offered by a combo.
 */
package com.cisco.anyconnect.vpn.jni;

public class PromptEntry {

	/**
	 * Known entry names, kept in a fixed order.
	 */
	public static final String[] PROMPT_ENTRY_NAMES = new String[] {
			"username", // user name
			"password", // password
			"secondary_username", // secondary user name
			"secondary_password", // secondary password
			"group_list", // vpn group list
			"banner", // banner text
			"pin", // pin
			"verify_pin" // Retype pin
	};

	public static enum PromptType {
		Prompt_Input, Prompt_Password, Prompt_Banner, Prompt_Combo, Prompt_Header, Prompt_Hidden, Prompt_CheckBox
	}

	public String label;

	public String name;

	public String value;

	public PromptType type;

	public boolean isEntryGroup;

	public boolean isEnabled;

	public boolean isVisible;

	/**
	 * Holds the choices for a combo entry. toString leaves out this field and no other.
	 */
	public String[] comboValues;

	/**
	 * Puts each field on its own line after a header. When ConnectPromptInfo prints a prompt,
	 * these lines follow the prompt's own fields.
	 */
	public String toString() {
		String result = "PromptEntry:";

		result += "\nlabel:" + label;
		result += "\nname: " + name;
		result += "\nvalue: " + value;
		result += "\ntype: " + type;
		result += "\nisEntryGroup: " + isEntryGroup;
		result += "\nisEnabled: " + isEnabled;
		result += "\nisVisible: " + isVisible;

		return result;
	}
}
