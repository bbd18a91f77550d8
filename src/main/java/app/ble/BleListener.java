package app.ble;

public interface BleListener
{
	public void onConnected();
	public void onDisconnected();
	public void onError();
	public void onTimeout();
	public void onReady();
	
	/**
	 * Invoked by whichever backend was built for the connection; the bytes come from the peer
	 * device.
	 */
	public void onDataReceived( byte[] Data );
}
