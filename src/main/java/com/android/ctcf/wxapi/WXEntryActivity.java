package com.android.ctcf.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.android.ctcf.activity.login.LoginActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back with the answer to a sign-in request. An authorisation without an
 * error is handed on as the in-app "com.android.ctcf.thirdlogin" broadcast with its code, which the
 * login and personal data screens exchange for a token.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The answer arrives in the launching intent. The screen finishes at once and shows
		// nothing.
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Cancelled or refused authorisations and other response types send nothing, so listeners
		// hear only of success.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Intent intent = new Intent(LoginActivity.ThirdLoginBroadCastReceiver.THIRD_LOGIN_ACTION);
			intent.putExtra("opertion", "weixin_login");
			intent.putExtra("code", ((SendAuth.Resp) resp).code);
			// A local broadcast, delivered only within the app's own process.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
}
