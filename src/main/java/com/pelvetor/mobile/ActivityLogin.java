/*
 * Shows a login screen that signs the user in either with a typed user name and password or
 * through one of three channels listed in a ListView. Password login checks the fields, fills
 * DocIn.CurAccount and runs DocInAsyncTask; the result code from DocInSync.Login picks the
 * bookshelf screen or an error toast. The third list row instead registers an AuthReceiver and
 * opens TAuthView. The broadcast that comes back carries an access token, which is exchanged for
 * an open id and passed to DocInSync before moving on. Dialogs are built on demand by
 * onCreateDialog from the integer ids given to showDialog.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pelvetor.library.DocIn;
import com.pelvetor.library.DocInSync;
import com.mobclick.android.MobclickAgent;
import com.oauth.library.OAuthService;
import com.welrirel.library.L;
import com.welrirel.library.SharpParam;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityLogin extends Activity {

	Button btnReturn,btnLogin;
	EditText edtUserName,edtPassword;
	/**
	 * Set to true only after the token channel's account request returns "success".
	 */
	private Boolean successFlag=false;
	
	/**
	 * Dialog ids that onCreateDialog switches on.
	 */
	static final int NEED_NETWORK = 1;
	static final int WAITING = 0;
	public static final int PROGRESS = 0;
	
	/**
	 * Backing rows for listItemAdapter: each map holds an image resource id under "image" and a
	 * title under "title", which the adapter binds to channel_logo and channel_txt.
	 */
	ArrayList<HashMap<String, Object>> listItem;
    SimpleAdapter  listItemAdapter;
    ListView mListView;
    
    /**
     * Appends one row and notifies the adapter, so it may only be called once listItemAdapter
     * exists; the keys must match the from-array given to the SimpleAdapter in onCreate.
     */
    private void addItem(int imageid,String title)
    {
    	final String key_image="image";
    	final String key_title="title";
    	HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(key_image, imageid);
		map.put(key_title,title);
		listItem.add(map);
    	listItemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
      }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title layout to take effect.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activitylogin);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_login);

        edtUserName = (EditText)findViewById(R.id.edtUserName);
        edtPassword = (EditText)findViewById(R.id.edtPassword);
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnReturn = (Button)findViewById(R.id.btnReturn);
		
		mListView=(ListView)findViewById(R.id.channellist);

		//生成动态数组，加入数据  
		{
			final String key_image="image";
			final String key_title="title";
			// SimpleAdapter类 需要的HasMap
	        listItem = new ArrayList<HashMap<String, Object>>();
	        // 新建一个Adapter
	        listItemAdapter = new SimpleAdapter(this,
	        		listItem, 
	        		R.layout.channel_item,
	        		new String[] {key_image, key_title}, 
	        		new int[] {R.id.channel_logo, R.id.channel_txt}
	        		);
	        
	        mListView.setAdapter(listItemAdapter);
	        
	        // The order of these three calls fixes the positions the click listener tests: rows 0
	        // and 1 go through OAuthService, row 2 through the token broadcast flow.
	        addItem(R.drawable.channel_renren,getString(R.string.OtherAccountRenRen));
	        addItem(R.drawable.channel_sinaweibo,getString(R.string.OtherAccountWeibo));
	        addItem(R.drawable.channel_qqzone,getString(R.string.OtherAccountQQ));
        }

        mListView.setItemsCanFocus(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
            	// Positions 0 and 1 become OAuthService channel numbers 1 and 2 (position+1), and
            	// the activity then finishes without waiting for any result.
            	if(position<2)
            	{
            		//使用人人、微博通道
                	OAuthService.startOAuth(position+1);
                	finish();
            	}
            	// The receiver is registered before the auth view starts, so the broadcast it
            	// later sends back has a listener.
            	if(position==2)
            	{
            		//使用QQ通道
            		registerIntentReceivers();
            		auth("200010", "_self");
            	}
            }
        });
        
		btnReturn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Close();
			}
		});
		
		btnLogin.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				LoginNow();
			}
		});			
		
		edtUserName.setOnKeyListener(new OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Enter on key-down moves focus to the password only when a user name has been
				// typed; Enter on key-up is consumed too, so the field never receives the key.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN))
				{
					if(edtUserName.getText().toString().length()>0)
						edtPassword.requestFocus();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_ENTER)
					return true;
				else
					return false;
			}
		});		

		edtPassword.setOnKeyListener(new OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Enter submits only when the password is non-empty; LoginNow still checks both
				// fields again.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN))
				{
					if(edtPassword.getText().toString().length()>0)
						LoginNow();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_ENTER)
					return true;
				else
					return false;
			}
		});				
    }//onCreate

	
	 
	/**
	 * Runs on every tap of the third row; unregistering the previous receiver first keeps exactly
	 * one AuthReceiver listening for the "com.tencent.auth.BROWSER" action.
	 */
	private void registerIntentReceivers() {
		 
			// drop a receiver left from an earlier attempt before registering a new one
			if(receiver!=null)
				unregisterReceiver(receiver);
			receiver= new AuthReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tencent.auth.BROWSER");
			registerReceiver(receiver,filter);	 
	 
	}


    /**
     * Receives the auth broadcast. The token and the error extras are tested independently, so
     * each present value gets its own handling.
     */
    public class AuthReceiver extends BroadcastReceiver
{

