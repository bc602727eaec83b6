/*
 * Lists stored heart-rate measurements newest first and shows the selected entry's date, minimum,
 * maximum and average, with a heart marker slid along a three-zone bar by the average. onCreate
 * makes sure the shared DB singleton has an adapter, builds the views and dialogs in setUI, then
 * loadDB fills the HistoryAdapter. For sharing, onSelectSNS prefills a message and records the
 * service, and onShare's OK button calls Share, which logs in to Facebook or Twitter. A Twitter
 * login leaves a request token that onActivityResult trades for an access token before write
 * posts.
 */
package com.elbemex.pro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.elbemex.pro.R;
import com.elbemex.pro.container.History_Container;
import com.elbemex.pro.db.DB;
import com.elbemex.pro.db.DBAdapter;
import com.elbemex.pro.itemAdp.HistoryAdapter;

import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class History extends Activity{
	/**
	 * These are the bar zones: 40 to 60 is low, 60 to 90 is normal and 90 to 150 is high. Rates
	 * outside 40 to 150 are clamped before the marker is placed.
	 */
	private static final int DEF_MIN_HR = 40;
	private static final int DEF_MAX_HR = 150;
	private static final int DEF_NORMAL_HR1 = 60;
	private static final int DEF_NORMAL_HR2 = 90;
	
	private int DEF_IMAGE_HALF = 0;
	
	/**
	 * One third of the bar image's layout width, so each zone spans gab pixels; a 300 px bar gives
	 * 100. A width of MATCH_PARENT or WRAP_CONTENT would make this negative, so the layout needs
	 * fixed widths.
	 */
	private float gab = 0;
	
	private ImageButton m_NaviHelp = null;
	private ImageButton m_NaviMeasure = null;
	private FrameLayout m_HeartFrame = null;
	private TextView m_TextHR = null;
	private TextView m_TextDate = null;
	private TextView m_HeartHR = null;
	private ListView m_ListView = null;
	private BaseAdapter m_ItemAdp = null;
	private CheckBox m_SelectAll = null;
	private Button m_DeleteSelect = null;
	private Button m_Upload = null;
	private EditText m_ShareMessage = null;

	private Dialog m_SNSDialog = null;
	private Dialog m_ShareMSGDialog = null;
	
	/**
	 * Service chosen in onSelectSNS that the OK button of the share dialog hands to Share.
	 */
	private int m_iShareState = DEF_SHARE_FACEBOOK;
	
	private static final int DEF_SHARE_FACEBOOK = 1;
	private static final int DEF_SHARE_TWITTER = 2;
	private static final int DEF_SHARE_SMS = 3;
	
	private static SharedPreferences mSharedPreferences = null;
	/**
	 * Preference keys for the Twitter access token and its secret; once both are stored,
	 * loginTwitter skips the browser login.
	 */
	public static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
	public static final String TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";

	private Facebook m_Facebook = null;
	/**
	 * m_Twitter and m_RqToken are set by loginTwitter and must still hold when onActivityResult
	 * gets code 10 and exchanges the request token.
	 */
	private Twitter m_Twitter = null;
	private RequestToken m_RqToken;
	private AccessToken m_AccessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
	
		// The DB singleton gets an adapter only if it has none yet, so whichever screen arrives
		// first supplies the context.
		DB db = DB.GetInstance();
		if (!db.BeingADP()) {
			db.SetDBADP(new DBAdapter(this));
		}
		
		// setUI must run first because it creates m_ItemAdp, which loadDB fills and setFirst acts
		// on.
		setUI();
		loadDB();
		((HistoryAdapter)m_ItemAdp).setFirst();
		
		m_Facebook = new Facebook(getString(R.string.app_id));
		mSharedPreferences = getSharedPreferences("ElbeMex Pro",Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook's auth result is passed on whether or not it succeeded. Code 10 is the
		// TwitterLogin result and is handled only on RESULT_OK, using the oauth_verifier extra.
		// The access pair is saved before write posts; a failure before write is printed and
		// nothing is posted.
		if(resultCode == RESULT_OK){
			if(requestCode == Facebook.DEFAULT_AUTH_ACTIVITY_CODE)
				m_Facebook.authorizeCallback(requestCode, resultCode, data);
			if(requestCode == 10){
				try{
					m_AccessToken = m_Twitter.getOAuthAccessToken(m_RqToken, data.getStringExtra("oauth_verifier"));
					Util.setAppPreferences(History.this, TWITTER_ACCESS_TOKEN, m_AccessToken.getToken());
					Util.setAppPreferences(History.this, TWITTER_ACCESS_TOKEN_SECRET, m_AccessToken.getTokenSecret());
					write();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		} else {
			if(requestCode == Facebook.DEFAULT_AUTH_ACTIVITY_CODE)
				m_Facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	private void setUI(){
		m_NaviHelp = (ImageButton)findViewById(R.id.navi_help);
		m_NaviHelp.setOnClickListener(onNaviSelect);
		
		m_NaviMeasure = (ImageButton)findViewById(R.id.navi_measurement);
		m_NaviMeasure.setOnClickListener(onNaviSelect);
		
		m_HeartFrame = (FrameLayout)findViewById(R.id.history_heart_frame);
		ImageView i = (ImageView)findViewById(R.id.history_hr_bar);
		
		DEF_IMAGE_HALF = m_HeartFrame.getLayoutParams().width/2;
		gab = (i.getLayoutParams().width/3);
		
		m_TextHR = (TextView)findViewById(R.id.history_select_hr);
		m_TextDate = (TextView)findViewById(R.id.history_select_date);
		m_HeartHR = (TextView)findViewById(R.id.history_select_heart_hr);
		
		m_Upload = (Button)findViewById(R.id.list_select_upload);
		m_Upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_SNSDialog.show();
			}
		});

		// Both dialogs are built once here and kept hidden; later clicks only show or dismiss
		// them.
		m_SNSDialog = new Dialog(History.this);
		m_SNSDialog.setContentView(R.layout.spinner_layout);
		m_SNSDialog.setTitle(getString(R.string.str_upload_title));
		m_SNSDialog.hide();
		
		LinearLayout fb = (LinearLayout)m_SNSDialog.findViewById(R.id.select_sns_facebook);
		fb.setOnClickListener(onSelectSNS);
		
		LinearLayout tw = (LinearLayout)m_SNSDialog.findViewById(R.id.select_sns_twitter);
		tw.setOnClickListener(onSelectSNS);
		
		m_ShareMSGDialog = new Dialog(History.this);
		m_ShareMSGDialog.setContentView(R.layout.share_message);
		m_ShareMSGDialog.setTitle(getString(R.string.str_upload_title));
		m_ShareMSGDialog.hide();
		// Filled by onSelectSNS and read as the post text by the Facebook request, write and
		// sendSMS.
		m_ShareMessage = (EditText)m_ShareMSGDialog.findViewById(R.id.share_message);
		
		Button ok = (Button)m_ShareMSGDialog.findViewById(R.id.share_ok);
		ok.setOnClickListener(onShare);
		
		Button cancel = (Button)m_ShareMSGDialog.findViewById(R.id.share_cancel);
		cancel.setOnClickListener(onShare);
		
		m_SelectAll = (CheckBox)findViewById(R.id.list_select_all);
		m_SelectAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((HistoryAdapter)m_ItemAdp).setCheckAll(isChecked);
			}
		});
		
		m_DeleteSelect = (Button)findViewById(R.id.list_select_delete);
		m_DeleteSelect.setOnClickListener(new View.OnClickListener(){
			// The adapter drops the selected items and its selection, then loadDB refills it from
			// the history table and its first row is selected, as on opening.
			public void onClick(View v){
				((HistoryAdapter)m_ItemAdp).deleteSelectItem();
				((com.elbemex.pro.itemAdp.BaseAdapter)m_ItemAdp).ItemClear();
				((HistoryAdapter)m_ItemAdp).clearSelectItem();
				m_ItemAdp.notifyDataSetChanged();
				
				loadDB();
				((HistoryAdapter)m_ItemAdp).setFirst();
			}
		});

		m_ListView = (ListView)findViewById(R.id.history_listview);
		m_ItemAdp = new HistoryAdapter(History.this, android.R.layout.simple_list_item_1, new ArrayList<com.elbemex.pro.container.BaseContainer>());
		m_ListView.setAdapter(m_ItemAdp);
		m_ListView.setOnItemClickListener(mItemClickListener);
	}
	
	/**
	 * Called from the OK button of the share dialog. Facebook and Twitter close the message dialog
	 * and start their login; DEF_SHARE_SMS does nothing here.
	 */
	private void Share(int iShare){
		switch(iShare){
		case DEF_SHARE_FACEBOOK:
			m_ShareMSGDialog.dismiss();
			loginFacebook();
			break;
		case DEF_SHARE_TWITTER:
			m_ShareMSGDialog.dismiss();
			loginTwitter();
			break;
		case DEF_SHARE_SMS:
			break;
		}
	}
	
	private void loginFacebook(){
		// The result comes back through onActivityResult, which hands it to authorizeCallback; a
		// success reaches AuthorizeListener.onComplete.
		m_Facebook.authorize(History.this, new String[]{"publish_stream, user_photos, email"}, new AuthorizeListener());
	}
	/**
	 * On successful authorization, posts the text from m_ShareMessage to the user's feed with a
	 * fixed name, description, link and picture. Request errors are printed; login errors and
	 * cancel are ignored.
	 */
	public class AuthorizeListener implements Facebook.DialogListener
	{
		@Override
		public void onComplete(Bundle values)
		{
			String caption = "";

			try
			{
				Bundle params = new Bundle();
				params.putString("name", "ElbeMex Pro");
				params.putString("caption", caption);
				params.putString("description", getString(R.string.str_share_description));
				params.putString("message", m_ShareMessage.getText().toString());
				params.putString("link", "http://blog.example/elbemex");
				params.putString("picture", "http://photos.example/elbemex_share.jpg");
				m_Facebook.request("me/Feed", params, "POST");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onFacebookError(FacebookError e)
		{

		}

		@Override
		public void onError(DialogError e)
		{

		}

		@Override
		public void onCancel()
		{

		}
	}
	
	private void logoutFacebook()
	{
		try
		{
			m_Facebook.logout(History.this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * When either stored value is null or empty, a request token is fetched and TwitterLogin opens
	 * its authorization URL; the result returns with code 10. Otherwise the stored pair becomes
	 * m_AccessToken and the message is posted at once.
	 */
	private void loginTwitter(){
		try {
			String token = Util.getAppPreferences(History.this, TWITTER_ACCESS_TOKEN);
			String secret = Util.getAppPreferences(History.this, TWITTER_ACCESS_TOKEN_SECRET);
			if(token == null || "".equals(token) || secret == null || "".equals(secret)){
				ConfigurationBuilder builder = new ConfigurationBuilder();
			    	builder.setOAuthConsumerKey(getString(R.string.consumer_key));
				builder.setOAuthConsumerSecret(getString(R.string.consumer_secret_key));
				Configuration conf = builder.build();
				TwitterFactory factory = new TwitterFactory(conf);
				m_Twitter = factory.getInstance();
				// The callback URL goes with the request token. TwitterLogin opens the returned
				// authorization URL and is expected to hand back the verifier as the
				// oauth_verifier extra that onActivityResult reads.
				m_RqToken = m_Twitter.getOAuthRequestToken("http://blog.example/elbemex");
				Intent i = new Intent(History.this, TwitterLogin.class);
				i.putExtra("auth_url", m_RqToken.getAuthorizationURL());
				startActivityForResult(i, 10);
			} else {
				m_AccessToken = new AccessToken(token, secret);
				write();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new client from the consumer key pair in resources and m_AccessToken, then posts
	 * the share text followed by a blank line and a fixed signature line. Exceptions end the
	 * method quietly, so the caller can't tell whether the post went out.
	 */
	private void write() {
		try {
			ConfigurationBuilder cb = new ConfigurationBuilder();
			String consumerKey = getString(R.string.consumer_key);
			String consumerSecretKey = getString(R.string.consumer_secret_key);
			cb.setOAuthAccessToken(m_AccessToken.getToken());
			cb.setOAuthAccessTokenSecret(m_AccessToken.getTokenSecret());
			cb.setOAuthConsumerKey(consumerKey);
			cb.setOAuthConsumerSecret(consumerSecretKey);
			Configuration config = cb.build();
			TwitterFactory tFactory = new TwitterFactory(config);
			Twitter twitter = tFactory.getInstance();
			String result = String.format("%s\n\nfrom Quick Heart Rate Monitor http://blog.example/elbemex", m_ShareMessage.getText().toString());
			twitter.updateStatus(result);
		}catch (Exception e) {
		}
	}
	
	private void sendSMS(){
		Intent sendIntent = new Intent("android.intent.action.SENDTO");
		sendIntent.putExtra("sms_body", m_ShareMessage.getText().toString());
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}
	
	/**
	 * Reads every history row newest first (pk descending), lets the adapter parse the cursor and
	 * build its items, then refreshes the list. An exception is ignored; the cursor is closed in
	 * finally and the database after it in either case.
	 */
	private void loadDB(){
		DB db = DB.GetInstance();
		db.open();
		
		Cursor c = null;
		
		try{
			String query = "select * from history order by pk desc";
			c = db.rawQuery(query, null);
			((HistoryAdapter)m_ItemAdp).Parsing(c);
			((HistoryAdapter)m_ItemAdp).SetListItem();
			m_ItemAdp.notifyDataSetChanged();
		} catch(Exception e){
			
		} finally{
			if (c != null)
				c.close();
		}
		
	    db.close();
	}
	
	/**
	 * Fills the three text views from one stored record and moves the heart marker to its average.
	 */
	public void setSelectItem(History_Container data){
		m_TextDate.setText(String.format("%d. Date %s", data.pk, data.date));
		m_TextHR.setText(String.format("*%s:%d *%s:%d *%s:%d", getString(R.string.min_hr), data.min_hr, getString(R.string.max_hr), data.max_hr, getString(R.string.avg_hr), data.avg_hr));
		m_HeartHR.setText(Integer.toString(data.avg_hr));
		setHeartPosition(data.avg_hr);
	}
	
	// Places the heart marker on the bar: three equal segments for low, normal and high rates
	private void setHeartPosition(int i){
		// Clamping keeps pos within 0 and 3 * gab: a rate of 30 is placed as 40, at 0, and a rate
		// of 200 as 150, at 3 * gab.
		if(i < DEF_MIN_HR) i = DEF_MIN_HR;
		if(i > DEF_MAX_HR) i = DEF_MAX_HR;
		int range = DEF_NORMAL_HR1 - DEF_MIN_HR;
		float pos = 0;
		int tmp_i = 0;
		if(i <= DEF_NORMAL_HR1){
			tmp_i = i - DEF_MIN_HR;
			range = DEF_NORMAL_HR1 - DEF_MIN_HR;
			float per = ((tmp_i*100)/range);
			pos = (gab * per)/100;
		}else if(i <= DEF_NORMAL_HR2){
			tmp_i = i - DEF_NORMAL_HR1;
			range = DEF_NORMAL_HR2 - DEF_NORMAL_HR1;
			// Integer division truncates to a whole percent before the float conversion. With gab
			// 100, a rate of 75 is 15 into the 30-wide zone, so 1500/30 = 50 and pos = 50 + 100 =
			// 150; a rate of 61 gives 100/30 = 3 and pos 103.
			float per = ((tmp_i*100)/range);
			pos = ((gab * per)/100) + gab;
		}else{
			tmp_i = i - DEF_NORMAL_HR2;
			range = DEF_MAX_HR - DEF_NORMAL_HR2;
			float per = ((tmp_i*100)/range);
			pos = ((gab * per)/100) + (gab*2);
		}
		
		int iret = (int)(pos - DEF_IMAGE_HALF);
		// The cast needs the heart frame's parent to be a FrameLayout. The marker's left edge is
		// set to pos itself.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) m_HeartFrame.getLayoutParams();
		lp.leftMargin = (int)pos;
		m_HeartFrame.setLayoutParams(lp);
	}
	
	/**
	 * Same navigation as the help screen, with the clear-top flag.
	 */
	private View.OnClickListener onNaviSelect = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.navi_measurement:
				{
					Intent intent = new Intent(History.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			case R.id.navi_help:
				{
					Intent intent = new Intent(History.this, Help.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
					startActivity(intent);
				}
				break;
			}
		}
	};
	
	private View.OnClickListener onSelectSNS = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sharing needs a selected row whose view carries a History_Container tag; without one
			// the click does nothing and the picker stays open.
			View sv = ((HistoryAdapter)m_ItemAdp).getSelectItemView();
			
			if(sv != null){
				History_Container item = (History_Container)sv.getTag();
				if(item != null){
					String message = String.format("%s\n%s %d bpm.", item.date, getString(R.string.str_share_message), item.avg_hr);
					m_ShareMessage.setText(message);
					switch(v.getId()){
					case R.id.select_sns_facebook:
						m_iShareState = DEF_SHARE_FACEBOOK;
						m_SNSDialog.dismiss();
						m_ShareMSGDialog.show();
						break;
					case R.id.select_sns_twitter:
						m_iShareState = DEF_SHARE_TWITTER;
						m_SNSDialog.dismiss();
						m_ShareMSGDialog.show();
						break;
					}
				}
			}
		}
	};
	
	private View.OnClickListener onShare = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.share_ok:
				Share(m_iShareState);
				m_ShareMSGDialog.dismiss();
				break;
			case R.id.share_cancel:
				m_ShareMSGDialog.dismiss();
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int index, long id) {
			// A row tap only asks the list to rebind its rows; the selection itself is not changed
			// here.
			m_ItemAdp.notifyDataSetChanged();
		}
	};
}
