/*
 * Shows the help layout and wires its two navigation buttons to open the measurement or history
 * screen; FLAG_ACTIVITY_CLEAR_TOP brings an instance already in the task forward and finishes the
 * activities above it, instead of stacking a new copy.
 */
package com.elbemex.pro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.elbemex.pro.R;

public class Help extends Activity {

	private ImageButton m_NaviMeasure = null;
	private ImageButton m_NaviHistory = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setUI();
	}
	
	private void setUI(){
		m_NaviMeasure = (ImageButton)findViewById(R.id.navi_measurement);
		m_NaviMeasure.setOnClickListener(onNaviSelect);
		
		m_NaviHistory = (ImageButton)findViewById(R.id.navi_history);
		m_NaviHistory.setOnClickListener(onNaviSelect);
	}
	
	/**
	 * One listener serves both buttons and branches on the clicked view's id; other ids are
	 * ignored.
	 */
	private View.OnClickListener onNaviSelect = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.navi_measurement:
				{
					Intent intent = new Intent(Help.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				break;
			case R.id.navi_history:
				{
					Intent intent = new Intent(Help.this, History.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
					startActivity(intent);
				}
				break;
			}
		}
	};
}
