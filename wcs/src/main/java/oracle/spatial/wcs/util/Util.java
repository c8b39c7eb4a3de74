package oracle.spatial.wcs.util;

import java.util.Map;

public class Util {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * The first value of the request parameter whose name equals name ignoring case, or null.
     */
    public static String getValue(Map<String, String[]> params, String name) {
        for (Map.Entry<String, String[]> param : params.entrySet()) {
            if (param.getKey().equalsIgnoreCase(name)) return param.getValue()[0];
        }
        return null;
    }
}
