// Stand-in for the QQ SDK's token: nothing is granted here, so it holds no open id.
package com.tencent.connect.auth;

public class QQToken {
	public String getOpenId() { return null; }
}
