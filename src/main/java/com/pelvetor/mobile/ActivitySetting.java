/*
 * Shows the settings screen, built in code as a preference hierarchy. Two checkboxes, auto-update
 * and file thumbnails, are stored in the default SharedPreferences. An account entry shows the
 * current user name, and three entries open recommended software, a store page and the feedback
 * service. onCreate sets the custom title bar, builds the hierarchy and wires the title buttons.
 * onPreferenceTreeClick acts on each click according to the clicked preference's key. The unbind
 * dialog either logs the account out and returns to the welcome screen, or restores the account
 * flag and rebuilds the screen.
 */
package com.pelvetor.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelvetor.library.DocIn;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.L;
import com.welrirel.library.SharpParam;

/**
 * 个人设置页面
 */
@SuppressWarnings("deprecation")
public class ActivitySetting extends PreferenceActivity {
	/**
	 * Dialog ids passed to showDialog and matched by the switch in onCreateDialog.
	 */
	static final int DIALOG_WAITING = 0;
	static final int DIALOG_UNBIND_ACCOUNT = 1;

	Button btnReturn, btnLogout;
	TextView tvAccount;

	CheckBoxPreference accountBoxPreference, autoupdateBoxPreference,
			filethumbBoxPreference;
	private Context mContext;
	EditTextPreference edtaccount;

	SharedPreferences sharedPreferences;

	/**
	 * Keys given to the three link entries so that onPreferenceTreeClick can tell their clicks
	 * apart.
	 */
	private static final String key_tickling = "tickling";
	private static final String key_grade = "grade";
	private static final String key_recommand = "recommand";

