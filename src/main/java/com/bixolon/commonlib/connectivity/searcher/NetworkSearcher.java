package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds network printers: it broadcasts one query datagram to the printing port and collects the addresses that
 * answer. The broadcast address is the system property bixolon.broadcast.address, the limited broadcast by default.
 */
public final class NetworkSearcher {
	private static final String TAG = NetworkSearcher.class.getSimpleName();
	public static final String BROADCAST_ADDRESS_PROPERTY = "bixolon.broadcast.address";
	static final int DEFAULT_PORT = 9100;

	/**
	 * Closed at the end of search, so an instance searches once; a second search fails on the
	 * closed socket, is logged and answers an empty set.
	 */
	private final DatagramSocket socket;

	public NetworkSearcher() throws SocketException {
		socket = new DatagramSocket();
		socket.setBroadcast(true);
	}

	/**
	 * The addresses that answer within timeout milliseconds; wire is the network type the query names.
	 */
	public Set<CharSequence> search(int timeout, byte wire) throws InterruptedException {
		Set<CharSequence> addresses = new LinkedHashSet<CharSequence>();
		int[] ports = BXLNetwork.getSearchedPort();
		// The first searched port, or 9100 when there is none.
		int port = ports != null && ports.length > 0 ? ports[0] : DEFAULT_PORT;
		try {
			InetAddress broadcast = InetAddress.getByName(System.getProperty(BROADCAST_ADDRESS_PROPERTY, "255.255.255.255"));
			// The query is the single byte wire.
			byte[] query = new byte[] { wire };
			socket.send(new DatagramPacket(query, query.length, broadcast, port));

			long end = System.currentTimeMillis() + timeout;
			byte[] buffer = new byte[512];
			// left is what remains of timeout: it stays above 0, since setSoTimeout(0) would wait
			// forever, and never exceeds timeout, so the int cast keeps it. A timeout of 0 or less
			// sends the query and answers no addresses.
			for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				socket.setSoTimeout((int) left);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					// The deadline passed: what has answered so far is the result.
					break;
				}
				// A printer answering twice is kept once, in the order of its first answer.
				addresses.add(answer.getAddress().getHostAddress());
			}
		} catch (IOException e) {
			LogService.LogE(2, TAG, "search: " + e);
		} finally {
			socket.close();
		}
		return addresses;
	}

	/**
	 * The same addresses as search, one a line.
	 */
	public String searchNetworkPrinter(int timeout, byte wire) throws InterruptedException {
		StringBuilder builder = new StringBuilder();
		for (CharSequence address : search(timeout, wire)) {
			// Every address ends with a newline; no answers give an empty string.
			builder.append(address).append('\n');
		}
		return builder.toString();
	}
}
