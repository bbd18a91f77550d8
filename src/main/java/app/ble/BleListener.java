/*
 * Callbacks a backend uses to report connection state, notification state and received data.
 */
package app.ble;

public interface BleListener
{
	public void onNotificationDisabled();
	public void onConnectionLost();
	public void onConnected();
	public void onConnecting();
	public void onNotificationEnabled();
	
	public void onDataReceived( byte[] Data );
}