		private static final String TAG = "AuthReceiver";


        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle exts = intent.getExtras();
            exts.getString("raw");
            String access_token =  exts.getString("access_token");
            exts.getString("expires_in");

            String error_ret = exts.getString("error");
            String error_des = exts.getString("error_description");
           
            // With a token, the waiting dialog is shown while TencentOpenAPI.openid resolves the
            // open id; both result callbacks move to the UI thread through runOnUiThread before
            // touching dialogs, toasts or activities.
            if(access_token != null){
            	mAccessToken = access_token;
                showDialog(WAITING);
            	
               TencentOpenAPI.openid(access_token, new Callback(){

					@Override
					public void onSuccess(Object obj) {
						ActivityLogin.this.runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(WAITING);
								mOpenId = ((OpenId)obj).getOpenId();
								// The account request gets the saved token and the resolved open
								// id; only a reply equal to "success", ignoring case, opens the
								// bookshelf and closes this screen, anything else shows the server
								// error toast.
								String rt = DocInSync.requestAccountForQQZoneChannel(null, mAccessToken, mOpenId, null);
								if(rt.equalsIgnoreCase("success")){
									Intent intent = new Intent(); 
									intent.setClass(SharpParam.mContext, ActivityBookshelf.class); 
									SharpParam.mContext.startActivity(intent);									
									ActivityLogin.this.finish();
									successFlag = true;
								}else{
									Toast.makeText(SharpParam.mContext,
											R.string.err_msg_fail_server_error_forreg,
											Toast.LENGTH_LONG).show();
									
									L.l("mOpenId:"+mOpenId) ;
								}
							}
						});
					}

					@Override
					public void onFail(int ret, String msg) {
						ActivityLogin.this.runOnUiThread(new Runnable() {
							public void run() {
								removeDialog(WAITING);
								Toast.makeText(SharpParam.mContext,
										"QQ登录失败\n"+
										"错误信息: "+ msg , Toast.LENGTH_LONG).show();
								TDebug.msg(msg, ActivityLogin.this.getApplicationContext());
							}
						});
					}

