// Stand-in for the GDT ads SDK (com.qq.e): the error handed to onNoAD; here it always says that
// no ad is served.
package com.qq.e.comm.util;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
