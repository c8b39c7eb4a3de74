package oracle.spatial.wcs.util;

import java.util.Map;

public class Util {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The first value of the request parameter whose name equals name ignoring case, or null.
     */
    public static String getValue(Map<String, String[]> params, String name) {
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue()[0];
        }
        return null;
    }
}
