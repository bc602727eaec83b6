package com.elbemex.pro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbemex.pro.R;
import com.elbemex.pro.cam.BaseMeasureModule;
import com.elbemex.pro.cam.cam_surfaceview;
import com.elbemex.pro.db.DB;
import com.elbemex.pro.db.DBAdapter;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen that runs a fixed-length camera measurement. A seconds timer and a tenths timer count
 * down while the surface is in STATUS_MEASURE, then the result is shown and saved.
 */
public class MainActivity extends Activity 
{
	private static final int DEF_MEASURE_TIME = 7;// 측정 시간.
	
	// UI 상의 네비 버튼 (HISTORY / HELP)
	private ImageButton m_NaviHelp = null;
	private ImageButton m_NaviHistory = null;
	private ImageButton m_Start = null;
	private ImageButton m_Stop = null;
	
	// 카메라 측정용 Surface.
	private cam_surfaceview m_CameraSurface = null;
	
	// 측정 시간 텍스트 뷰.
	private TextView m_textSecond = null;
	private TextView m_textMiliSecond = null;
	
	// 팝업메시지
	private Dialog m_PopUpDialog = null;
	private TextView m_PopUpText = null;
	
	// 하트
	private ImageView m_HeartImg = null;
	private Animation m_HeartbeatAni = null;
	
	// Update Timer
	private Handler m_Handler = new Handler();
	private Timer m_UpdateTimer = null;
	private TimerTask m_Updater = null;
	private Timer m_UpdateTimerMilisecond = null;
	private TimerTask m_UpdaterMilisecond = null;
	private int m_MeasureTime = DEF_MEASURE_TIME;// 측정 시간 초.
	private int m_MeasureTimeMilisecond = 10;		// 측정 시간 밀리초.
	
