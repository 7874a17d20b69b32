/*
 * Wraps a list of proof-of-play records, initialised to an empty list.
 */
package application.classlib;

import java.util.ArrayList;

public class DbProofOfPlayJson {
    public ArrayList<ProofOfPlay> _ProofOfPlays = new ArrayList<ProofOfPlay>();
}
