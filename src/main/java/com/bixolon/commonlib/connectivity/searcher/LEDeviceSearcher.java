/*
 * Runs a Bluetooth LE scan for a set time and returns the devices it saw. search hands one
 * scanning task to an executor through invokeAll with a timeout, so the task runs until the time
 * runs out and the executor cancels and interrupts it; the task's finally block then stops the
 * scan. While the scan runs, the shared ScanCallback adds each result that carries
 * manufacturer-specific data to addressSet, which search passes to BXLBluetoothLE and returns as a
 * read-only view.
 */
package com.bixolon.commonlib.connectivity.searcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.bixolon.commonlib.log.LogService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class LEDeviceSearcher {
	private static String TAG = LEDeviceSearcher.class.getName();

	/**
	 * Filled by the scan callback and never cleared here, so a reused instance keeps devices from
	 * earlier searches; a device reported many times is stored once, by BluetoothDevice equality.
	 */
	Set<BluetoothDevice> addressSet = new HashSet<BluetoothDevice>();

	public Set<BluetoothDevice> search(int scanningDuration) throws InterruptedException {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> result = null;

		List<SenderCallable> sendCallables = new LinkedList<SenderCallable>();
		sendCallables.add(new SenderCallable(bluetoothAdapter));

		boolean terminated = false;
		ExecutorService senderService = Executors.newCachedThreadPool();

		try {
			// invokeAll waits up to scanningDuration milliseconds and cancels any task still
			// running, and that is the normal way the scanning task ends.
			List<Future<Void>> futures = senderService.invokeAll(sendCallables,
					scanningDuration, TimeUnit.MILLISECONDS);
			for(Future<Void> f : futures)
				try {
					// A task ended by the timeout throws CancellationException here; it is logged
					// as a warning and the devices collected so far are still returned.
					f.get();
				} catch (CancellationException | ExecutionException e) {
					LogService.LogW(2, TAG, e.toString());
				}
			BXLBluetoothLE.setSearchedDevices(addressSet);
			// This is a read-only view of the same set, so callers cannot add or remove devices
			// through it.
			result = Collections.unmodifiableSet(addressSet);
		} finally {
			senderService.shutdown();
			// Waits in steps of scanningDuration until the worker thread ends; an interrupt during
			// the wait stops waiting and is not rethrown.
			while (!terminated) {
				try {
					terminated = senderService.awaitTermination(scanningDuration, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					LogService.LogE(2, TAG, e.getMessage());
					break;
				}
			}
		}
		
		return result;
	}

	private class SenderCallable implements Callable<Void> {
		public List<ScanFilter> filters = new ArrayList<ScanFilter>();
	    public ScanSettings settings = new ScanSettings.Builder()
	        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
	        .build();	

		final BluetoothAdapter bluetoothAdapter;


		public SenderCallable(BluetoothAdapter bluetoothAdapter) {
			this.bluetoothAdapter = bluetoothAdapter;
		}

		@Override
		public Void call() throws Exception {
			try {
				// Keep scanning until the executor cancels this task on timeout
				while(!Thread.currentThread().isInterrupted())
					if (Build.VERSION.SDK_INT < 21)
					{
						bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
					}
					else
					{
						bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback );						
					}
			} finally{
				// Stops the scan however call exits, including the interrupt from the timeout, so
				// the scan does not keep running after the search returns.
				bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
			}

			return null;
		}
	}

	private ScanCallback mScanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			processResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				processResult(result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {}

		private void processResult(ScanResult result)
		{
			// Only devices whose advertisement includes manufacturer-specific data are kept.
			if (result != null && result.getScanRecord().getManufacturerSpecificData() != null)	
			{
				addressSet.add(result.getDevice());
			}
		}
	};
}
