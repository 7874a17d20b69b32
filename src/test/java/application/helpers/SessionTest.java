/*
 * Checks that Session keeps the chosen device beyond the prefs: after setDevice and then
 * clearSession, getDevice still returns the device's id and name.
 */
package application.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import application.classlib.Device;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void theDeviceComesBackFromTheDatabaseAfterPrefsAreCleared() {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device._ID = "D1";
        device._Name = "Tablet 1";
        Session.setDevice(context, device);

        Session.clearSession(context);

        assertEquals("D1", Session.getDevice(context)._ID);
        assertEquals("Tablet 1", Session.getDevice(context)._Name);
    }
}
