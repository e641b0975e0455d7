/*
 * Runs a real StateManager, built by the auto-configuration as IC0101 of type Primary, against
 * multicast traffic on one local group and port. Each datagram whose second field equals this
 * JVM's runtime name is queued in sent as the manager's output, so tests can assert on what it
 * broadcasts. The merged table is read through getStateAll and isActive, and logging through the
 * captured output. Sending and merging happen on the manager's own schedule, so awaitSent and
 * await poll for up to eight seconds rather than asserting at once.
 */
package kr.lanrivex.so.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kr.lanrivex.so.state.config.StateConfiguration;
import kr.lanrivex.so.state.config.StateProperties;
import kr.lanrivex.so.state.model.SystemState;
import kr.lanrivex.so.state.model.SystemType;
import kr.lanrivex.so.state.udp.MulticastBasic;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * The manager is created by the auto-configuration; the test plays the peers through a
 * MulticastBasic under the sender ID "peer@test" and reads what the manager sends.
 */
@ExtendWith(OutputCaptureExtension.class)
class StateManagerTest {
	private static final int PORT = 18282;
	/**
	 * The tests expect the manager to use this runtime name as the sender field of every message,
	 * and they use it to tell the manager's datagrams from the peer's.
	 */
	private static final String MY_ID = ManagementFactory.getRuntimeMXBean().getName();
	private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * The 100 send period keeps heartbeats frequent enough for the short waits below.
	 * rcv-lost-seconds of 60 is far longer than any test runs, so only the test that lowers it to
	 * 1 sees the receive watchdog act.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withConfiguration(AutoConfigurations.of(StateConfiguration.class))
			.withPropertyValues("state.id=IC0101", "state.type=Primary", "state.port=" + PORT
					, "state.send-period=100", "state.rcv-lost-seconds=60");
	/**
	 * Filled from the peer's receive thread and drained by awaitSent; a blocking queue lets the
	 * test wait with a timeout.
	 */
	private final BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
	private MulticastBasic peer;

	/**
	 * An empty auto-configured application, so the first test starts the full Spring Boot
	 * auto-configuration as a host would, rather than naming StateConfiguration directly.
	 */
	@Configuration
	@EnableAutoConfiguration
	static class TestApplication {
	}

	@BeforeEach
	void openPeer() {
		peer = new MulticastBasic("239.1.2.3", PORT, 1, 65535);
		// Field 1 of "prefix|sender|json" is the sender ID. This filter drops the peer's own
		// "peer@test" datagrams when they loop back.
		peer.setCallBack((ip, port, hostname, data) -> {
			if (data.split("\\|")[1].equals(MY_ID)) {
				sent.add(data);
			}
		});
		// Sending is off by default; MulticastTest shows that a send before setSend(true) never
		// arrives.
		peer.setSend(true);
	}

	@AfterEach
	void closePeer() {
		peer.release();
	}

