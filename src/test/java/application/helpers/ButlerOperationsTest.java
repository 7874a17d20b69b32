package application.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import application.classlib.DatabaseHandler;
import application.classlib.PmButlerOperation;
import application.controllers.LockDeviceController;
import application.productmedev.MyApplication;
import application.services.ProductMeService;

@RunWith(RobolectricTestRunner.class)
public class ButlerOperationsTest {
    private Context context;
    private DatabaseHandler db;

    @Before
    public void seedOperations() {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHandler.getInstance(context);
        // as ProductMeService.initOperations seeds them at start
        db.addButlerOperation(new PmButlerOperation(HandleMessages.TAG_ENABLE_SECURITY, "0"));
        db.addButlerOperation(new PmButlerOperation(HandleMessages.TAG_EDIT_PREFERENCE, "0"));
        ProductMeService.lockDeviceController = new LockDeviceController();
    }

    /** As IntervalStatusAsync and UdpDiscovery hand the butler's operations over. */
    private void receive(String operation, String timestamp) {
        ArrayList<PmButlerOperation> ops = new ArrayList<>();
        ops.add(new PmButlerOperation(operation, timestamp));
        Collections.sort(ops, new OperationsComparator());
        PmHelper.ExecuteOps(ops, db, MyApplication.getPmUser(), MyApplication.getDevice(), ProductMeService.pmservice, context);
    }

    @Test
    public void anOperationRunsOncePerNewTimestamp() {
        receive(HandleMessages.TAG_ENABLE_SECURITY, "100");
        assertTrue(Prefs.getBoolean("LockChargerPref", false));

        Prefs.setPref("LockChargerPref", false);
        receive(HandleMessages.TAG_ENABLE_SECURITY, "100"); // the same operation in the next status
        assertFalse(Prefs.getBoolean("LockChargerPref", false));

        receive(HandleMessages.TAG_ENABLE_SECURITY, "200");
        assertTrue(Prefs.getBoolean("LockChargerPref", false));
        assertEquals("200", db.getButlerOperation(HandleMessages.TAG_ENABLE_SECURITY)._Timestamp);
    }

    @Test
    public void anEditPreferenceCarriesItsJsonAndIsTimedUnderItsName() {
        receive(HandleMessages.TAG_EDIT_PREFERENCE + "@{\"_BlockCamera\":true}", "100");
        assertTrue(Prefs.getBoolean(PDec.BLOCK_CAMERA, false));
        assertEquals("100", db.getButlerOperation(HandleMessages.TAG_EDIT_PREFERENCE)._Timestamp);
    }
}
