package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds search settings and the last address set in static fields, so every caller in the process
 * shares them; the class is used through its static methods without starting a thread.
 */
public final class BXLNetwork extends Thread {
	private static final String TAG = BXLNetwork.class.getSimpleName();
	public static final int SEARCH_WIFI_SETTINGS_NEVER = 0;
	public static final int SEARCH_WIFI_IF_NO_DEVICE = 1;
	public static final int SEARCH_WIFI_ALWAYS = 2;

	public static byte mWire = 3;
	public static int timeout = 0;

	static Set<CharSequence> searchedAddressSet = new HashSet<CharSequence>();
	static int[] searchedPortSet = null;

	/**
	 * WIFI device 를 검색하기 위한 옵션을 설정한다.
	 * 
	 * @param time
	 *            : timeout option (second)
	 * 
	 * @param retry
	 *            : retry option (second)
	 */
	public static void setWifiSearchOption(int time, float retry) {
		LogService.LogI(2, TAG, "setWifiSearchOption(" + time + ", " + retry + ")");
		// A fractional retry counts: time 3 with retry 1.5 gives 4500 ms.
		timeout = (int) (time * (retry * 1000));
		// This overload always resets the network type to 3, undoing any value an earlier call to
		// the three-argument form set.
		mWire = 3;
	}

	/**
	 * WIFI device 를 검색하기 위한 옵션을 설정한다.
	 * 
	 * @param time
	 *            : timeout option (second)
	 * 
	 * @param retry
	 *            : retry option (second)
	 * 
	 * @param wire
	 *            : network type
	 */
	public static void setWifiSearchOption(int time, float retry, byte wire) {
		LogService.LogI(2, TAG, "setWifiSearchOption(" + time + ", " + retry + ")");
		timeout = (int) (time * (retry * 1000));
		mWire = wire;
	}


	/**
	 * 사전에 정의된 IP 주소를 설정한다.
	 * 
	 * @param addresses
	 *            : IP address set
	 */
	public static void setSearchedAddress(Set<CharSequence> addresses) {
		LogService.LogW(2, TAG, "setSearchedAddress(" + addresses + ")");
		// Stores the caller's set itself, so later changes the caller makes to it show up here; a
		// null set makes SEARCH_WIFI_IF_NO_DEVICE fail on isEmpty.
		searchedAddressSet = addresses;
	}

	/**
	 * 사전에 정의된 IP 주소를 반환한다.
	 * 
	 * @return IP Address set.
	 */
	public static Set<CharSequence> getSearchedAddress() {
		return searchedAddressSet;
	}

	/**
	 * WIFI device 의 Port를 설정한다.
	 * 
	 * @param ports
	 *            : port
	 */
	public static void setSearchedPort(int[] ports) {
		LogService.LogW(2, TAG, "setSearchedPort(" + ports + ")");
		searchedPortSet = ports;
	}

	/**
	 * WIFI device 의 Port를 반환한다.
	 * 
	 * @return Port.
	 */
	public static int[] getSearchedPort() {
		return searchedPortSet;
	}
	