	private View.OnClickListener onNaviSelect = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				// 네비 버튼 선택시 해당 액티비티를 보이고 현재 액티비티는 백그라운드 블럭 시킨다.
				case R.id.navi_help:
				{
					Intent intent = new Intent(MainActivity.this, Help.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
					startActivity(intent);
				}
					break;
				case R.id.navi_history:
				{
					Intent intent = new Intent(MainActivity.this, History.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
					startActivity(intent);
				}
					break;
				case R.id.main_start:
				{
					m_Start.setVisibility(View.GONE);
					m_Stop.setVisibility(View.VISIBLE);
					
					// 플래시 불을 켠다.
					m_CameraSurface.onFlash();
					
					// 카메라를 중지 시킨다.
					m_CameraSurface.stop();
					
					// 카메라를 동작시킨다.
					m_CameraSurface.start();	
					
					// Start always resets the countdown to 7 seconds and the tenths to 10, so a
					// stopped run starts over rather than resuming.
					m_textSecond.setText(String.format("%d", DEF_MEASURE_TIME));
					m_textMiliSecond.setText("10");
					
					m_MeasureTime = DEF_MEASURE_TIME;	// 측정 시간을 초기화 해준다.
					m_MeasureTimeMilisecond = 10;		// 밀리초를 10으로 되돌린다.
				}					
					break;
				case R.id.main_stop:
				{
					m_Start.setVisibility(View.VISIBLE);
					m_Stop.setVisibility(View.GONE);
					
					// 플래시 불을 끈다.
					m_CameraSurface.offFlash();
					
					// 카메라를 중지 시킨다.
					m_CameraSurface.stop();
				}
					break;
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);        
        
        // 데이터 베이스를 붙인다.
        DB db = DB.GetInstance();
        // DB is a shared instance, so the adapter is attached only the first time and kept when
        // the activity is created again.
        if(db.BeingADP() == false)
        	db.SetDBADP(new DBAdapter(this));
        
        // UI Set.
        setUI();
        
        // 측정 시간 타이머를 동작 시킨다.
        m_UpdateTimer = new Timer();
		m_Updater = new TimerTask()
		{
			@Override
			public void run() 
			{
				TimeUpdater();
			}			
		};		
		// Timer tasks run on a background thread. Both updaters check the state there and post
		// every view and counter change through m_Handler, so those changes happen on the main
		// thread.
		m_UpdateTimer.scheduleAtFixedRate(m_Updater, 0, 1000);
		
		// 밀리세컨드 타이머를 동작 시킨다.
        m_UpdateTimerMilisecond = new Timer();
        m_UpdaterMilisecond = new TimerTask()
		{
			@Override
			public void run() 
			{
				TimeMilisecondUpdater();
			}			
		};		
		// Ticks every 100 ms, so the tenths value falls from 10 toward 0 between two seconds
		// ticks.
		m_UpdateTimerMilisecond.scheduleAtFixedRate(m_UpdaterMilisecond, 0, 100);
		
		// Keeps the screen awake for the whole measurement.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
	protected void onDestroy() 
    {
		super.onDestroy();
		
		// Dismiss the dialog and cancel both timers. Otherwise the timer threads keep posting
		// updates to the views of a destroyed activity.
		if(m_PopUpDialog != null)
		{
			m_PopUpDialog.dismiss();
			m_PopUpDialog = null;
		}
		
		if(m_UpdateTimer != null)
		{
			m_UpdateTimer.cancel();
			m_UpdateTimer = null;
		}
		
		if(m_Updater != null)
		{
			m_Updater.cancel();
			m_Updater = null;
		}
		
		if(m_UpdateTimerMilisecond != null)
		{
			m_UpdateTimerMilisecond.cancel();
			m_UpdateTimerMilisecond = null;
		}
		
		if(m_UpdaterMilisecond != null)
		{
			m_UpdaterMilisecond.cancel();
			m_UpdaterMilisecond = null;
		}
	}

	private void setUI()
    {
    	// Help 네비 버튼 지정.
    	m_NaviHelp = (ImageButton)findViewById(R.id.navi_help);
    	m_NaviHelp.setOnClickListener(onNaviSelect);
    	
    	// History 네비 버튼 지정.
    	m_NaviHistory = (ImageButton)findViewById(R.id.navi_history);
    	m_NaviHistory.setOnClickListener(onNaviSelect);
    	
    	// 하트 애니메이션
        m_HeartImg = (ImageView)findViewById(R.id.measure_heart_ani);
        m_HeartbeatAni = AnimationUtils.loadAnimation(this, R.anim.heart_ani);
        
        // 팝업 다이얼로그 초기화.
        m_PopUpDialog = new Dialog(this);
        m_PopUpDialog.setContentView(R.layout.measure_popup);
        m_PopUpDialog.setTitle(getString(R.string.alertTitle));
        m_PopUpText = (TextView)m_PopUpDialog.findViewById(R.id.popup_text);
        // Created once and kept hidden; only the end of a measurement shows it.
        m_PopUpDialog.hide();
        
        // 커스텀 폰트 작업.
        Typeface face = Typeface.createFromAsset(getAssets(), "digiface.ttf");
        
        // 측정 시간 텍스트 뷰.
        m_textSecond = (TextView)findViewById(R.id.text_second);
        m_textMiliSecond = (TextView)findViewById(R.id.text_mili_second);
        
        m_textSecond.setText(String.format("%d", DEF_MEASURE_TIME));
        m_textMiliSecond.setText("10");
        
        m_textSecond.setTypeface(face);
        m_textMiliSecond.setTypeface(face);
        
        m_Start = (ImageButton)findViewById(R.id.main_start);
        m_Start.setOnClickListener(onNaviSelect);
        
        m_Stop = (ImageButton)findViewById(R.id.main_stop);
        m_Stop.setOnClickListener(onNaviSelect);
        
    	m_CameraSurface = new cam_surfaceview(MainActivity.this);
    	FrameLayout camLayout = (FrameLayout)findViewById(R.id.camera_view);
    	camLayout.addView(m_CameraSurface);
    }
 
    private void TimeUpdater()
    {    	
    	if(m_CameraSurface.getState() == BaseMeasureModule.STATUS_MEASURE)
    	{
    		// 초 카운트를 처리한다.
    		m_Handler.post(new Runnable()
    		{
    			@Override
    			public void run() 
    			{
    				// Each seconds tick also resets the tenths to 10. Starting from 7, the seventh
    				// tick after measuring begins reaches 0 and ends the run.
    				m_MeasureTime -= 1;
    				m_MeasureTimeMilisecond = 10;
    				m_textSecond.setText(String.format("%d", m_MeasureTime));
    				
    				m_HeartImg.startAnimation(m_HeartbeatAni);	// 측정중 하트 애니메이션 동작.
    				  				
    				// 측정 시간이 끝났다.
    				if(m_MeasureTime <= 0)
    				{
    					m_MeasureTimeMilisecond = 0;
    					
    					// Leaving STATUS_MEASURE stops both updaters from posting more ticks, so
    					// this end branch runs once per measurement.
    					m_CameraSurface.setState(BaseMeasureModule.STATUS_END);
    					
    					m_Start.setVisibility(View.VISIBLE);
    					m_Stop.setVisibility(View.GONE);
    					
    					// 플래시 불을 끈다.
    					m_CameraSurface.offFlash();
    					
    					// 카메라를 중지 시킨다.
    					m_CameraSurface.stop();
    					
    					m_textSecond.setText("0");
    					m_textMiliSecond.setText("0");
    					
    					// 다이얼로그 창에 평균 심박 수를 넣고, 팝업창을 띄운다.
    					m_PopUpDialog.setTitle(getString(R.string.alertTitle));
    					// getAvgHR returns 0 when no reading was collected, so the popup can show
    					// 0.
    					m_PopUpText.setText(String.format("%s %d%s", getString(R.string.alert1), m_CameraSurface.getAvgHR(), getString(R.string.alert2)));
    					m_PopUpDialog.show();
    					
    					// 측정한 데이터를 데이터 베이스에 저장한다.
    					saveDB();
    					
    					// 3초 후에 팝업창을 닫는다.
    					final Timer timer = new Timer();
    					TimerTask tmtk = new TimerTask()
    			        {
    			    		@Override
    						public void run()
    			    		{
    			    			// Hides the popup through mHandler, since this task runs on a
    			    			// timer thread.
    			    			mHandler.obtainMessage(1, -1, -1).sendToTarget();
    							// Cancels the timer, and so its thread, after the first run, so
    							// despite the 1 ms period it fires once, about 3000 ms after the
    							// popup is shown.
    							timer.cancel();
    						}
    			        };
    			        
    			        timer.scheduleAtFixedRate(tmtk, 3000, 1);
    				}
    			}
    		});
    	}
    }
    
    /**
     * Built during construction on the main thread, so handleMessage runs there too.
     */
    private final Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// onDestroy may null the dialog before the delayed hide message arrives.
			if(m_PopUpDialog != null)
				m_PopUpDialog.hide();
		}	
    };
    
    // 밀리 세컨드를 처리한다.
    private void TimeMilisecondUpdater()
    {    	
    	if(m_CameraSurface.getState() == BaseMeasureModule.STATUS_MEASURE)
    	{
    		// 밀리초 카운트를 처리한다.
    		m_Handler.post(new Runnable()
    		{
    			@Override
    			public void run() 
    			{
    				m_MeasureTimeMilisecond -= 1;
    				
    				// Clamped because the tenths can reach 0 before the next seconds tick resets
    				// them to 10.
    				if(m_MeasureTimeMilisecond < 0)
    					m_MeasureTimeMilisecond = 0;
    				
    				m_textMiliSecond.setText(String.format("%d", m_MeasureTimeMilisecond));
    			}
    		});
    	}
    }
    
    // 측정 결과를 현재 날짜, 시간과 함께 데이터 베이스에 저장한다.
    private void saveDB()
    {
    	DB db = DB.GetInstance();
    	db.open();
    	
    	Calendar cal = Calendar.getInstance();
    	String ampm = "";
    	
    	if(cal.get(Calendar.AM_PM) == Calendar.AM)
    		ampm = "AM";
    	else
    		ampm = "PM";
    	
    	// Calendar.MONTH counts from 0, hence the +1. Calendar.HOUR runs 0 to 11, so its 0 (noon
    	// and midnight) shows as 12 with the PM or AM suffix.
    	String dateStr = String.format("%d-%02d-%02d %02d:%02d %s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), ampm);
    	
    	// 데이터를 넣는다.
        ContentValues v = new ContentValues();
        // Keys must match the column names of the history table.
        v.put("date", dateStr);
        v.put("min_hr", m_CameraSurface.getMinHR());
        v.put("max_hr", m_CameraSurface.getMaxHR());
        v.put("avg_hr", m_CameraSurface.getAvgHR());
        
        // 테이블에 데이터를 추가한다.
        db.Insert("history", v);
        
        // 데이터 베이스를 닫는다.
        db.close();
    }
}