	/**
	 * Filled in onCreate before the hierarchy is built, because createPreferenceHierarchy reads
	 * the width.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	private PreferenceScreen gradeIntent = null;
	private PreferenceScreen recommandIntent = null;
	private PreferenceScreen ticklingIntent = null;

	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 这是关键的一句代码，否则setFeatureInt
																// 根本不能设置titlebar
		setContentView(R.layout.activitysetting);
		mContext = this;
		// Puts the title layout in place, and that layout holds btnReturn and titlebtnLogout; the
		// findViewById calls below depend on this having run first.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_setting);
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		super.onCreate(savedInstanceState);
		// Must be assigned before createPreferenceHierarchy, which reads stored values from it.
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		this.setPreferenceScreen(this.createPreferenceHierarchy());

		btnReturn = (Button) this.findViewById(R.id.btnReturn);
		btnLogout = (Button) this.findViewById(R.id.titlebtnLogout);

		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitySetting.this.finish();
			}
		});

		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity keeps each dialog by id, so onCreateDialog builds it only on first use.
				showDialog(DIALOG_UNBIND_ACCOUNT);
			}
		});
	}

	public void onResume() {
		// Reports the resume to the analytics agent before the framework resume runs.
		MobclickAgent.onResume(this);
		SharpParam.InitParam(this, this.getWindow());
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Reports the pause to the analytics agent after the framework pause has run.
		MobclickAgent.onPause(this);
	}

	/**
	 * Builds a new tree on each call and is used both by onCreate and by the dialog's cancel
	 * button. The checkbox keys match the stored keys, so the framework saves each toggle, and
	 * setChecked only shows the saved value: true by default for auto-update and false for
	 * thumbnails.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		// Root
		PreferenceScreen root = this.getPreferenceManager()
				.createPreferenceScreen(this);

		// 自动更新集合
		PreferenceCategory autoupdatePrefCat = new PreferenceCategory(this);
		autoupdatePrefCat.setTitle(R.string.preferences_update_title);
		root.addPreference(autoupdatePrefCat);

		autoupdateBoxPreference = new CheckBoxPreference(this);
		autoupdateBoxPreference.setKey("autoupdate");
		autoupdateBoxPreference.setTitle(R.string.preferences_update_toggle);
		autoupdateBoxPreference.setSummaryOff(R.string.preferences_auto_update_off);
		autoupdateBoxPreference.setSummaryOn(R.string.preferences_auto_update_on);
		autoupdateBoxPreference.setChecked(sharedPreferences.getBoolean(
				"autoupdate", true));
		autoupdatePrefCat.addPreference(autoupdateBoxPreference);

		// 缩略图集合
		PreferenceCategory filethumbPrefCat = new PreferenceCategory(this);
		filethumbPrefCat.setTitle(R.string.preferences_file_thumb_title);
		root.addPreference(filethumbPrefCat);

		filethumbBoxPreference = new CheckBoxPreference(this);
		filethumbBoxPreference.setKey("fileshowthumb");
		filethumbBoxPreference.setTitle(R.string.preferences_file_thumb_toggle);
		filethumbBoxPreference.setSummaryOff(R.string.preferences_file_thumb_off);
		filethumbBoxPreference.setSummaryOn(R.string.preferences_file_thumb_on);
		filethumbBoxPreference.setChecked(sharedPreferences.getBoolean(
				"fileshowthumb", false));
		filethumbPrefCat.addPreference(filethumbBoxPreference);

		// Sets the account flag to true on every build, so the false check in
		// onPreferenceTreeClick holds only if something else has written false after the last
		// build.
		SharedPreferences.Editor spe = sharedPreferences.edit();
		spe.putBoolean("account", true);
		spe.commit();

		// 帐号设置集合
		PreferenceCategory accountPrefCat = new PreferenceCategory(this);
		accountPrefCat.setTitle(R.string.preferences_account_title);
		root.addPreference(accountPrefCat);
		PreferenceScreen accountPref = getPreferenceManager()
				.createPreferenceScreen(this);
		accountPref.setTitle(R.string.preferences_account);
		// The summary is read once, when the tree is built, from the static current account.
		accountPref.setSummary(DocIn.CurAccount.getChannelUserName());
		// This screen has no key, so a click on it matches none of the branches in
		// onPreferenceTreeClick.
		root.addPreference(accountPref);

		// 关于：推荐软件、官方网站、意见反馈
		PreferenceCategory aboutPrefCat = new PreferenceCategory(this);
		aboutPrefCat.setTitle("\u5173\u4e8e");
		root.addPreference(aboutPrefCat);
		
		recommandIntent = this.getPreferenceManager()
				.createPreferenceScreen(this);
		recommandIntent.setKey(key_recommand);
		recommandIntent.setTitle("推荐软件");
		root.addPreference(recommandIntent);
		
		gradeIntent = this.getPreferenceManager()
				.createPreferenceScreen(this);
		gradeIntent.setKey(key_grade);
		// An exact width of 240 pixels gets the short title with the address as a separate
		// summary; any other width, such as 480, gets one combined title.
		if (screenWidth==240) {
			gradeIntent.setTitle("\u5b98\u65b9\u7f51\u7ad9 ");
			gradeIntent.setSummary("http://www.pelvetor.com");
		}else{
			gradeIntent.setTitle("\u5b98\u65b9\u7f51\u7ad9       http://www.pelvetor.com");
		}
		root.addPreference(gradeIntent);		
		ticklingIntent = this.getPreferenceManager().createPreferenceScreen(
				this);
		ticklingIntent.setKey(key_tickling);
		ticklingIntent.setTitle("\u610f\u89c1\u53cd\u9988");
		root.addPreference(ticklingIntent);

		return root;
	}

	/**
	 * Returns null for any id other than the two declared.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;

		switch (id) {
		case DIALOG_WAITING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			// ProgressDialog is a subclass of AlertDialog, so it fits the shared return variable.
			alert = progressDialog;
			progressDialog.setTitle(R.string.app_name);
			progressDialog.setIcon(R.drawable.icon);
			progressDialog.setMessage(getText(R.string.msg_sync_waiting));
			break;

		case DIALOG_UNBIND_ACCOUNT:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Without a cancel option, the user has to pick one of the two buttons.
			builder.setMessage(getText(R.string.msg_unbind_account_info))
					.setCancelable(false)
					.setPositiveButton("注销",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// After unbinding, closes the tags activity if its static
									// reference is set, then closes this screen and opens the
									// welcome screen.
									DocIn.UnBindAccount();
									if (ActivityTags.activityTags != null)
										ActivityTags.activityTags.finish();
									ActivitySetting.this.finish();
									Intent welIntent = new Intent(
											ActivitySetting.this,
											ActivityWelcome.class);
									startActivity(welIntent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Writes the account flag back to true and rebuilds the tree,
									// so the screen shows the default account state again.
									SharedPreferences.Editor spe = sharedPreferences
											.edit();
									spe.putBoolean("account", true);
									spe.commit();
									// 恢复帐号设置成默认
									ActivitySetting.this
											.setPreferenceScreen(ActivitySetting.this
													.createPreferenceHierarchy());

									dialog.cancel();
								}
							});
			alert = builder.create();
			break;
		}

		return alert;
	}

	/**
	 * The key checks are separate ifs, not else-ifs, and the method returns false in every case.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		L.l("preference.getKey() " + preference.getKey());
		if (preference != null && preference.getKey() != null) {

			// The unbind prompt opens only when the stored account flag is false.
			if (preference.getKey().equals("account")
					&& sharedPreferences.getBoolean("account", true) == false) {
				// 选择退出帐号绑定时提示用户反悔
				showDialog(DIALOG_UNBIND_ACCOUNT);
			}
			if (preference.getKey().equals("autoupdate")) {
				L.l("sp.autoupdate:"
						+ sharedPreferences.getBoolean("autoupdate", true));
			}
			// 是否显示缩略图
			if (preference.getKey().equals("fileshowthumb")) {

				// By the time this runs the checkbox has already saved its new value, so this read
				// sees the choice just made.
				// The choice is copied into a static field of DocIn.
				DocIn.FILE_SHOW_THUMB = sharedPreferences.getBoolean("fileshowthumb",
						false);
				L.l("DocIn.FILE_SHOW_THUMB:----" + DocIn.FILE_SHOW_THUMB);
			}
			// Tries the store page first; if starting it throws, for example because no app
			// handles the market URI, the built-in grade activity opens instead.
			if (preference.getKey().equals(key_grade)) {
				try {
					Intent grade = new Intent(Intent.ACTION_VIEW);
					grade.setData(Uri
							.parse("market://details?id=com.pelvetor.mobile"));
					startActivity(grade);

				} catch (Exception e) {
					Intent grade = new Intent(mContext,
							DocinGradeActivity.class);
					startActivity(grade);
				}
			}
			if (preference.getKey().equals(key_recommand)) {
				Intent intent = new Intent();
				intent.setClass(mContext, RecommandSoftwaresActivity.class);
				startActivity(intent);
			}

			if (preference.getKey().equals(key_tickling)) {
				// Opens the feedback screen of the feedback SDK.
				UMFeedbackService.openUmengFeedbackSDK(mContext);
			}

		}

		return false;
	}
}
