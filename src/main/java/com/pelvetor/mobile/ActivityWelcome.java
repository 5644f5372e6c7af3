/*
 * A welcome screen that offers two choices, login or register, with a custom title bar. It
 * registers itself with the shared ScreenManager on creation. Each resume rebinds the two buttons,
 * and each button starts its activity and finishes this one. Back pops every activity held by the
 * ScreenManager and ends the process.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.L;
import com.welrirel.library.ScreenManager;
import com.welrirel.library.SharpParam;

/**
 * @description 欢迎页面
 */
public class ActivityWelcome extends Activity {
	/**
	 * The same ScreenManager instance is shared across the app. onCreate pushes this activity onto
	 * it, and Back pops everything it holds.
	 */
	public ScreenManager smManager = ScreenManager.getScreenManager();
	Button btnLogin;
	Button btnRegister;
	/**
	 * This is reassigned to the current instance on every onResume. Nothing shown ever clears it,
	 * so it keeps referring to this instance after finish().
	 */
	public static ActivityWelcome activityWelcome;
	private TextView mCompanyInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		smManager.pushActivity(this);
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView. setFeatureInt below
		// can only attach the title layout after the content is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activitywelcome);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_welcome);
		
		L.l("加密 11111111：" + DocIn.DES.encrypt("11111111"));
		L.l("加密 1BBD886460827015E5D605ED44252251：" + DocIn.DES.encrypt("1BBD886460827015E5D605ED44252251"));
		L.l("解密 ：" + DocIn.DES.decrypt(DocIn.DES.encrypt("11111111")));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(this);
		SharpParam.InitParam(this, getWindow());

		activityWelcome = this;
		// Views are looked up and listeners rebound on every resume. Repeating this only replaces
		// the same listeners on the same views.
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		mCompanyInfo = (TextView) findViewById(R.id.CompanyInfo);
		mCompanyInfo.setText(R.string.msg_company_info);
		
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent Login = new Intent(ActivityWelcome.this,
						ActivityLogin.class);
				ActivityWelcome.this.startActivity(Login);
				// Finishing here removes the welcome screen from the back stack, so Back from
				// login does not return to it.
				ActivityWelcome.this.finish();
			}
		});
		btnRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent Register = new Intent(ActivityWelcome.this,
						ActivityRegister.class);
				ActivityWelcome.this.startActivity(Register);
				ActivityWelcome.this.finish();
			}
		});
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The ScreenManager stack is emptied before System.exit. Returning true consumes the
			// key so the default finish never runs.
			smManager.popAllActivity();
			System.exit(0);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
