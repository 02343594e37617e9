// Stand-in for the Umeng social SDK: share content for one platform.
package com.umeng.socialize.media;

public class TencentWbShareContent extends BaseShareContent {
}
