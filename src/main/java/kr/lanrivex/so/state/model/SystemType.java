/*
 * Lists system roles with numeric codes, serialized to JSON as the code string, so Secondary is
 * written as "2".
 */
package kr.lanrivex.so.state.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SystemType {
	None(0, "None"),
	Primary(1, "Primary"),
	Secondary(2, "Secondary"),
	Tertiary(3, "Tertiary");

	private final int Code;
	private final String Name;

	SystemType(int code, String name) {
		this.Code = code;
		this.Name = name;
	}

	@JsonValue
	public String getCodeString() {
		return Integer.toString(Code);
	}

	public int getCode() {
		return Code;
	}

	public String getName() {
		return Name;
	}

	/**
	 * For null, this helper returns code 0 and getName returns an empty string, which matches
	 * None's code but not its name "None".
	 */
	public static int getCode(SystemType Value) {
		if(Value == null) {
			return 0;
		}
		return  Value.getCode();
	}
	public static String getName(SystemType Value) {
		if(Value == null) {
			return "";
		}
		return  Value.getName();
	}
	/**
	 * Maps "1" to "3" to their types and any other integer to None; null or non-numeric text
	 * throws from Integer.parseInt.
	 */
	public static SystemType parseType(String value) {
		SystemType ret = SystemType.None;
		switch (Integer.parseInt(value)) {
		case 1:
			ret = SystemType.Primary; break;
		case 2:
			ret = SystemType.Secondary; break;
		case 3:
			ret = SystemType.Tertiary; break;
		default:
			ret = SystemType.None; break;
		}
		return  ret;
	}

}
