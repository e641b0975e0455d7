/*
 * Record of one system's ID, type, state, timestamp and version, written to JSON under the keys
 * id, type, state, dt and version, in that order.
 */
package kr.lanrivex.so.state.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.time.LocalDateTime;

@JsonPropertyOrder({"id", "type", "state", "dt", "version"})
public class SystemInfo {
	@JsonProperty("id")
	private String ID;
	@JsonProperty("type")
	private SystemType Type;
	@JsonProperty("state")
	private SystemState State;
	@JsonProperty("version")
	private String Version;
	// Written and read as text in the pattern yyyy-MM-dd HH:mm:ss, a 24-hour clock with whole
	// seconds, so fractions of a second are dropped on output.
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "UTC")
	@JsonProperty("dt")
	private LocalDateTime DT;

	// The no-argument constructor lets Jackson create the object before it fills the fields during
	// deserialization.
	public SystemInfo() {

	}

	public SystemInfo(String iD, SystemType type, SystemState state, LocalDateTime dT, String version) {
		ID = iD;
		Type = type;
		State = state;
		DT = dT;
		Version = version;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public SystemType getType() {
		return Type;
	}

	public void setType(SystemType type) {
		Type = type;
	}

	public SystemState getState() {
		return State;
	}

	public void setState(SystemState state) {
		State = state;
	}

	public LocalDateTime getDT() {
		return DT;
	}

	public void setDT(LocalDateTime dT) {
		DT = dT;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}
}
