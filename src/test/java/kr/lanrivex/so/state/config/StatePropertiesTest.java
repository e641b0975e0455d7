/*
 * Checks StateProperties.getSystemName: the first system-list entry with a matching id supplies
 * the name, even when a later entry repeats the id, and an unknown id returns itself.
 */
package kr.lanrivex.so.state.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatePropertiesTest {
	@Test
	void systemNameIsTheFirstMatchElseTheId() {
		StateProperties properties = new StateProperties();
		properties.setSystemList(List.of(Map.of("id", "IC0101", "name", "Alpha"), Map.of("id", "IC0102", "name", "Beta")
				, Map.of("id", "IC0101", "name", "Other")));
		assertEquals(List.of("Alpha", "Beta", "IC0999"), List.of(properties.getSystemName("IC0101")
				, properties.getSystemName("IC0102"), properties.getSystemName("IC0999")));
	}
}
