/*
 * Runs one socket on its own thread and exchanges length-prefixed text frames over it. Each
 * constructor stores a listening TCP, connected TCP or datagram socket and starts a SocketThread,
 * whose selector loop drains toSend into the channel and appends incoming bytes to received. send
 * and recv only touch those buffers under the thread's lock. close asks the loop to stop, and the
 * thread then closes the channel.
 */
package it.ap.webview.j2j;

import it.ap.webview.ILogFacility;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Iterator;

public class SocketHandler {

	private class SocketThread extends Thread {

		public SocketThread() throws IOException {
	    	selector = Selector.open();
	    	over = false;
	    	toSend = ByteBuffer.allocate(1024);
	    	received = ByteBuffer.allocate(1024);
		}

		@Override
		public void run() {
			// With neither a connection nor a datagram socket this is server mode: the thread
			// blocks in accept for one client, then closes the listening socket. If accept fails,
			// only the selector is closed.
			if (connection == null && dgConnection == null)
				try {
					connection = server.accept();
					server.close();
				} catch (IOException e) {
					logFacility.log("error during accept/close: "
							+ e.getClass() + " - " + e.getMessage());
				}
			if (connection != null || dgConnection != null) {
				AbstractSelectableChannel channel;
				// getChannel is non-null only for sockets created from channels, which this loop
				// requires.
				if (connection != null)
					channel = connection.getChannel();
				else
					channel = dgConnection.getChannel();
				try {
					channel.configureBlocking(false);
					channel.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
					while (!over) {
						selector.select();
						for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
							SelectionKey key = it.next();
							if (key.isReadable())
								synchronized (this) {
									// Room for a whole datagram, or for more of a long TCP frame.
									received = room(received, 65536);
									if (channel instanceof DatagramChannel &&
										!((DatagramChannel)channel).isConnected()) {
										// The first datagram's sender becomes the connected peer,
										// so later reads and writes use that address; until then
										// writes are skipped.
										SocketAddress remoteAddress = 
											((DatagramChannel)channel).receive(received);
										if (remoteAddress != null)
											((DatagramChannel)channel).connect(remoteAddress);
									} else {
										int nr = ((ByteChannel)channel).read(received);
										if (nr < 0)
											close();
									}
								}
							else if (key.isWritable())
								synchronized (this) {
									if (channel instanceof DatagramChannel &&
											!((DatagramChannel)channel).isConnected())
										continue;
									// flip switches to draining mode, writing stops when the
									// channel takes nothing, and compact keeps unsent bytes for
									// the next pass.
									toSend.flip();
									while (toSend.hasRemaining()) {
										int nr = ((ByteChannel)channel).write(toSend);
										if (nr < 0)
											close();
										if (nr <= 0)
											break;
									}
									toSend.compact();
								}
							it.remove();
						}
					}
					// Clearing both fields makes isConnected report false once the loop has ended.
					channel.close();
					connection = null;
					dgConnection = null;
				} catch (IOException e) {
					connection = null;
					dgConnection = null;
					try {
						channel.close();
					} catch (IOException e1) { }
				}
			}
			try {
				selector.close();
			} catch (IOException e) { }
		}

		/**
		 * Gives buf, or a larger copy of it holding the same bytes, with room for size more bytes.
		 * As the buffers get replaced, they are guarded by the thread's lock, not their own.
		 */
		private ByteBuffer room(ByteBuffer buf, int size) {
			if (buf.remaining() >= size)
				return buf;
			// For example, capacity 1024 with 1000 bytes written and 65536 needed gives max(2048,
			// 66536) = 66536 bytes, with the 1000 bytes copied and the position left after them.
			ByteBuffer rv = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + size));
			buf.flip();
			rv.put(buf);
			return rv;
		}

		public void send(String data) {
			synchronized (this) {
				// Each frame is a zero byte, a four-byte big-endian length and the bytes in the
				// platform charset, so "hi" becomes 0, 0,0,0,2, 'h','i'; the wakeup lets the loop
				// write it without waiting.
				byte[] bytes = data.getBytes();
				toSend = room(toSend, bytes.length + 5);
				toSend.put((byte)0);
				toSend.putInt(bytes.length);
				toSend.put(bytes);
			}
			selector.wakeup();
		}

		public String recv() {
			String rv = null;
			synchronized (this) {
				received.flip();
				try {
					// Discards bytes up to the first zero marker, leaving the mark on it.
					received.mark();
					while (received.remaining() > 0) {
						received.mark();
						byte b = received.get();
						if (b == 0)
							break;
					}
					// On TCP, an incomplete frame rewinds to its marker so a later call can finish
					// it. On UDP it is dropped.
					int sz = received.getInt();
					if (sz >= 0 && received.remaining() >= sz) {
						byte[] data = new byte[sz];
						received.get(data);
						rv = new String(data);
					} else if (sz >= 0) {
						if (dgConnection == null)
							received.reset();
					}
				} catch (BufferUnderflowException e) {
					if (dgConnection == null)
						received.reset();
				}
				// compact keeps unread bytes for the next call; null is returned whenever no
				// complete frame was found.
				received.compact();
			}
			return rv;
		}

		public void close() {
			over = true;
			selector.wakeup();
			// A server still waiting for its client stops when its listening socket closes.
			if (server != null)
				try {
					server.close();
				} catch (IOException e) { }
		}

		public boolean isConnected() {
			// Reads the field once into a local, since the thread may null it at any time; a
			// datagram handler reports true until its loop ends, even before a peer is known.
			Socket con = connection;
			boolean rv;
			if (con == null)
				rv = dgConnection != null;
			else
				synchronized (con) {
					rv= con.isConnected();
				}
			return rv;
		}
	}

	private Selector selector;
    /**
     * volatile because close writes it from the caller's thread while the loop reads it.
     */
    private volatile boolean over;
	private ByteBuffer toSend;
	private ByteBuffer received;
	private ServerSocket server;
    private Socket connection;
    private DatagramSocket dgConnection;
    private SocketThread thread;
    private ILogFacility logFacility;

	public SocketHandler(ILogFacility logFacility, ServerSocket sock) throws IOException {
    	this.logFacility = logFacility;
    	server = sock;
    	connection = null;
    	dgConnection = null;
    	thread = new SocketThread();
    	thread.start();
	}

	public SocketHandler(ILogFacility logFacility, Socket sock) throws IOException {
    	this.logFacility = logFacility;
    	server = null;
    	connection = sock;
    	dgConnection = null;
    	thread = new SocketThread();
    	thread.start();
	}

	public SocketHandler(ILogFacility logFacility, DatagramSocket sock) throws IOException {
    	server = null;
    	connection = null;
    	dgConnection = sock;
    	thread = new SocketThread();
    	thread.start();
	}

	public void send(String data) {
		thread.send(data);
	}

	public String recv() {
		return thread.recv();
	}

	public void close() {
		thread.close();
	}

	public boolean isConnected() {
		return thread.isConnected();
	}

}