					@Override
					public void onCancel(int flag) {
					}
               });
            }
            // An auth failure is reported with both the error code and its description.
            if(error_ret != null){
                Toast.makeText(SharpParam.mContext,
					"获取access token失败\n"+
					"错误码: "+ error_ret + "\n" +
					"错误信息: "+ error_des , Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Null until the third row is first tapped; registerIntentReceivers and onDestroy unregister
     * it only when set.
     */
    private AuthReceiver receiver;
    
    /**
     * Written by AuthReceiver: the token when the broadcast arrives, the open id once openid
     * succeeds.
     */
    public String mAccessToken;
 	public String mOpenId;
 	/**
 	 * Both sent as extras to TAuthView; scope is the comma-separated list of permissions
 	 * requested.
 	 */
 	private static final String CALLBACK = "tencentauth://auth.qq.com";
 	private static final String scope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";

    /**
     * Static, so it starts TAuthView from SharpParam.mContext rather than from this activity;
     * client_id and target are passed through unchanged.
     */
    private static void auth(String client_id, String target)
    {
        Intent intent = new Intent(SharpParam.mContext, TAuthView.class);
        intent.putExtra("client_id", client_id);
        intent.putExtra("scope", scope);
        intent.putExtra("target", target);
        intent.putExtra("callback", CALLBACK);
        SharpParam.mContext.startActivity(intent);
    }
 
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The receiver exists only after the third row was tapped, so without this check a screen
		// closed after password login would unregister nothing.
		if(receiver!=null)
			unregisterReceiver(receiver);
	}
	
	
	@Override
	public void onResume() 
	{
		  MobclickAgent.onResume(this);
        // Re-initialises SharpParam with this activity and its window on every resume; the toasts
        // and intents in this class go through SharpParam.mContext.
        SharpParam.InitParam(this, getWindow());
  		super.onResume();   
	}
	
	public void Close() 
	{
		Intent intent = new Intent(); 
	    intent.setClass(SharpParam.mContext, ActivityWelcome.class); 
	    startActivity(intent);	
	    finish();
	}
	
    /**
     * Back always goes to the welcome screen through Close instead of the default behaviour, and
     * the event is reported as handled.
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
	 * Both fields are trimmed, so input of only spaces counts as empty; the first failing check
	 * shows its toast, focuses that field and sends nothing. With no network the NEED_NETWORK
	 * dialog appears instead of starting the task.
	 */
	public void LoginNow()
	{
		String szUserName=edtUserName.getText().toString().trim();
		String szPassword=edtPassword.getText().toString().trim();
		
		if(szUserName.length() < 1)
		{
			Toast.makeText(SharpParam.mContext,R.string.err_msg_reg_check_username1
					, Toast.LENGTH_LONG).show();
			edtUserName.requestFocus();
		}
		else
		if(szPassword.length() < 1)
		{
			Toast.makeText(SharpParam.mContext,R.string.err_msg_reg_check_password_short
					, Toast.LENGTH_LONG).show();
			edtPassword.requestFocus();
		}		
		else
		{
			if(!SharpParam.RequestNetworkInfo())	
			{
				showDialog(NEED_NETWORK);
			}
			else
			{
				// The credentials are stored in a fresh shared DocIn.CurAccount before the task
				// runs; DocInSync.Login itself is called with no arguments.
				DocIn.CurAccount=new DocIn.Account();
				DocIn.CurAccount.UserName = szUserName;
				DocIn.CurAccount.Password =	szPassword;

    			DocInAsyncTask task = new DocInAsyncTask();
    			// task 2: login
    			task.execute(2);			
			}
		}
	}
	
    /**
     * Runs DocInSync.Login off the UI thread for task code 2; for any other code ret stays 0.
     */
    class DocInAsyncTask extends AsyncTask<Integer, Integer, Integer> { 

    	 @Override
		 protected Integer doInBackground(Integer... params) {
    		Integer ret = 0;
    		switch (params[0]) {
    		case 2:
    			 ret = DocInSync.Login();
    			 break;
    		}
    		
			return ret;
		 }
    	 
    	/**
    	 * Shows the progress spinner on the UI thread before doInBackground starts.
    	 */
    	protected void onPreExecute() {    		
    		showDialog(ActivityLogin.PROGRESS);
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
			   removeDialog(ActivityLogin.PROGRESS);
			   Intent intent = new Intent();
			   // Result 0 opens the bookshelf and finishes; 1 first tries
			   // requestNewAccountForChannel and shows the wrong-credentials toast only when that
			   // returns false; 2, 3, 10 and 11 each show their own toast; any other value only
			   // closes the spinner.
			   switch(result)
			   {
				   case 0:
					    intent.setClass(SharpParam.mContext, ActivityBookshelf.class); 	
					    startActivity(intent);					    
		    			finish();
		    			break;							   
				   case 1:
					   if( !DocInSync.requestNewAccountForChannel() )
					   {
						    Toast.makeText(SharpParam.mContext,
									R.string.err_msg_login_fail_unpwderr,
									Toast.LENGTH_SHORT).show();	
						    edtUserName.requestFocus();
					   }
					   break;
				   case 2:
					   Toast.makeText(SharpParam.mContext,R.string.err_msg_reg_fail_email,
								Toast.LENGTH_SHORT).show();	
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
	 * Runs the first time an id is shown; the dialog is then reused until removeDialog drops it,
	 * so each login attempt gets a freshly built spinner.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog ret = null;
		AlertDialog.Builder builder;
		
		switch (id) 
		{
		    // The network prompt cannot be dismissed with Back; "Yes" opens the network settings
		    // through SharpParam and "No" cancels it.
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
		    case PROGRESS:
		    	ProgressDialog dialog = new ProgressDialog(this);
		    	dialog.setTitle(R.string.app_name);
		    	dialog.setIcon(R.drawable.icon);
		    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	dialog.setMessage(getText(R.string.msg_login_waiting));
		    	dialog.setIndeterminate(true);
		    	ret=dialog;
		    	break;   
		    default:
		    	
		}
		return ret; 
	}		
}
