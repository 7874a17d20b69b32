/*
 * Pairs a name with a count and a timestamp kept as a string.
 */
package application.classlib;

public class ProofOfPlay {

    public ProofOfPlay(String time, String name, int count) {
        _Timestamp = time;
        _Name = name;
        _Count = count;
    }

    public ProofOfPlay() {
    }

    public String _Timestamp;
    public String _Name;
    public int _Count;
}
