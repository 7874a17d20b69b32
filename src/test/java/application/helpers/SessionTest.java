package application.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.PmUser;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void userAndDeviceComeBackFromTheDatabaseAfterPrefsAreCleared() {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device._ID = "D1";
        device._Name = "Tablet 1";
        Session.setDevice(context, device);
        PmUser user = new PmUser();
        user._BranchID = "B1";
        user._CompanyID = "C1";
        // as IntervalStatusAsync keeps the user: Prefs through Session, then the database row
        Session.setPmuser(context, user);
        DatabaseHandler.getInstance(context).updatePref("_Pmuser", new Gson().toJson(user));

        Session.clearSession(context);

        assertEquals("D1", Session.getDevice(context)._ID);
        assertEquals("Tablet 1", Session.getDevice(context)._Name);
        assertEquals("B1", Session.getPmuser(context)._BranchID);
        assertEquals("C1", Session.getPmuser(context)._CompanyID);
    }
}
