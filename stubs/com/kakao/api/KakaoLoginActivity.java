// Stand-in for the Kakao sign-in screen of a Kakao build (declared with the meta-data
// kakao_login_activity=true). It signs in the account named by the extras "user_id" and "nickname"
// (a new account when "user_id" is absent), hands the new token pair to the app's Kakao client,
// then starts the app's launcher activity again and closes.
package com.kakao.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KakaoLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String userId = getIntent().getStringExtra("user_id");
		if (userId == null) {
			userId = Kakao.newUserId();
		}
		if (Kakao.signIn(userId, getIntent().getStringExtra("nickname"))) {
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launch != null) {
				startActivity(launch);
			}
		}
		finish();
	}
}
