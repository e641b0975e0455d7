/*
 * Runs the same send, receive and release scenario against both IMulticast transports,
 * MulticastBasic and MulticastIpworks, on one group and port. A MulticastBasic peer sends and
 * receives alongside the transport under test.
 */
package kr.lanrivex.so.state.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class MulticastTest {
	private static final String GROUP = "239.1.2.3";
	private static final int PORT = 18283;

	@Test
	void multicastBasicSendsReceivesAndStops() throws Exception {
		check(() -> new MulticastBasic(GROUP, PORT, 1, 65535));
	}

	@Test
	void multicastIpworksSendsReceivesAndStops() throws Exception {
		check(() -> new MulticastIpworks(GROUP, PORT, 1, 65535));
	}

	private void check(Supplier<IMulticast> create) throws Exception {
		MulticastBasic peer = new MulticastBasic(GROUP, PORT, 1, 65535);
		// The threads alive before the transport is created, so that threads it leaves running can
		// be found after release.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		IMulticast tested = create.get();
		BlockingQueue<String> atPeer = new LinkedBlockingQueue<String>();
		List<String[]> atTested = new CopyOnWriteArrayList<String[]>();
		peer.setCallBack((ip, port, hostname, data) -> atPeer.add(data));
		tested.setCallBack((ip, port, hostname, data) -> atTested.add(new String[] {ip, Integer.toString(port), hostname, data}));
		try {
			// "early" is sent while sending is off, and "" while it is on. Neither may reach the
			// peer, whose first datagram must be "héllo", with the accent surviving the encoding.
			tested.send("early");
			tested.setSend(true);
			tested.send("");
			tested.send("héllo");
			assertEquals("héllo", atPeer.poll(3, TimeUnit.SECONDS));

			peer.setSend(true);
			// While receiving is off, "dropped" must never reach the callback, even though the
			// peer sent it.
			tested.setRcecive(false);
			peer.send("dropped");
			Thread.sleep(300);
			tested.setRcecive(true);
			peer.send("ping é");
			// Waits up to three seconds for "ping é". The callback must report a non-empty sender
			// address and host name, and the shared port as the sender port.
			long end = System.currentTimeMillis() + 3000;
			while (atTested.stream().noneMatch(r -> r[3].equals("ping é")) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			String[] ping = atTested.stream().filter(r -> r[3].equals("ping é")).findFirst().orElse(null);
			assertNotNull(ping);
			assertFalse(ping[0].isEmpty());
			assertEquals(Integer.toString(PORT), ping[1]);
			assertFalse(ping[2].isEmpty());

			// After release, "after" must not arrive either.
			tested.release();
			peer.send("after");
			Thread.sleep(300);
			assertTrue(atTested.stream().noneMatch(r -> r[3].equals("dropped") || r[3].equals("after")));
			// The transport's own threads end, so none of them keeps the JVM alive.
			assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && !t.isDaemon()));
		} finally {
			peer.release();
		}
	}
}