	/**
	 * WIFI device 를 canning 한다.
	 * 
	 * @param level
	 *            : level
	 * 
	 * @return IP Address set
	 */
	public static Set<CharSequence> getNetworkPrinters(int level) {
		LogService.LogI(2, TAG, "getNetworkPrinters(" + timeout + ")");

		// A zero or negative timeout, including one truncated to 0 by setWifiSearchOption, falls
		// back to 3000 ms and is written back to the shared field.
		if (timeout <= 0) {
			timeout = 3000;
		}

		switch (level) {
		case BXLNetwork.SEARCH_WIFI_SETTINGS_NEVER:
			// Never scans; returns whatever set was stored, which may be empty.
			if (BXLNetwork.getSearchedAddress() == null) {
				return null;
			} else {
				return BXLNetwork.getSearchedAddress();
			}
		case BXLNetwork.SEARCH_WIFI_IF_NO_DEVICE:
			Set<CharSequence> device = BXLNetwork.getSearchedAddress();

			// Only an empty stored set triggers a scan; the scan result is returned without being
			// stored, and null is returned when the scan throws.
			if (device.isEmpty()) {
				try {
					NetworkSearcher networkSearcher = new NetworkSearcher();
					device = networkSearcher.search(timeout, mWire);
				} catch (SocketException e) {
					LogService.LogE(2, TAG, e.getMessage());
					device = null;
				} catch (InterruptedException e) {
					LogService.LogE(2, TAG, e.getMessage());
					device = null;
				}

				return device;
			} else {
				// Every stored element is cast to String here and below, so a stored CharSequence
				// that is not a String fails with ArrayStoreException.
				Object[] data = BXLNetwork.getSearchedAddress().toArray(new String[BXLNetwork.getSearchedAddress().size()]);

				// Drop addresses that no longer answer a ping
				for (int i = 0; i < BXLNetwork.getSearchedAddress().size(); i++) {
					// A nonzero ping exit or a failed exec (which leaves -1) counts as
					// unreachable; each ping waits up to 3 seconds, so checking runs one address
					// after another.
					if (testPing((String) data[i], 3) != 0) {
						data[i] = null;
					}
					LogService.LogI(2, TAG, "item[" + i + "] = " + data[i]);
				}
				Set<CharSequence> checkedDevice = new HashSet<CharSequence>();

				for (int i = 0; i < BXLNetwork.getSearchedAddress().size(); i++) {
					if (data[i] != null) {
						checkedDevice.add((CharSequence) data[i]);
					}
				}

				// Replaces the stored set with the survivors, so addresses dropped here are gone
				// for later calls.
				BXLNetwork.setSearchedAddress(checkedDevice);

				return checkedDevice;
			}
		case BXLNetwork.SEARCH_WIFI_ALWAYS:
			try {
				NetworkSearcher networkSearcher = new NetworkSearcher();
				return networkSearcher.search(timeout, mWire);
			} catch (SocketException e) {
				LogService.LogE(2, TAG, e.getMessage());
				return null;
			} catch (InterruptedException e) {
				LogService.LogE(2, TAG, e.getMessage());
				return null;
			}

			default:
				return null;
		}
	}


	/**
	 * WIFI device 를 canning 한다.
	 */
	public static String getNetworkPrinters() {
		LogService.LogI(2, TAG, "getNetworkPrinters(" + timeout + ")");

		if (timeout <= 0) {
			timeout = 3000;
		}

		try {
			NetworkSearcher networkSearcher = new NetworkSearcher();
			return networkSearcher.searchNetworkPrinter(timeout, mWire);
		} catch (SocketException e) {
			LogService.LogE(2, TAG, e.getMessage());
			return null;
		} catch (InterruptedException e) {
			LogService.LogE(2, TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the exit value of one ping, where 0 means a reply came, or -1 when the process could
	 * not be started or the wait was interrupted.
	 */
	private static int testPing(String ipAddress, int timeout) {
		LogService.LogI(2, TAG, "testPing(" + ipAddress + timeout + ")");
		Runtime runtime = Runtime.getRuntime();
		int exitValue = -1;

		// The second argument, in seconds, is passed to ping's -W option and shadows the
		// millisecond timeout field.
		String cmd = "ping -c 1 -W " + timeout + " " + ipAddress;
		LogService.LogI(2, TAG, "cmd : " + cmd);
		try {

			Process process = runtime.exec(cmd);
			process.waitFor();
			exitValue = process.exitValue();
			// Ends the process and closes its streams.
			process.destroy();
		} catch (IOException e) {
			LogService.LogE(2, TAG, "runtime.exec() : " + e.getMessage());
		} catch (InterruptedException e) {
			LogService.LogE(2, TAG, "runtime.exec() : " + e.getMessage());
		}

		return exitValue;
	}

}
