// Stand-in for the Hiido statistics SDK (names as the app references them): event parameters,
// kept in insertion order so the log shows them as given.
package com.yy.hiidostatis.defs.e;

import java.util.LinkedHashMap;
import java.util.Map;

public class l {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void a(String key, String value) {
        params.put(key, value);
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
