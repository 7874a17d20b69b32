/*
 * Gets the A2DP profile proxy from a Bluetooth adapter asynchronously. request registers this
 * object as the service listener. When the system connects, onServiceConnected casts the proxy,
 * passes it to the callback and keeps it in the static a2dp field for other code to read.
 */
package application.listeners;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import application.helpers.PlayMeBluetoothHelper;

public class BluetoothA2DPRequester implements BluetoothProfile.ServiceListener {

    /**
     * Null until the first connection that has a callback; each later connection overwrites it.
     */
    public static BluetoothA2dp a2dp;
    private Callback mCallback;

    public BluetoothA2DPRequester(Callback callback) {
        mCallback = callback;
    }

    public void request(Context context, BluetoothAdapter bluetoothAdapter) {
        bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Without a callback the proxy is neither delivered nor stored.
        if (mCallback != null) {
            BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
            mCallback.onA2DPProxyReceived(a2dp);
            BluetoothA2DPRequester.a2dp = a2dp;
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {

    }

    public interface Callback {
        void onA2DPProxyReceived(BluetoothA2dp a2dp);
    }

    public void connectToDevice(BluetoothDevice device) {

        if (PlayMeBluetoothHelper.getConnectMethod() != null) {
            if (device == null) {

            }
        }
    }
}
