/*
 * Builds pick-up messages and reads the pick-up configuration out of content. The three action
 * builders differ only in the window function name they set; each returns
 * AppMessages.PICK_UP_MESSAGE directly followed by the JSON of a PickUpMessage. getActivePickUp
 * parses the raw JSON of the first pick-up app into a PickUp, and the two mode checks look at that
 * object's device button codes.
 */
package application.classlib.Apps.PickUp;

import application.classlib.Apps.General.AppMessages;
import application.classlib.Apps.General.PickUpMessage;
import application.classlib.Apps.PmApp;
import application.classlib.Content;

import com.google.gson.Gson;

public class PickUpHelper {
    public static String pickUpActionMessage(String id) {
        PickUpMessage pickUpMessage = new PickUpMessage();
        pickUpMessage.id = id;
        pickUpMessage.jsFunc = "window._pushItem";
        return AppMessages.PICK_UP_MESSAGE + new Gson().toJson(pickUpMessage);
    }

    public static String isUpActionMessage(String id) {
        PickUpMessage pickUpMessage = new PickUpMessage();
        pickUpMessage.id = id;
        pickUpMessage.jsFunc = "window._refreshItem";
        return AppMessages.PICK_UP_MESSAGE + new Gson().toJson(pickUpMessage);
    }

    public static String letDownActionMessage(String id) {
        PickUpMessage pickUpMessage = new PickUpMessage();
        pickUpMessage.id = id;
        pickUpMessage.jsFunc = "window._popItem";
        return AppMessages.PICK_UP_MESSAGE + new Gson().toJson(pickUpMessage);
    }

    /**
     * Returns null when content has no apps or none is a pick-up app; the mode checks read
     * pickUp.Devices at once, so they need a non-null result.
     */
    public static PickUp getActivePickUp(Content content) {
        if (content.hasApps) {
            for (PmApp app : content._Apps) {
                if (app.isPickUp()) {
                    return new Gson().fromJson(app.getRawJson(), PickUp.class);
                }
            }
        }
        return null;
    }

    public static boolean hasButtonMode(PickUp pickUp) {
        if (pickUp.Devices != null && pickUp.Devices.size() > 0) {

            for (PickUpDevice device : pickUp.Devices) {
                if (device.BtnCode != null && !device.BtnCode.equals("")) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Only a null BtnCode counts here, so a device with an empty code is in neither mode, and a
     * list can be in both modes at once.
     */
    public static boolean hasPickUpMode(PickUp pickUp) {
        if (pickUp.Devices != null && pickUp.Devices.size() > 0) {

            for (PickUpDevice device : pickUp.Devices) {
                if (device.BtnCode == null) {
                    return true;
                }
            }
        }
        return false;
    }
}
