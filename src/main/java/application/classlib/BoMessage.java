/*
 * Carries a message text and timestamp for a list of selected device IDs, together with branch and
 * butler IDs.
 */
package application.classlib;

import java.util.ArrayList;

public class BoMessage {
    public ArrayList<String> _SelectedDevices;
    public String _Message;
    public String _Timestamp;
    public String _branchID;
    public String _butlerID;
    public BoMessage(ArrayList<String> selectedDevices, String message, String timestamp, String branchID, String butlerID){
        this._SelectedDevices = selectedDevices;
        this._Message = message;
        this._Timestamp = timestamp;
        this._branchID = branchID;
        this._butlerID = butlerID;
    }

    /**
     * Leaves every field null, including the device list.
     */
    public BoMessage(){

    }
}
