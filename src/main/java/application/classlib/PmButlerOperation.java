/*
 * Records a named operation together with its timestamp, both kept as strings.
 */
package application.classlib;

public class PmButlerOperation {

    public PmButlerOperation(String operation, String timestamp) {
        _Operation = operation;
        _Timestamp = timestamp;
    }

    public PmButlerOperation() {
    }

    public String _Operation;
    public String _Timestamp;
}
