package pass;

/**
 * A pair of string values
 */
public class StringPair {
    public String first;
    public String second;

    /**
     * The no-argument form leaves both values null.
     */
    public StringPair() { }
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
