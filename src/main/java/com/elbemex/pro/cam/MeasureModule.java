package com.elbemex.pro.cam;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbemex.pro.HRSign;
import com.elbemex.pro.R;
import com.elbemex.pro.activity.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures heart rate from camera preview frames. STATUS_SCAN is warm-up, STATUS_MEASURE is
 * filtered measuring, and STATUS_END is stopped; PreviewFrame only processes frames in the first
 * two.
 */
public class MeasureModule extends BaseMeasureModule {

	private static boolean BINBOT = false;

	private HRSign m_HRSign = null;
	private TextView m_textHR = null;
	private TextView m_textBPM = null;
	private HRRevision m_RevisionProc = null;
	private AnimationDrawable m_aniHrSign = null;

	// Kalman filter state
	float m_R, m_K, m_P, m_P_next, m_Q, m_ResultValue, m_ResultValue_next;

	public MeasureModule(Context ctx, int w, int h) {
		super(ctx, w, h);

		m_Context = ctx;

		m_RevisionProc = new HRRevision();

		// Starts stopped, so frames are ignored until start() is called.
		_STATUS_ = STATUS_END;

		m_HRSign = (HRSign) ((MainActivity) m_Context).findViewById(R.id.sign_graph);
		m_textHR = (TextView) ((MainActivity) m_Context).findViewById(R.id.text_hr);
		m_textBPM = (TextView) ((MainActivity) m_Context).findViewById(R.id.text_bpm);

		Typeface tf = Typeface.createFromAsset(m_Context.getAssets(), "digiface.ttf");
		m_textHR.setTypeface(tf);
		m_textBPM.setTypeface(tf);

		m_HeartImg = (ImageView) ((MainActivity) m_Context).findViewById(R.id.measure_heart_ani);
	}

	@Override
	public void start() {
		m_RevisionProc.reset();
		m_HRSign.reset();

		// With P = 1 the first gain is about 0.999, so the first output is nearly the input. P
		// then drops to about 0.001, and the next gain is about 0.5.
		m_P = 1;
		m_Q = 0.00001f;
		m_R = 0.001f;

		m_ResultValue_next = 0;
		m_ResultValue = 0;
		m_P_next = 0;
		m_K = 0;

		m_iMaxHR = 0;
		// Set above any reachable value so the first accepted reading replaces it.
		m_iMinHR = 9999;
		m_arrHR.clear();

		m_SearchCount = 0;

		m_ColorList.clear();
		m_ThreeMoveAvgColorList.clear();
		m_CutAvgColorList.clear();
		m_TimeList.clear();

		_STATUS_ = STATUS_SCAN;
	}

	@Override
	public void stop() {
		_STATUS_ = STATUS_END;
	}

	@Override
	public void PreviewFrame(byte[] data) {
		switch(_STATUS_){
		case STATUS_SCAN : 
		case STATUS_MEASURE : 
			try{
				int iColor = (int) decodeYUV420SP_y(data, m_iSizeW, m_iSizeH, m_iSizeW / 4, m_iSizeH / 4);

				m_HRSign.addPulse(iColor);

				int prev_color = -1;

				if (m_ColorList.size() > 0) {
					prev_color = m_ColorList.get(m_ColorList.size() - 1).color;
				}

				// Only changed values are appended. A repeated value only moves the last entry's
				// time forward.
				if (prev_color != iColor) {
					m_ColorList.add(new COLORDATA(iColor, System.currentTimeMillis()));

					// The three-point average needs three samples, so its list runs two entries
					// behind the raw list.
					if (m_ColorList.size() >= 3) {
						COLORDATA c0 = m_ColorList.get(m_ColorList.size() - 3);
						COLORDATA c1 = m_ColorList.get(m_ColorList.size() - 2);
						COLORDATA c2 = m_ColorList.get(m_ColorList.size() - 1);

						int iColor3Avg = (c0.color + c1.color + c2.color) / 3;

						m_ThreeMoveAvgColorList.add(new COLORDATA(iColor3Avg, c2.time));

						int iResult = setCutLine();

						if (iResult > 0) {
							m_textHR.setText(String.format("%d", iResult));
						}
					}
				} else {
					// same value as before: only refresh its timestamp
					m_ColorList.get(m_ColorList.size() - 1).time = System.currentTimeMillis();
				}
			}catch(Exception ex){

			}
			break;
		}
		
		clearMData();
	}

	private void setMinMax(int iHr) {
		if (iHr > m_iMaxHR) {
			m_iMaxHR = iHr;
		}

		if (iHr < m_iMinHR) {
			m_iMinHR = iHr;
		}
	}

