/*
 * Wraps one BLE link to a fixed MAC address behind one of two backends, a GATT client or a legacy
 * lock service, chosen by the app-wide GATT-client flag at construction. connect() either connects
 * at once or starts a filtered scan. The first matching scan result, or a 10-second timeout, stops
 * the scan and connects; the shared scanning and finished flags keep that to a single connect.
 * Writes pass through write() into send(), which split the data for the legacy path, and detach(),
 * release() and reset() tear the backend down to different degrees.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.services.LockService;

import java.util.ArrayList;
import java.util.List;

import app.scan.CompatScanCallback;
import gatt.GattClient;

public class BleConnection
{
	private static final String TAG = "BleConnection";

	private GattClient gattClient;
	private LockService legacyService;

	private Handler timeoutHandler;
	private Runnable timeoutTask;

	/**
	 * scanning is true from startScan() until the first result or the timeout; finished marks that
	 * a connect has begun, so any later scan result is ignored.
	 */
	private boolean scanning;
	private boolean finished;

	private String address;
	/**
	 * Trace of the steps taken, as short codes appended in order, such as BSC- for a legacy
	 * connect or DSS plus the RSSI for a scan hit; read through getLog().
	 */
	private String log = "";

	private boolean scanBeforeConnect;

	/**
	 * The GATT-client flag is read only here, but later methods read it again, so toggling it
	 * mid-connection can route calls to a null backend.
	 */
	public BleConnection( Context context, String MacAddress, boolean useScan, BleListener bleListener )
	{
		this.address = MacAddress;
		this.scanBeforeConnect = useScan;

		if ( App.getInstance().isGattClientEnabled() )
			gattClient = new GattClient( context, bleListener );

		else
			legacyService = new LockService( context, bleListener );
	}

	/**
	 * Connects only when the service reports Bluetooth available; any exception from connect is
	 * swallowed, so this method reports no failure to its caller.
	 */
	private void connectLegacy()
	{
		if ( legacyService.isBluetoothAvailable() )
		{
			log += "BSC-";
			try
			{
				legacyService.connect( address );
			}

			catch ( Exception e )
			{}
		}
	}

	private void connectGatt( BluetoothDevice device )
	{
		if ( gattClient != null )
		{
			log += "NBC-";

			gattClient.connectDevice( device );
		}
	}

	/**
	 * The legacy branch disconnects and clears the service's static in-progress flag; the GATT
	 * branch only drops the reference, without the disconnect and close that release() performs.
	 */
	public void detach()
	{
		if ( legacyService != null )
		{
			legacyService.disconnect();

			LockService.setConnectionInProgress( false );

			legacyService = null;
		}

		else if ( gattClient != null )
			gattClient = null;
	}

	/**
	 * Drops the link but keeps the backend, so that release() can still close it.
	 */
	public void disconnect()
	{
		if ( legacyService != null )
			legacyService.disconnect();

		else if ( gattClient != null )
			gattClient.disconnect()
					  .enqueue();
	}

	/**
	 * Only the legacy backend can turn notifications off; returns false when the GATT client is in
	 * use or the backend has been dropped.
	 */
	public boolean disableNotify()
	{
		if ( legacyService != null )
		{
			legacyService.setNotificationEnabled( false );
			return true;
		}

		return false;
	}

	/**
	 * Disconnects and closes whichever backend exists, then nulls both references, so send(),
	 * disconnect() and reset() do nothing afterwards.
	 */
	public void release()
	{
		if ( legacyService != null )
		{
			legacyService.disconnect();

			legacyService.closeGatt();

			LockService.setConnectionInProgress( false );
		}

		else if ( gattClient != null )
		{
			gattClient.disconnect();

			gattClient.close();
		}

		legacyService = null;
		gattClient = null;
	}

	/**
	 * Keeps the backend object: legacy state is cleared (reconnect handler, write queue emptied by
	 * passing null, cleanup), while the GATT client is disconnected and closed.
	 */
	public void reset()
	{
		if ( legacyService != null )
		{
			legacyService.removeReconnectHandler();

			legacyService.writeQueue( null );

			legacyService.cleanup();
		}

		else if ( gattClient != null )
		{
			gattClient.disconnect()
					  .enqueue();

			gattClient.close();
		}
	}

	public String getLog()
	{
		return log;
	}

	/**
	 * The scanner is stopped only while a scan runs, but a leftover timeout is always cancelled,
	 * so it cannot start a connect later.
	 */
	@SuppressLint( "MissingPermission" )
	public void stopScan()
	{
		if ( scanning )
		{
			if ( App.getInstance().isGattClientEnabled() && scanResultListener != null )
				App.getInstance().getBleScanner().stopScan( scanResultListener );

			else if ( scanCallback != null )
				App.getInstance().getLeScanner().stopScan( scanCallback );
		}

		if ( timeoutHandler != null && timeoutTask != null )
		{
			timeoutHandler.removeCallbacks( timeoutTask );

			timeoutHandler = null;
			timeoutTask = null;
		}
	}

	/**
	 * The legacy service takes the whole packet list; the GATT client gets only the first element,
	 * which write() makes the full payload, and only it uses AutoClean.
	 */
	public void send( List<byte[]> list, boolean AutoClean )
	{
		if ( legacyService != null )
			legacyService.writeQueue( list );

		else if ( gattClient != null )
		{
			if ( gattClient != null )
				gattClient.sendData( list.get( 0 ), AutoClean );
		}
	}

	/**
	 * Example: 45 bytes become packets of 20, 20 and 5; exactly 20 bytes stays one packet because
	 * the loop needs more than 20; an empty array yields one empty packet.
	 */
	public void write( byte[] Data, boolean AutoClean )
	{
		int size = Data.length;
		int index = 0;

		List<byte[]> tmp = new ArrayList<>();

		// The legacy service sends the data in 20-byte packets
		if ( !App.getInstance().isGattClientEnabled() )
		{
			while ( size > 20 )
			{
				byte[] pkt = new byte[20];
				System.arraycopy( Data, index, pkt, 0, 20 );

				tmp.add( pkt );

				size -= 20;
				index += 20;
			}

			byte[] pkt = new byte[size];
			System.arraycopy( Data, index, pkt, 0, size );

			tmp.add( pkt );
		}

		else
			tmp.add( Data );

		send( tmp, AutoClean );
	}

	/**
	 * Without a scan, finished is set first so that any stray scan result is ignored, then the
	 * device is connected directly by its address.
	 */
	public void connect()
	{
		if ( !scanBeforeConnect )
		{
			finished = true;

			if ( App.getInstance().isGattClientEnabled() )
				connectGatt( App.getInstance().getBluetoothAdapter()
								.getRemoteDevice( address ) );
			else
				connectLegacy();
		}

		else
			startScan();
	}

	@SuppressLint( "MissingPermission" )
	private void startScan()
	{
		// Handler() binds to the calling thread's looper, so startScan() must run on a thread that
		// has one.
		timeoutHandler = new Handler();
		// Fallback when no result arrives in time: stops the scan and connects by the stored
		// address anyway.
		timeoutTask = new Runnable()
		{
			@SuppressLint( "MissingPermission" )
			public void run()
			{
				log += "SSH-";
				if ( !App.getInstance().isGattClientEnabled() )
					App.getInstance().getLeScanner().stopScan( scanCallback );
				else
					App.getInstance().getBleScanner().stopScan( scanResultListener );

				scanning = false;
				finished = true;

				if ( !App.getInstance().isGattClientEnabled() )
					connectLegacy();

				else
					connectGatt( App.getInstance().getBluetoothAdapter()
									.getRemoteDevice( address ) );
			}
		};

		// 10 * 1000L is 10,000 ms, the scan timeout.
		timeoutHandler.postDelayed( timeoutTask, 10 * 1000L );

		if ( App.getInstance().isGattClientEnabled() )
		{
			no.nordicsemi.android.support.v18.scanner.ScanFilter scanFilter = new no.nordicsemi.android.support.v18.scanner.ScanFilter.Builder().setDeviceAddress( address )
												   .build();

			List<no.nordicsemi.android.support.v18.scanner.ScanFilter> filterList = new ArrayList<>();

			filterList.add( scanFilter );

			App.getInstance().getBleScanner().startScan( filterList, scanResultListener );
		}

		else
		{
			ScanSettings scanSettings = new ScanSettings.Builder().setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY )
																  .build();

			List<ScanFilter> scanFilters = new ArrayList<>();

			try
			{
				// An invalid MAC makes the builder throw; the scan then runs with an empty filter
				// list, so a result from any device ends the scan, and the legacy connect still
				// uses the stored address.
				ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress( address )
																.build();

				scanFilters.add( scanFilter );
			}

			catch ( IllegalArgumentException ex )
			{
				Log.e( TAG, "Invalid Mac on 'parseLockList': " + ex.toString() );
			}

			App.getInstance().getLeScanner().startScan( scanFilters, scanSettings, scanCallback );
		}

		// Set only after the scan starts; the result callbacks connect only while it is true.
		scanning = true;
	}

	private ScanCallback scanCallback = new ScanCallback()
	{
		@SuppressLint( "MissingPermission" )
		@Override
		public void onScanResult( int callbackType, ScanResult result )
		{
			super.onScanResult( callbackType, result );

			// This callback serves only the legacy path; results that arrive once the flag selects
			// GATT are dropped.
			if ( App.getInstance().isGattClientEnabled() )
				return;

			try
			{
				if ( !finished && result != null && result.getDevice() != null )
				{
					String rssi = String.valueOf( result.getRssi() );
					// Example: RSSI -67 gives the text "-67" of length 3, logged as DSS3-67.
					log += "DSS" + rssi.length() + rssi;

					// The scan stops and the timeout is cancelled before connecting; later
					// callbacks then see finished set and do nothing.
					App.getInstance().getLeScanner().stopScan( scanCallback );

					if ( timeoutHandler != null && timeoutTask != null )
					{
						timeoutHandler.removeCallbacks( timeoutTask );

						timeoutHandler = null;
						timeoutTask = null;
					}

					if ( scanning )
					{
						finished = true;

						if ( App.getInstance().isGattClientEnabled() )
							connectGatt( result.getDevice() );
						else
							connectLegacy();
					}

					scanning = false;
				}
			}

			catch ( Exception ex )
			{}
		}
	};

	/**
	 * Counterpart of scanCallback for the GATT path's scanner; it connects to the device object
	 * from the result instead of looking it up by address.
	 */
	private CompatScanCallback scanResultListener = new CompatScanCallback()
	{
		@Override
		public void onScanFailed( int errorCode )
		{
			super.onScanFailed( errorCode );
		}

		@SuppressLint( "MissingPermission" )
		@Override
		public void onScanResult( int callbackType, no.nordicsemi.android.support.v18.scanner.ScanResult result )
		{
			super.onScanResult( callbackType, result );

			if ( !App.getInstance().isGattClientEnabled() )
				return;

			try
			{
				if ( !finished && result != null && result.getDevice() != null )
				{
					String rssi = String.valueOf( result.getRssi() );
					log += "DSS" + rssi.length() + rssi;

					App.getInstance().getBleScanner().stopScan( scanResultListener );

					if ( timeoutHandler != null && timeoutTask != null )
					{
						timeoutHandler.removeCallbacks( timeoutTask );

						timeoutHandler = null;
						timeoutTask = null;
					}

					if ( scanning )
					{
						finished = true;

						connectGatt( result.getDevice() );
					}

					scanning = false;
				}
			}

			catch ( Exception ex )
			{}
		}
	};
}
