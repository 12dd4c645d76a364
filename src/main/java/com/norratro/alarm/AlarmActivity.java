/*
 * Shows an alarm's dialog as a full activity, built from layout, view and string resources looked
 * up by name. The message, list type and app id come from the starting intent's extras. The open
 * button relaunches the app's launcher activity with the app id and, for list type 1, the direct
 * play flag, then closes the dialog; the close button only closes it.
 */
package com.norratro.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norratro.service.PackageResource;
import com.norratro.utils.android.LauncherResolver;
import com.norratro.utils.android.RuntimeLog;

public class AlarmActivity extends Activity {
	
	private Activity activity = null;
	private Context appContext = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RuntimeLog.d("********** AlarmActivity create");
		// The resources are found by name also when the alarm starts a new process without the SDK.
		PackageResource.getInstance().setApplicaionContext(getApplicationContext());
		setContentView(PackageResource.getInstance().getResourceId("R.layout.ggee_dialog"));
		activity = this;
		appContext = getApplicationContext();
		showDialog(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void showDialog(Intent intent) {
		RuntimeLog.d("setDialog");
		
		// Missing extras leave msg and appId null and ltype 0, so the open button then adds
		// neither extra.
		final String msg = intent.getStringExtra("msg");		
		final int ltype = intent.getIntExtra("ltype", 0);
		final String appId = intent.getStringExtra("appid");

		// Any failure while looking up views or resources is caught and ignored, leaving the bare
		// layout on screen.
		try{
			TextView dialogTitle = (TextView)findViewById(PackageResource.getInstance().getResourceId("R.id.ggee_dialog_title"));
			TextView dialogMsg = (TextView)findViewById(PackageResource.getInstance().getResourceId("R.id.ggee_dialog_message"));
			Button btnOpen = (Button)findViewById(PackageResource.getInstance().getResourceId("R.id.ggee_dialog_btn_positive"));
			Button btnClose = (Button)findViewById(PackageResource.getInstance().getResourceId("R.id.ggee_dialog_btn_negative"));
			Button btnLater = (Button)findViewById(PackageResource.getInstance().getResourceId("R.id.ggee_dialog_btn_neutral"));
			
			dialogTitle.setText(getText(PackageResource.getInstance().getResourceId("R.string.ggee_application_name")));
			dialogMsg.setText(msg);
			btnOpen.setVisibility(View.VISIBLE);
			btnOpen.setText(getString(PackageResource.getInstance().getResourceId("R.string.ggee_button_open")));
			btnOpen.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				Intent nintent = new Intent(Intent.ACTION_MAIN);
				nintent.setClassName(appContext, LauncherResolver.getLauncherClass(appContext));
				// NEW_TASK is set because the launcher activity is started outside this dialog's
				// task, and the dialog finishes right after the launch.
				nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nintent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				if(appId!=null){
					nintent.putExtra("appid", appId);
				}
				if(ltype==1){
					nintent.putExtra("playtype", "direct");
				}
				activity.startActivity(nintent);
				finish();
			}});
			btnLater.setVisibility(View.VISIBLE);
			btnClose.setText(getString(PackageResource.getInstance().getResourceId("R.string.ggee_button_close")));
			btnClose.setOnClickListener(new View.OnClickListener() {public void onClick(View v) { finish(); }});
			// The later button was made visible above and is hidden again here, so it ends up
			// hidden.
			btnLater.setVisibility(View.GONE);
		}catch (Exception e){
		};
	}
}
