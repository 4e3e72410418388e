package pass;

import java.util.ArrayList;

/**
 * A named bundle of pass ids
 */
public class PassBundle {
    public String name;
    public String url;
    /**
     * May be null when no ids were set.
     */
    public ArrayList<String> passIds;
}
