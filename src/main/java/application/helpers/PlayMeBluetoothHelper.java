package application.helpers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Reaches the hidden A2DP connect call, which the public Bluetooth API does not offer.
 */
public class PlayMeBluetoothHelper {

    /**
     * Returns the hidden BluetoothA2dp.connect(BluetoothDevice) method, or null when this Android
     * version does not have it.
     */
    public static Method getConnectMethod() {
        try {
            // The call needs no visibility check because the method is public but hidden. Failures
            // other than NoSuchMethodException reach the caller.
            return BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }
}
