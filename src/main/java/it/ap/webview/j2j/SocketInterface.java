/*
 * Exposes sockets to page script through integer handles. listen, connect and their UDP variants
 * open a channel, bind or connect it, wrap its socket in a SocketHandler and store that under a
 * fresh id, returning -1 on failure. send, recv, close and isConnected look the handler up by that
 * id. getAddresses returns the device's non-loopback IPv4 addresses as JSON, and shutdown closes
 * every open handler.
 */
package it.ap.webview.j2j;

import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import it.ap.webview.ILogFacility;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SocketInterface extends JSInterface {

	private SparseArray<SocketHandler> socks;
	/**
	 * Ids start at 1 and only grow, so a returned id is never 0 or -1 and a closed id is never
	 * reused.
	 */
	private int lastAssignedId;
	ILogFacility logFacility;

	public SocketInterface(ILogFacility logFacility) {
		socks = new SparseArray<SocketHandler>();
		lastAssignedId = 1;
		this.logFacility = logFacility;
	}

	private synchronized int getNextId() {
		return lastAssignedId++;
	}

	private SocketHandler get(int id) {
		synchronized (socks) {
			return socks.get(id);
		}
	}

	/**
	 * Lookup and deletion happen under one lock, so when two close calls race for the same id only
	 * one gets the handler.
	 */
	private SocketHandler remove(int id) {
		synchronized (socks) {
			SocketHandler rv = socks.get(id);
			socks.delete(id);
			return rv;
		}
	}

	private int listen(String host, int port, boolean udp) {
		int nextId;
		// Tracks the channel as soon as it is opened so that a failed bind or handler start closes
		// it. A bound UDP handler waits for a first datagram to learn its peer; a bound TCP
		// handler accepts one client.
		Closeable opened = null;
		try {
			SocketHandler handler;
			if (udp) {
				DatagramChannel sock = DatagramChannel.open();
				opened = sock;
				sock.socket().bind(new InetSocketAddress(host, port));
				handler= new SocketHandler(logFacility, sock.socket());
			} else {
				ServerSocketChannel sock = ServerSocketChannel.open();
				opened = sock;
				sock.socket().bind(new InetSocketAddress(host, port));
				handler= new SocketHandler(logFacility, sock.socket());
			}
			nextId = getNextId();
			synchronized(socks) {
				socks.put(nextId, handler);
			}
		} catch (IOException e) {
			logFacility.log("error during listen: " + e.getClass() + " - " + e.getMessage());
			nextId = -1;
			if (opened != null)
				try {
					opened.close();
				} catch (IOException e1) { }
		}
		return nextId;
	}

	private int connect(String host, int port, boolean udp) {
		int nextId;
		Closeable opened = null;
		try {
			SocketHandler handler;
			if (udp) {
				DatagramChannel sock = DatagramChannel.open();
				opened = sock;
				// Connecting the datagram channel fixes its peer, so the handler reads and writes
				// straight away; the TCP connect blocks the caller until it succeeds or fails.
				sock.connect(new InetSocketAddress(host, port));
				handler = new SocketHandler(logFacility, sock.socket());
			} else {
				SocketChannel sock = SocketChannel.open();
				opened = sock;
				sock.socket().connect(new InetSocketAddress(host, port));
				handler = new SocketHandler(logFacility, sock.socket());
			}
			nextId = getNextId();
			synchronized(socks) {
				socks.put(nextId, handler);
			}
		} catch (IOException | UnresolvedAddressException e) {
			logFacility.log(e.getClass() + ": " + e.getMessage());
			nextId = -1;
			if (opened != null)
				try {
					opened.close();
				} catch (IOException e1) { }
		}
		return nextId;
	}

	@JavascriptInterface
	public int listen(String host, int port) {
		return listen(host, port, false);
	}

	@JavascriptInterface
	public int connect(String host, int port) {
		return connect(host, port, false);
	}

	@JavascriptInterface
	public int ulisten(String host, int port) {
		return listen(host, port, true);
	}

	@JavascriptInterface
	public int uconnect(String host, int port) {
		return connect(host, port, true);
	}

	@JavascriptInterface
	public void send(int sock, String data) {
		SocketHandler sh = get(sock);
		if (sh == null)
			logFacility.log("Invalid socket: " + sock);
		else
			sh.send(data);
	}

	@JavascriptInterface
	public String recv(int sock) {
		SocketHandler sh = get(sock);
		if (sh == null) {
			logFacility.log("Invalid socket: " + sock);
			return null;
		}
		return sh.recv();
	}

	@JavascriptInterface
	public void close(int sock) {
		// Removing first makes the id invalid at once, before the handler's thread has finished
		// closing.
		SocketHandler sh = remove(sock);
		if (sh == null)
			logFacility.log("Invalid socket: " + sock);
		else
			sh.close();

	}

	@JavascriptInterface
	public boolean isConnected(int sock) {
		SocketHandler sh = get(sock);
		if (sh == null) {
			logFacility.log("Invalid socket: " + sock);
			return false;
		}
		return sh.isConnected();
	}

	@JavascriptInterface
	public String getAddresses() {
		// Only IPv4 addresses are returned, since IPv6 is not requested.
		List<String> addr = getIPAddress(false);
		return BaseJSONHandler.encode(addr);
	}

	private List<String> getIPAddress(boolean useIPv6) {
		List<String> rv = new ArrayList<String>();
		try {
			for (NetworkInterface intf : Collections.list(
					 NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr != null && !addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						if (sAddr != null) {
							// A colon marks an IPv6 address; its zone suffix after % is dropped
							// and hex digits upper-cased, so fe80::1%wlan0 becomes FE80::1.
							boolean isIPv6 = sAddr.indexOf(':') >= 0;
							if (useIPv6 == isIPv6) {
								if (isIPv6) {
									int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
									if (delim >= 0)
										sAddr = sAddr.substring(0, delim);
									sAddr = sAddr.toUpperCase(Locale.US);
								}
								rv.add(sAddr);
							}
						}
					}
				}
			}
		} catch (SocketException e) {
		}
		// When listing the interfaces fails, the exception is dropped and an empty list is
		// returned.
		return rv;
	}

	@Override
	protected void shutdown() {
		super.shutdown();
		// Closes every handler under the map lock and empties it; the id counter is not reset.
		synchronized (socks) {
			for (int i = 0; i < socks.size(); i++)
				socks.valueAt(i).close();
			socks.clear();
		}
	}

	public static void fillHelp(ILogFacility helpFacility) {
		helpFacility.log("int listen(String host, int port) - for server TCP socket");
		helpFacility.log("int connect(String host, int port) - for client TCP socket");
		helpFacility.log("int ulisten(String host, int port) - for server UDP socket");
		helpFacility.log("int uconnect(String host, int port) - for client UDP socket");
		helpFacility.log("void send(int sock, String data)");
		helpFacility.log("String recv(int sock)");
		helpFacility.log("void close(int sock)");
		helpFacility.log("boolean isConnected(int sock)");
		helpFacility.log("String getAddresses()");
	}
}
