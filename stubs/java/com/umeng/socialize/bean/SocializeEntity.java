// Stand-in for the Umeng social SDK: the service entry a share result belongs to.
package com.umeng.socialize.bean;

public class SocializeEntity {
    public final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
