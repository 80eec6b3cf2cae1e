/*
 * Response bean adding a base64 image and a keyID to the Status fields.
 */
package com.android.ctcf.activity.more.credit.bean;

public class VerificationCode extends Status {
	/** 返回码图片，二进制图片内容的base64编码 */
	public String imageContent;

	public String keyID;
}
