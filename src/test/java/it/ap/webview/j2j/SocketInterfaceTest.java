/*
 * Exercises the Socket bridge of a page opened with sock=1 over real loopback sockets. TCP and UDP
 * pairs exchange short and 3000-character messages, a TCP frame sent in two writes arrives whole,
 * a reload frees the sockets, unknown ids are logged, and the address list holds only non-loopback
 * IPv4 entries. Messages are read by polling recv, which returns null while nothing complete has
 * arrived.
 */
package it.ap.webview.j2j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import it.ap.webview.Pages;
import it.ap.webview.WebViewActivity;
import it.velbetec.webview.viral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SocketInterfaceTest {
	private static final String HOST = "127.0.0.1";
	private static final String LONG;
	static {
		final char[] text = new char[3000];
		Arrays.fill(text, 'x');
		LONG = new String(text);
	}
	private WebViewActivity web;
	private SocketInterface sock;

	@Before
	public void setUp() throws Exception {
		Pages.clear();
		web = Pages.open(Pages.folder("sock", "url=http://localhost/\nsock=1\n"));
		sock = (SocketInterface) shadowOf(web.getWebView()).getJavascriptInterface("Socket");
	}

	@After
	public void tearDown() {
		// Ids start at 1 and no test opens more than two sockets, so closing 1 and 2 frees every
		// port a test bound.
		for (int id = 1; id <= 2; id++) {
			sock.close(id);
		}
	}

	/**
	 * Binding port 0 makes the system pick a free port, and the socket is closed on return so the
	 * bridge can bind the same number.
	 */
	private static int freePort(final boolean udp) throws Exception {
		if (udp) {
			try (DatagramSocket s = new DatagramSocket(0)) {
				return s.getLocalPort();
			}
		}
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** recv until a message comes, as a page's script polls. */
	private String await(final int id) throws InterruptedException {
		// 250 tries 20 ms apart give a message about five seconds to arrive before null is
		// returned.
		for (int i = 0; i < 250; i++) {
			final String msg = sock.recv(id);
			if (msg != null) {
				return msg;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void tcpPairExchangesMessages() throws Exception {
		final int port = freePort(false);
		final int server = sock.listen(HOST, port);
		// A second listen on a bound port fails with -1 and uses up no id, since the client still
		// gets 2.
		assertEquals(-1, sock.listen(HOST, port));
		final int client = sock.connect(HOST, port);
		assertEquals(1, server);
		assertEquals(2, client);
		sock.send(client, "hello");
		assertEquals("hello", await(server));
		sock.send(server, "and back");
		assertEquals("and back", await(client));
		sock.send(client, LONG);
		assertEquals(LONG, await(server));
		assertTrue(sock.isConnected(client));
		sock.close(client);
		assertFalse(sock.isConnected(client));
	}

	@Test
	public void udpPairExchangesMessages() throws Exception {
		final int port = freePort(true);
		final int server = sock.ulisten(HOST, port);
		final int client = sock.uconnect(HOST, port);
		sock.send(client, "ping");
		assertEquals("ping", await(server));
		sock.send(server, "pong");
		assertEquals("pong", await(client));
		sock.send(client, LONG);
		assertEquals(LONG, await(server));
		// A host that can't be parsed yields -1 instead of an id.
		assertEquals(-1, sock.uconnect("::zz", port));
		assertTrue(sock.isConnected(server));
	}

	@Test
	public void frameInTwoPiecesArrivesWhole() throws Exception {
		final int port = freePort(false);
		final int server = sock.listen(HOST, port);
		try (Socket peer = new Socket(HOST, port)) {
			final OutputStream out = peer.getOutputStream();
			// The frame is split after its third byte; both frames here are seven bytes, five
			// header bytes ending in 2, the text's length, then the two characters.
			out.write(new byte[] { 0, 0, 0 });
			out.flush();
			Thread.sleep(300);
			// A partial frame yields nothing, not a fragment.
			assertNull(sock.recv(server));
			out.write(new byte[] { 0, 2, 'h', 'i' });
			out.flush();
			assertEquals("hi", await(server));
			out.write(new byte[] { 0, 0, 0, 0, 2, 'o', 'k' });
			out.flush();
			assertEquals("ok", await(server));
		}
	}

	@Test
	public void reloadClosesTheSockets() throws Exception {
		final int port = freePort(false);
		assertEquals(1, sock.listen(HOST, port));
		web.findViewById(R.id.btn_reload).performClick();
		// The interface is fetched again after the reload, and listen then returns id 1 on the
		// same port, so the reload freed the port and restarted the numbering.
		sock = (SocketInterface) shadowOf(web.getWebView()).getJavascriptInterface("Socket");
		assertEquals(1, sock.listen(HOST, port));
	}

	@Test
	public void unknownIdIsLogged() throws Exception {
		assertNull(sock.recv(42));
		assertFalse(sock.isConnected(42));
		sock.send(42, "x");
		sock.close(42);
		// Each of the four calls logs the same line once.
		assertEquals(4, Pages.console(web).stream().filter(l -> l.equals("Invalid socket: 42")).count());
	}

	@Test
	public void addressesAreAJsonListOfIPv4() throws Exception {
		// An empty list passes too; each entry must be a dotted quad not starting with 127.
		for (Object a: BaseJSONHandler.parseArray(sock.getAddresses())) {
			assertTrue(((String) a).matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !((String) a).startsWith("127."));
		}
	}
}
