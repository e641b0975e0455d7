/*
 * Checks the code tables of SystemType and SystemState and the JSON form of SystemInfo as Jackson
 * writes and reads it.
 */
package kr.lanrivex.so.state.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

class ModelTest {
	@Test
	void codesParseAndNullsGiveDefaults() {
		// Codes outside the table parse to None rather than failing.
		assertEquals(List.of(SystemType.Tertiary, SystemType.None), List.of(SystemType.parseType("3"), SystemType.parseType("7")));
		assertEquals(List.of(SystemState.Error, SystemState.None), List.of(SystemState.parseType("4"), SystemState.parseType("9")));
		// Null gives code 0 and an empty name.
		assertEquals(List.of(0, "", 0, ""), List.of(SystemType.getCode(null), SystemType.getName(null)
				, SystemState.getCode(null), SystemState.getName(null)));
	}

	@Test
	void systemInfoJsonHasCodesInFieldOrder() throws Exception {
		// JavaTimeModule plus disabled timestamps are needed for dt to appear as the "yyyy-MM-dd
		// HH:mm:ss" text in this JSON.
		ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		// Type and state appear as string codes, with fields in id, type, state, dt, version
		// order. The same text must read back to equal enum values and time.
		String json = "{\"id\":\"IC0101\",\"type\":\"2\",\"state\":\"3\",\"dt\":\"2026-01-02 03:04:05\",\"version\":\"1.0.5\"}";
		LocalDateTime dt = LocalDateTime.of(2026, 1, 2, 3, 4, 5);
		assertEquals(json, mapper.writeValueAsString(new SystemInfo("IC0101", SystemType.Secondary, SystemState.Normal, dt, "1.0.5")));
		SystemInfo read = mapper.readValue(json, SystemInfo.class);
		assertEquals(List.of(SystemType.Secondary, SystemState.Normal, dt), List.of(read.getType(), read.getState(), read.getDT()));
	}
}
