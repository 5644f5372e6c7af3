/*
 * Shows a registration form for email, user name, password and confirmation, checks the entries
 * locally and submits them through DocInSync.Register in a background task. Enter on each field
 * moves focus from email to user name, password and confirmation, and Enter on the last field
 * submits. A valid form is copied into a new DocIn.CurAccount before the task runs, and the
 * integer result picks the bookshelf screen or an error toast. Back and the return button both go
 * to the welcome screen.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInSync;
import com.mobclick.android.MobclickAgent;
import com.welrirel.library.SharpParam;

public class ActivityRegister extends Activity {
	Button btnReturn, btnRegister;
	EditText edtUserName, edtPassword, edtPasswordConfirm, edtEmail;

	LinearLayout mimageLayout;
	LinearLayout mtxtLayout;

	/**
	 * Dialog ids that onCreateDialog switches on; WAITING is the spinner shown while registration
	 * runs.
	 */
	static final int NEED_NETWORK = 2;
	static final int WAITING = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView and setFeatureInt after it for the
		// custom title to apply.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activityregister);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_register);

		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtPasswordConfirm = (EditText) findViewById(R.id.edtPasswordConfirm);

		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnReturn = (Button) findViewById(R.id.btnReturn);

		mtxtLayout=(LinearLayout)findViewById(R.id.linearLayout8);
		mimageLayout=(LinearLayout)findViewById(R.id.linearLayout2);

		btnReturn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Close();
			}
		});

		btnRegister.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				RegisterNow();
			}
		});

		// Enter on key-down moves on only when the trimmed email is non-empty; key-up Enter is
		// consumed as well, so the field never receives the key.
		edtEmail.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (edtEmail.getText().toString().trim().length() > 0 )
					{
						edtUserName.requestFocus();
					}
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_ENTER)
					return true;
				else
					return false;
			}
		});

		edtUserName.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (edtUserName.getText().toString().length() > 0)
						edtPassword.requestFocus();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_ENTER)
					return true;
				else
					return false;
			}
		});

		edtPassword.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (edtPassword.getText().toString().length() > 0)
						edtPasswordConfirm.requestFocus();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_ENTER)
					return true;
				else
					return false;
			}
		});

		// Enter on the confirmation field submits when it is non-empty; RegisterNow still runs
		// every check.
		edtPasswordConfirm.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (edtPasswordConfirm.getText().toString().length() > 0)
						RegisterNow();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_ENTER)
					return true;
				else
					return false;
			}
		});
		edtEmail.clearFocus();
	}// onCreate

	@Override
	public void onResume() {
		  MobclickAgent.onResume(this);
		  SharpParam.InitParam(this, getWindow());
		  super.onResume();    
	}

	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
	}

	public void Close() {
		Intent intent = new Intent();
		intent.setClass(SharpParam.mContext, ActivityWelcome.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Back is routed to Close, so it always opens the welcome screen, and the event is reported as
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Close();
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which shows its toast and focuses
	 * that field. Only the user name is trimmed; the password and email are used as typed, so
	 * spaces in the password reach the later blank check.
	 */
	public void RegisterNow() {
		String szUserName = edtUserName.getText().toString().trim();
		String szPassword = edtPassword.getText().toString();
		String szPasswordConfirm = edtPasswordConfirm.getText().toString();
		String szEmail = edtEmail.getText().toString();

		if (!SharpParam.isEmail(szEmail)) {
			Toast.makeText(SharpParam.mContext,
					R.string.err_msg_reg_check_email, Toast.LENGTH_LONG).show();
			edtEmail.requestFocus();
		} else if (szUserName.contains(" ")) {
			Toast.makeText(SharpParam.mContext,
					R.string.err_msg_reg_check_username_blank,
					Toast.LENGTH_LONG).show();
			edtUserName.requestFocus();
		} else if (szUserName.length() > 20) {
			Toast.makeText(SharpParam.mContext,
					R.string.err_msg_reg_check_username_short,
					Toast.LENGTH_LONG).show();
			edtUserName.requestFocus();
		} else if (!SharpParam.isUsername(szUserName)) {
			Toast.makeText(SharpParam.mContext,
					R.string.err_msg_reg_check_username, Toast.LENGTH_LONG)
					.show();
			edtUserName.requestFocus();
		} else if (!szPassword.equals(szPasswordConfirm)) {
			Toast.makeText(SharpParam.mContext,
					R.string.err_msg_reg_check_password, Toast.LENGTH_LONG)
					.show();
			edtPassword.requestFocus();
		} else if (!SharpParam.isPassword(szPassword)) {
			Toast.makeText(SharpParam.mContext,
					R.string.err_msg_reg_check_password_invalid,
					Toast.LENGTH_LONG).show();
			edtPassword.requestFocus();
		} else if (szPassword.contains(" ")) {
			Toast.makeText(SharpParam.mContext,
					R.string.err_msg_reg_check_password_blank,
					Toast.LENGTH_LONG).show();
			edtPassword.requestFocus();
		} else if (szPassword.length() < 6 || szPassword.length() > 16) {
			Toast.makeText(SharpParam.mContext,
					R.string.err_msg_reg_check_password_short,
					Toast.LENGTH_LONG).show();
			edtPassword.requestFocus();
		} else {
			if (!SharpParam.RequestNetworkInfo()) {
				showDialog(NEED_NETWORK);
			} else {
				// A fresh DocIn.CurAccount receives user name, password and email before the task
				// starts; Register itself is called with no arguments.
				DocIn.CurAccount = new DocIn.Account();
				DocIn.CurAccount.UserName = szUserName;
				DocIn.CurAccount.Password = szPassword;
				DocIn.CurAccount.Email = szEmail;

    			DocInAsyncTask task = new DocInAsyncTask();
    			// task 0: register
    			task.execute(0);
			}
		}
	}
	
	/**
	 * Runs DocInSync.Register off the UI thread for task code 0, the only code handled; for any
	 * other code ret stays 0.
	 */
	class DocInAsyncTask extends AsyncTask<Integer, Integer, Integer> { 

   	 @Override
		 protected Integer doInBackground(Integer... params) {
   		Integer ret = 0;
   		switch (params[0]) {
   		case 0:
   			 ret = DocInSync.Register();
   			 break;
   		}
   		
			return ret;
		 }
   	 
   	protected void onPreExecute() {    		
   		showDialog(ActivityRegister.WAITING);
   		super.onPreExecute(); 
   	}
   	 
   	 @Override
		 protected void onProgressUpdate(Integer... values) {
				// publishProgress 中的参数会被传入到这里
   		 super.onProgressUpdate(values);
   	 }

		 @Override
		 protected void onPostExecute(Integer result) {
				// doInBackground 返回的结果会被传入到这里
		    try {
				   // dismissDialog throws when the WAITING dialog was never shown, and the
				   // exception is swallowed so the result is still handled; the dialog is kept and
				   // reused on the next submit.
				   dismissDialog(ActivityRegister.WAITING);
			   }
		   catch(Exception e)
		   {
			   
		   }
			   // Result 0 opens the bookshelf and finishes; 1 reports the user name problem and
			   // focuses that field; 2, 3, 10 and 11 each show their own toast; any other value
			   // leaves the form as it is.
			   switch(result)
			   {
				   case 0:
					    Intent intent = new Intent();
					    intent.setClass(SharpParam.mContext, ActivityBookshelf.class); 	
					    startActivity(intent);					    
		    			finish();
		    			break;							   
				   case 1:
					    Toast.makeText(SharpParam.mContext,R.string.err_msg_reg_fail_username,Toast.LENGTH_SHORT).show();	
					    edtUserName.requestFocus();
					   break;
				   case 2:
					   Toast.makeText(SharpParam.mContext,R.string.err_msg_reg_fail_email,Toast.LENGTH_SHORT).show();	
					   break;
				   case 3:
					   Toast.makeText(SharpParam.mContext,
								R.string.err_msg_fail_server_error_forreg,
								Toast.LENGTH_SHORT).show();
					   break;
				   case 10:
					   Toast.makeText(SharpParam.mContext,
								R.string.err_msg_fail_server_offline_forreg,
								Toast.LENGTH_SHORT).show();
					   break;
				   case 11:
					   Toast.makeText(SharpParam.mContext,R.string.err_msg_fail_network_forreg,
								Toast.LENGTH_SHORT).show();
					   break;
			   }			   
			    super.onPostExecute(result);
		}
	 }	

	/**
	 * Builds each dialog the first time its id is shown; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		AlertDialog.Builder builder;

		switch (id) {
		// The network prompt cannot be closed with Back; "Yes" opens the network settings through
		// SharpParam and "No" cancels it.
		case NEED_NETWORK:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.err_msg_no_network))
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									SharpParam.ShowNetWorkSetting();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			ret = builder.create();
			break;
		case WAITING:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.app_name);
			dialog.setIcon(R.drawable.icon);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(getText(R.string.msg_reg_waiting));
			dialog.setIndeterminate(true);
			ret = dialog;
			break;
		}
		return ret;
	}
}