	/**
	 * The first half binds every property key, including the spelling rcecive, and checks that
	 * type Secondary is reported as "S". The second half checks that a host-defined StateManager
	 * bean makes the auto-configured one back off, leaving only "own".
	 */
	@Test
	void autoConfigurationBindsStatePropertiesAndYieldsToOwnBean() {
		try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(TestApplication.class)
				.web(WebApplicationType.NONE).run("--state.id=IC0102", "--state.type=Secondary"
						, "--state.group-name=239.1.2.4", "--state.port=" + (PORT + 1), "--state.ttl=1"
						, "--state.buffer=4096", "--state.send-period=200", "--state.master=true"
						, "--state.rcecive=false", "--state.send=false", "--state.lost-seconds=4"
						, "--state.rcv-lost-seconds=50", "--state.system-list[0].id=IC0102"
						, "--state.system-list[0].name=Beta", "--state.send-log=true"
						, "--state.display-log=true", "--state.delete-log=true")) {
			StateManager manager = ctx.getBean(StateManager.class);
			assertEquals("IC0102", manager.getID());
			assertEquals("S", manager.getType());
			assertEquals("Start", manager.getState());
			StateProperties p = ctx.getBean(StateProperties.class);
			assertEquals(List.of("239.1.2.4", PORT + 1, 1, 4096, 200, 4, 50, "Beta")
					, List.of(p.getGroupName(), p.getPort(), p.getTTL(), p.getBuffer(), p.getSendPeriod()
							, p.getLostSeconds(), p.getRcvLostSeconds(), p.getSystemName("IC0102")));
			assertEquals(List.of(true, false, false, true, true, true), List.of(p.isMaster(), p.isRcecive()
					, p.isSend(), p.isSendLog(), p.isDisplayLog(), p.isDeleteLog()));
		}
		StateProperties own = new StateProperties();
		own.setPort(PORT);
		runner.withBean("own", StateManager.class, () -> new StateManager(own))
				.run(ctx -> assertEquals(Set.of("own"), ctx.getBeansOfType(StateManager.class).keySet()));
	}

	@Test
	void startsAsStartAndSendsTheHeartbeatsState() {
		runner.run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			// The first heartbeat carries the own entry with type code 1 and state code 1, the
			// Start state before any updateState.
			String first = awaitSent("$STATE|" + MY_ID + "|[{\"id\":\"IC0101\",\"type\":\"1\",\"state\":\"1\"");
			awaitSent("\"state\":\"1\"");
			// dt has one-second resolution, so waiting just over a second ensures the Normal
			// heartbeat's dt differs from the first one. That proves updateState re-stamps the
			// time.
			Thread.sleep(1100);
			manager.updateState();
			assertEquals("Normal", manager.getState());
			assertNotEquals(dt(first), dt(awaitSent("\"state\":\"3\"")));
			// The explicit state sticks, and the next heartbeats carry code 2.
			manager.updateState(SystemState.Stop);
			assertEquals("Stop", manager.getState());
			awaitSent("\"state\":\"2\"");
		});
	}

	/**
	 * Four rows are expected: own IC0101 Primary, IC0302 Secondary, and IC0303 Primary and
	 * Secondary. The $STALL entry for IC0101 Primary matches the own ID and type, so it adds no
	 * row, and the own state stays Stop. The later Error for IC0302 replaces its row in place,
	 * which sorts to index 1.
	 */
	@Test
	void mergesStateAndStallOneEntryPerIdAndType() {
		runner.run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			manager.updateState(SystemState.Stop);
			peerSends("$STATE", entry("IC0302", 2, 3, 0));
			peerSends("$STALL", entry("IC0303", 1, 3, 0), entry("IC0303", 2, 3, 0), entry("IC0101", 1, 3, 1));
			await(() -> manager.getStateAll().size() == 4);
			assertEquals("Stop", manager.getState());
			peerSends("$STATE", entry("IC0302", 2, 4, 0));
			await(() -> manager.getStateAll().get(1).get("state").equals("Error"));
			assertEquals(4, manager.getStateAll().size());
		});
	}

	@Test
	void parseDataRejectsOtherPrefixFieldCountBadJsonAndOwnEcho() {
		runner.run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			String rejected = "[" + entry("IC0399", 1, 3, 0) + "]";
			peer.send("$OTHER|peer@test|" + rejected);
			peer.send("$STATE|peer@test|" + rejected + "|x");
			peer.send("$STATE|peer@test|[{\"id\":");
			peer.send("$STATE|" + MY_ID + "|" + rejected);
			peerSends("$STATE", entry("IC0398", 1, 3, 0));
			await(() -> manager.getStateAll().size() == 2);
			assertEquals(List.of("IC0101", "IC0398"), column(manager, "id"));
		});
	}

	@Test
	void secondaryTakesOverWhenThePrimaryStops() {
		// The peer plays the Primary of the same ID. The Secondary manager stands by while that
		// Primary is Normal and becomes active once the Primary reports Stop (code 2).
		runner.withPropertyValues("state.type=Secondary", "state.lost-seconds=10").run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			manager.updateState();
			peerSends("$STATE", entry("IC0101", 1, 3, 0));
			await(() -> !manager.isActive());
			assertTrue(manager.isActive("IC0101", SystemType.Primary));
			peerSends("$STATE", entry("IC0101", 1, 2, 0));
			await(manager::isActive);
		});
	}

	@Test
	void checkActiveFreshnessLowestTypeAndIdsWithoutEntries() {
		runner.run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			// lost-seconds 3: Normal entries older than 8 s no longer count
			peerSends("$STATE", entry("IC0201", 1, 3, 10), entry("IC0201", 2, 3, 6), entry("IC0201", 3, 3, 0)
					, entry("IC0202", 1, 4, 0));
			await(() -> manager.getStateAll().size() == 5);
			// IC0201: the 10 s Primary is stale, so the fresh 6 s Secondary is the active one and
			// the Tertiary is not. IC0202's only Primary is in Error. IC0203 has no entries at
			// all, and then the Primary counts as active while the Secondary does not.
			assertFalse(manager.isActive("IC0201", SystemType.Primary));
			assertTrue(manager.isActive("IC0201", SystemType.Secondary));
			assertFalse(manager.isActive("IC0201", SystemType.Tertiary));
			assertFalse(manager.isActive("IC0202", SystemType.Primary));
			assertTrue(manager.isActive("IC0203", SystemType.Primary));
			assertFalse(manager.isActive("IC0203", SystemType.Secondary));
		});
	}

	@Test
	void masterSendsEveryKnownEntryEveryTenPeriods() {
		runner.withPropertyValues("state.master=true").run(ctx -> {
			// With master set, the first datagram the manager sends is already a $STALL. A later
			// $STALL carries both the peer's entry and the own one.
			assertTrue(awaitSent("").startsWith("$STALL|"));
			peerSends("$STATE", entry("IC0301", 2, 3, 0));
			String all = awaitSent("IC0301");
			assertTrue(all.startsWith("$STALL|") && all.contains("\"id\":\"IC0101\""));
		});
	}

	@Test
	void lostPeersAreRemovedButTheOwnEntryStays(CapturedOutput output) {
		// lost-seconds 1 with peer entries 10 s old: they are merged first (three rows), then
		// removed, while the own entry survives. The delete log pads the type to nine characters,
		// as in "Primary  ".
		runner.withPropertyValues("state.lost-seconds=1", "state.delete-log=true").run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			peerSends("$STATE", entry("IC0401", 1, 3, 10), entry("IC0402", 2, 3, 10));
			await(() -> manager.getStateAll().size() == 3);
			await(() -> manager.getStateAll().size() == 1);
			assertEquals(List.of("IC0101"), column(manager, "id"));
			assertTrue(output.getOut().contains("[Delete] IC0401|Primary  |Normal|"));
		});
	}

	@Test
	void tableIsLogged(CapturedOutput output) {
		runner.withPropertyValues("state.display-log=true").run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			manager.updateState();
			String dt = manager.getStateAll().get(0).get("dt");
			// The row pads the active column to seven characters ("Active ") and ends with the own
			// version 1.0.5.
			await(() -> output.getOut().contains("IC0101|Primary  |Normal|Active |" + dt + "|1.0.5"));
		});
	}

	@Test
	void stateAllIsSortedWithNamesAndActiveFlags() {
		runner.withPropertyValues("state.system-list[0].id=IC0101", "state.system-list[0].name=Alpha").run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			// Rows sort by id, then by type. The name comes from system-list, falling back to the
			// id. etc marks Active on the lowest fresh, non-Error type of each id: the IC0002
			// Secondary, because its Primary is in Error, and the lone IC0901 Tertiary. The own
			// entry, still in Start, is Standby.
			peerSends("$STATE", entry("IC0901", 3, 3, 0), entry("IC0002", 2, 3, 0), entry("IC0002", 1, 4, 0));
			await(() -> manager.getStateAll().size() == 4);
			List<Map<String, String>> rows = manager.getStateAll();
			assertEquals(List.of("IC0002", "IC0002", "IC0101", "IC0901"), column(manager, "id"));
			assertEquals(List.of("IC0002", "IC0002", "Alpha", "IC0901"), column(manager, "name"));
			assertEquals(List.of("Primary", "Secondary", "Primary", "Tertiary"), column(manager, "type"));
			assertEquals(List.of("Error", "Normal", "Start", "Normal"), column(manager, "state"));
			assertEquals(List.of("Standby", "Active", "Standby", "Active"), column(manager, "etc"));
			LocalDateTime shown = LocalDateTime.parse(rows.get(1).get("dt"), DT);
			// The entry was stamped in UTC, but the table is expected to show it within two
			// seconds of UTC plus nine hours.
			assertTrue(Duration.between(LocalDateTime.now(ZoneOffset.UTC).plusHours(9), shown).abs().getSeconds() <= 2);
		});
	}

	@Test
	void callbackReplacesTheSendLog(CapturedOutput output) {
		runner.withPropertyValues("state.send-log=true").run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			// With send-log, each send is logged as "id,type code,active = message".
			await(() -> output.getOut().contains("[StateManager] IC0101,P,false = $STATE|" + MY_ID + "|"));
			BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
			manager.setCallback((id, type, state, active) -> calls.add(id + "," + type + "," + state + "," + active));
			manager.updateState();
			await(() -> calls.contains("IC0101,P,Normal,true"));
			// Splitting with limit -1 gives one more piece than there are log lines. An unchanged
			// count after three further callbacks shows that the callback replaces the send log
			// rather than adding to it.
			int logged = output.getOut().split(Pattern.quote("[StateManager]"), -1).length;
			calls.clear();
			await(() -> calls.size() >= 3);
			assertEquals(logged, output.getOut().split(Pattern.quote("[StateManager]"), -1).length);
		});
	}

	@Test
	void receiveWatchdogRebuildsTheTransportAndKeepsKnownEntries() {
		// The peer sends only once, so nothing arrives for over a second. The watchdog then
		// rebuilds the transport, and the state falls back to Start (code 1 in later heartbeats)
		// while the merged IC1001 row is kept.
		runner.withPropertyValues("state.rcv-lost-seconds=1", "state.lost-seconds=10").run(ctx -> {
			StateManager manager = ctx.getBean(StateManager.class);
			manager.updateState();
			peerSends("$STATE", entry("IC1001", 2, 3, 0));
			await(() -> manager.getStateAll().size() == 2);
			await(() -> manager.getState().equals("Start"));
			sent.clear();
			awaitSent("\"state\":\"1\"");
			assertEquals(List.of("IC0101", "IC1001"), column(manager, "id"));
		});
	}

	@Test
	void closingTheContextStopsSending() throws InterruptedException {
		// The 300 ms sleep lets datagrams already in flight arrive before the queue is cleared.
		// Then ten send periods must pass with nothing from the closed context.
		runner.run(ctx -> awaitSent("$STATE|" + MY_ID));
		Thread.sleep(300);
		sent.clear();
		Thread.sleep(1000);
		assertTrue(sent.isEmpty());
	}

	/**
	 * For example, entry("IC0302", 2, 4, 0) gives a Secondary in Error, stamped now in UTC, with
	 * the codes written as JSON strings.
	 */
	private static String entry(String id, int type, int state, long ageSeconds) {
		return String.format("{\"id\":\"%s\",\"type\":\"%d\",\"state\":\"%d\",\"dt\":\"%s\",\"version\":\"1.0.5\"}"
				, id, type, state, LocalDateTime.now(ZoneOffset.UTC).minusSeconds(ageSeconds).format(DT));
	}

	private void peerSends(String prefix, String... entries) {
		// For example, peerSends("$STATE", a, b) gives "$STATE|peer@test|[a,b]".
		peer.send(prefix + "|peer@test|[" + String.join(",", entries) + "]");
	}

	private static List<String> column(StateManager manager, String key) {
		return manager.getStateAll().stream().map(row -> row.get(key)).collect(Collectors.toList());
	}

	private static String dt(String message) {
		Matcher m = Pattern.compile("\"dt\":\"([^\"]+)\"").matcher(message);
		assertTrue(m.find());
		return m.group(1);
	}

	/**
	 * Messages that lack the fragment are discarded, and the deadline covers the whole search. An
	 * empty fragment matches the next message sent. A null from poll means the deadline passed.
	 */
	private String awaitSent(String fragment) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		String message;
		do {
			message = sent.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull(message, "nothing sent with " + fragment);
		} while (!message.contains(fragment));
		return message;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		// Rechecks every 20 ms and fails once eight seconds have passed.
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}
}
