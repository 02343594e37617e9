// Stand-in for the Hiido statistics SDK (names as the app references them): supplies the user
// id for the reports.
package com.yy.hiidostatis.a;

public interface d {
    long a();
}
