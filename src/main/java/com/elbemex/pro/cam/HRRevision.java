package com.elbemex.pro.cam;

import java.util.ArrayList;

/**
 * Screens beat intervals in milliseconds against recent heart rates and replaces out-of-range ones
 * with a Kalman estimate. reset() must run first: with every field at zero, the gain is 0/0 and
 * becomes NaN.
 */
public class HRRevision 
{
	private static final int DEF_REVISION_AVG_SIZE = 10;		// 평균값을 구할 사이즈.
	
	private ArrayList<Float> m_arrOriHR = new ArrayList<Float>();	// 원본 심박 수를 저장한다.
	
	// 칼만 필터 처리를 위한 변수.
	/////////////////////////////////////////////////////////////////
	private float m_P;
	private float m_P_next;
	private float m_Q;
	private float m_R;
	private float m_ResultValue;
	private float m_ResultValue_next;
	private float m_K;
	/////////////////////////////////////////////////////////////////
	
	// 클리어.
	public void reset()
	{
		m_arrOriHR.clear();
		
		// 칼만 필터 값을 초기화 한다.
		m_P = 1.0F;				// 모든 값은 일단 1로 한다.
		m_Q = 0.00001F;			// 작으면 클 수록 예후는 잡아내기 어려우나, 기울기를 따라가지 못하는 현상이 발생한다.
		m_R = 0.001F;			// 작으면 클수록 노이즈가 강하게 걸린다. 클수록 예후는 잡는 편이다.
		m_ResultValue = 0.0f;
		m_K = 0.0f;
		m_P_next = 0.0F;
		m_ResultValue_next = 0.0F;
	}
	
	public long revision(long rr)
	{
		// Converts an interval to beats per minute: 800 ms gives 75. An rr of 0 throws
		// ArithmeticException.
		long newhr = 60000/rr;
		long revisedRR = rr;
		
		// 설정된 갯수 보다 현재 카운트가 작을 경우 그냥 추가한다.
		if(m_arrOriHR.size() < DEF_REVISION_AVG_SIZE)
			m_arrOriHR.add((float)(60000/rr));
		else
		{
			// 표준편차를 구한다.
			float stdev = getStdev();
			
			// 표준편차가 2.5보다 작을 경우 2.5로 강제 할당한다.
			if(stdev < 2.5F)
				stdev = 2.5F;
			
			
			// 이전 5박자 평균에서 표준편차 2배 범위의 상한값과 하한값을 구한다.
			float avg5 = getRevisionAvg5();
			// With the floor of 2.5 the band is at least ±5 bpm. An avg5 of 72 and a stdev of 3
			// give 66 to 78, so 85 would be replaced.
			float prev_p2 = avg5 + stdev * 2.0F;
			float prev_m2 = avg5 - stdev * 2.0F;
			
			// 필터링한 결과값.
			long kalman_rr = kalman_filter(rr);

			// 범위를 벗어나면 필터링한 값으로 대체한다.
			if(newhr > prev_p2)
			{
				revisedRR = kalman_rr;
			}
			else if(newhr < prev_m2)
			{
				revisedRR = kalman_rr;
			}
			
			// 원본 심박 수를 저장한다.
			m_arrOriHR.add((float)(60000/rr));
		}
		
		// The first 10 intervals come back unchanged. The raw rate is stored even when replaced,
		// so outliers still enter later averages.
		return revisedRR;
	}
	
	// 칼만 필터링 처리.
	private long kalman_filter(long rr)
	{
		// 일단 P_next를 구한다.
		m_ResultValue_next = m_ResultValue;
		m_P_next = m_P + m_Q;
		
		// K값과 현재 P값을 구한다.
		m_K = m_P_next / (m_P_next + m_R);
		// From the reset values the first gain is about 0.999, so the estimate jumps almost to rr.
		// P then falls near 0.001 and the next gain is about 0.5.
		m_ResultValue = m_ResultValue_next + m_K*(rr-m_ResultValue_next);
		m_P = (1.0F-m_K)*m_P_next;
		
		return (long)m_ResultValue;
	}
	
	// 이전 5박자 평균값 구함.
	private float getRevisionAvg5()
	{
		float avg5 = 0;
		
		// Only called once at least 10 entries exist, so the last five are always present.
		int min = m_arrOriHR.size() - 5;
		for(int idx = m_arrOriHR.size() - 1; idx >= min; idx--)
			avg5 += m_arrOriHR.get(idx);
		
		return (avg5/5);
	}
	
	// 표준편차 구함.
	private float getStdev()
	{
		// 평균값을 구한다.
		float avg = 0;
		float ans = 0;
		for(int idx = m_arrOriHR.size() - 1; idx >= m_arrOriHR.size() - DEF_REVISION_AVG_SIZE; idx--)
			avg += m_arrOriHR.get(idx);
		
		avg /= DEF_REVISION_AVG_SIZE;
		
		// 분산값을 구한다.
		for(int idx = m_arrOriHR.size() - 1; idx >= m_arrOriHR.size() - DEF_REVISION_AVG_SIZE; idx--)
		{
			float value = m_arrOriHR.get(idx) - avg;
			value *= value;
			ans += value;
		}
		
		// Population deviation over the last 10 rates, dividing by 10 rather than 9.
		return (float)Math.sqrt(Math.abs(ans/DEF_REVISION_AVG_SIZE));
	}
}