	// 10개의 리스트 중 평균값을 저장하여 3점평균comRed리스트와 비교함
	private int setCutLine() {
		// The cut line is the integer mean of the last ten raw values, e.g. a sum of 1234 gives
		// 123. Returns -1 until ten values exist.
		if (m_ColorList.size() >= SEARCH_CUT_LINE) {
			int iTotalColor = 0;
			long LastColorTimeStamp = 0;

			for (int i = m_ColorList.size() - SEARCH_CUT_LINE; i < m_ColorList.size(); i++) {
				COLORDATA data = m_ColorList.get(i);

				iTotalColor += data.color;
				LastColorTimeStamp = data.time;
			}

			iTotalColor = iTotalColor / SEARCH_CUT_LINE;

			COLORDATA target = new COLORDATA(iTotalColor, LastColorTimeStamp);
			m_CutAvgColorList.add(target);

			return SearchBotList();
		}

		return -1;
	}

	// 3점 평균값 리스트가 10개 리스트의 값 보다 비교해 작다면 true 아니면 그 작은것들중 가장 작은값의 시간을 알아냄
	private int SearchBotList() {
		int ret = -1;

		COLORDATA cCutLine = m_CutAvgColorList.get(m_CutAvgColorList.size() - 1);
		COLORDATA cTarget = m_ThreeMoveAvgColorList.get(m_ThreeMoveAvgColorList.size() - 1);

		if (cTarget.color < cCutLine.color) {
			BINBOT = true;
		} else {
			BINBOT = false;

			if (m_SearchList.size() > 0) {
				ret = catchRRPeak();
				m_SearchList.clear();
			}
		}

		if (BINBOT)
			m_SearchList.add(cTarget);

		return ret;
	}

	/**
	 * The time of the trough's lowest sample is taken as the beat; on ties the earliest wins.
	 * Returns -1 until two beat times exist.
	 */
	private int catchRRPeak() {
		int ret = -1;

		COLORDATA cFind = null;
		int MIN = 99999;

		for (int i = 0; i < m_SearchList.size(); i++) {
			COLORDATA cTemp = m_SearchList.get(i);

			if (cTemp.color < MIN) {
				MIN = cTemp.color;
				cFind = cTemp;
			}
		}

		if (cFind != null)
			m_TimeList.add(cFind.time);

		if (m_TimeList.size() >= 2) {
			long a = m_TimeList.get(m_TimeList.size() - 2);
			long b = m_TimeList.get(m_TimeList.size() - 1);

			ret = (int) (b - a);

			// Milliseconds per minute: an 800 ms interval gives 75 bpm.
			long msPerMinute = 60000;

			// only intervals between 400 and 1500 ms count as a heartbeat
			if (ret >= 400 && ret <= 1500) {

				// The range 400 to 1500 ms means 150 down to 40 bpm. During warm-up the raw
				// interval is converted; the fifth consecutive in-range interval switches to
				// STATUS_MEASURE.
				switch (_STATUS_) {
				case STATUS_SCAN:
					m_SearchCount++;

					if (m_SearchCount > END_SCAN_COUNT)
						_STATUS_ = STATUS_MEASURE;

					ret = (int) (msPerMinute / ret);
					break;

				case STATUS_MEASURE:
					// In STATUS_MEASURE the interval goes through HRRevision, then the bpm is smoothed
					// and recorded for min, max and average.
					int iRrInterval = (int) m_RevisionProc.revision(b - a);

					iRrInterval = (int) kalman_filter((float) msPerMinute / iRrInterval);

					m_arrHR.add(iRrInterval);
					setMinMax(iRrInterval);

					ret = iRrInterval;
					break;
				}

			} else {
				// An out-of-range interval restarts the warm-up count but does not leave
				// STATUS_MEASURE.
				m_SearchCount = 0;
				ret = -1;
			}
		}

		return ret;
	}

	/**
	 * One-step scalar Kalman update with a constant model. Q is 100 times smaller than R, so after
	 * the first step new values move the estimate slowly.
	 */
	private float kalman_filter(float v) {
		m_ResultValue_next = m_ResultValue;
		m_P_next = m_P + m_Q;

		m_K = m_P_next / (m_P_next + m_R);
		m_ResultValue = m_ResultValue_next + m_K * (v - m_ResultValue_next);
		m_P = (1 - m_K) * m_P_next;

		return m_ResultValue;
	}

	private void setAni() {
		m_aniHrSign.start();

		TimerTask tmtk = new TimerTask() {
			@Override
			public void run() {
				m_aniHrSign.stop();

				cancel();
			}
		};
		new Timer().scheduleAtFixedRate(tmtk, 500, 1);
	}
}
