/*
 * Holds a list of butler operations with the device, branch and butler IDs. The full constructor
 * stores the given list reference itself, without copying it.
 */
package application.classlib;

import java.util.ArrayList;

public class AllPmBos {
    public ArrayList<PmButlerOperation> _MyOperations;
    public String _deviceID;
    public String _branchID;
    public String _butlerID;
    public AllPmBos(){

    }

    public AllPmBos(ArrayList<PmButlerOperation> myOperations, String deviceID, String branchID, String butlerID){
        this._MyOperations = myOperations;
        this._deviceID = deviceID;
        this._branchID = branchID;
        this._butlerID = butlerID;
    }
}
