// Stand-in for the Umeng social SDK: the sign-on handler of one platform.
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {}
