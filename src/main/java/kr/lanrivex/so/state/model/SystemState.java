/*
 * Lists system states with numeric codes. JSON carries each state as its code in string form, and
 * parseType turns such a string back into a state.
 */
package kr.lanrivex.so.state.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SystemState {
	None(0, "None"),
	Start(1, "Start"),
	Stop(2, "Stop"),
	Normal(3, "Normal"),
	Error(4, "Error");

	private final int Code;
	private final String Name;

	SystemState(int code, String name) {
		this.Code = code;
		this.Name = name;
	}

	/**
	 * Jackson uses this as the serialized value, so Error is written as "4".
	 */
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

	public static int getCode(SystemState Value) {
		if(Value == null) {
			return 0;
		}
		return  Value.getCode();
	}
	public static String getName(SystemState Value) {
		if(Value == null) {
			return "";
		}
		return  Value.getName();
	}
	/**
	 * Parses a decimal string; unknown codes such as "7" give None, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static SystemState parseType(String value) {
		SystemState ret = SystemState.None;
		switch (Integer.parseInt(value)) {
		case 1:
			ret = SystemState.Start; break;
		case 2:
			ret = SystemState.Stop; break;
		case 3:
			ret = SystemState.Normal; break;
		case 4:
			ret = SystemState.Error; break;
		default:
			ret = SystemState.None; break;
		}
		return  ret;
	}
}
