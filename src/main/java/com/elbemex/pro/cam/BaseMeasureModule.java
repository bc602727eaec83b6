package com.elbemex.pro.cam;

import android.content.Context;
import android.hardware.Camera;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for camera measurement modules. It holds the STATUS_SCAN, STATUS_MEASURE and STATUS_END
 * state, recent color samples and the heart rate results. The sample lists are static, so every
 * instance shares them.
 */
public abstract class BaseMeasureModule 
{
	// 커트 라인.
	protected static final int SEARCH_CUT_LINE = 10;
	
	// 스캔 끝 카운트.
	protected static final int END_SCAN_COUNT = 4;
	
	// 현재 카메라의 상태.
	public static final int STATUS_SCAN = 100;
	public static final int STATUS_MEASURE = 200;
	public static final int STATUS_END = 300;
	/**
	 * Starts in STATUS_END, so the activity timers ignore ticks until a module changes the state.
	 */
	protected int _STATUS_ = STATUS_END;
	protected Context m_Context = null;
	
	// 카메라 화면 가로 세로 크기.
    protected int m_iSizeW = 0;
    protected int m_iSizeH = 0;
    
    // 컬러 데이터 값들.
    public class COLORDATA
    {
    	public int color;
    	public long time;
    	
    	public COLORDATA(int c, long t)
    	{
    		color = c;
    		time = t;
    	}
    }
    
    // 컬러 데이터.
    protected static ArrayList<COLORDATA> m_ColorList = new ArrayList<COLORDATA>();
    
    // 2차 필터링 후의 컬러 데이터.
    protected static ArrayList<COLORDATA> m_ThreeMoveAvgColorList = new ArrayList<COLORDATA>();
    
    // 3차 커팅 필터링 후의 데이터.
    protected static ArrayList<COLORDATA> m_CutAvgColorList = new ArrayList<COLORDATA>();
    
    // 검색에 사용되는 컬러 데이터.
    protected static ArrayList<COLORDATA> m_SearchList = new ArrayList<COLORDATA>();
	
	// 시간 리스트.
	protected static ArrayList<Long> m_TimeList = new ArrayList<Long>();
	
	// 결과 값들 저장.
	protected ArrayList<Integer> m_arrHR = new ArrayList<Integer>();
	
	// 최대 심박 수와 최저 심박 수.
	protected int m_iMaxHR = 0;
	protected int m_iMinHR = 0;
	
	// 검색 시작 카운트.
	protected int m_SearchCount = 0;
	
	// 하트 이미지.
	protected ImageView m_HeartImg = null;
    
	public abstract void PreviewFrame(byte[] data);
	public abstract void start();
	public abstract void stop();
	
	public BaseMeasureModule(Context context, int imgWidth, int imgHeight)
	{
		m_Context = context;
		m_iSizeW = imgWidth;
        m_iSizeH = imgHeight;
	}
	
	// 최대 심박 수 반환.
	public int getMaxHR()
	{
		return m_iMaxHR;
	}
	
	// 최저 심박 수 반환.
	public int getMinHR()
	{
		return m_iMinHR;
	}
	
	// 평균 심박 수 반환.
	public int getAvgHR()
	{
		// Integer mean, truncated: readings 70, 71 and 73 sum to 214 and give 71. Returns 0 when
		// empty.
		if(m_arrHR.size() > 0)
		{
			int hr = 0;
			for(int idx = 0; idx < m_arrHR.size(); idx++)
				hr += m_arrHR.get(idx);
			
			return hr/(m_arrHR.size());
		}
		
		return 0;
	}
	
	public int getState()
	{
		return _STATUS_;
	}
	
	public void setState(int state)
	{
		_STATUS_ = state;
	}
	
	// 리스트 크기가 20을 넘으면 가장 오래된 데이터를 제거한다.
	protected void clearMData()
	{
		// Removes at most one entry per list per call, so sizes stay at 20 only if this runs after
		// every single add. m_SearchList is not trimmed here.
		if(m_ColorList.size() > 20)
			m_ColorList.remove(0);

		if(m_ThreeMoveAvgColorList.size() > 20)
			m_ThreeMoveAvgColorList.remove(0);

		if(m_CutAvgColorList.size() > 20)
			m_CutAvgColorList.remove(0);
		
		if(m_TimeList.size() > 20)
			m_TimeList.remove(0);
	}
	
	// 프래시 불을 키는 함수.
	public static void setOnLight(Camera mCamera)
	{
		if(mCamera != null)
		{
			try
			{
				Camera.Parameters params = mCamera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                
                // The torch is set only when the device reports flash modes. Any camera exception
                // leaves the flash as it was.
                if(flashModes != null && flashModes.size() > 0)
                {
                	params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                	mCamera.setParameters(params);
                }
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	// 프래시 불을 끄는 함수.
	public static void setOffLight(Camera mCamera)
	{
		if(mCamera != null)
		{
			try
			{
				Camera.Parameters params = mCamera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                
                if(flashModes != null && flashModes.size() > 0)
                {
                	params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                	mCamera.setParameters(params);
                }
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	// Y(밝기) 값만 일정 간격으로 읽어 평균을 구한다.
	public float decodeYUV420SP_y(byte[] yuv420sp, int width, int height, int sideX, int sideY)
	{
		float average=0;
		int sum=0;
		
		int j;
		int i;
		
		// In YUV420SP the first width*height bytes are the Y plane, so this indexes the Y value of
		// column sideX on row sideY.
		int sPos = width * sideY + sideX;
		
		for (j = sideY; j < height - sideY; j+=2) 
		{
			for (i = sideX; i < width - sideX; i++, sPos++) 
			{	
				// 겹치는 픽셀을 줄이기 위해 10픽셀마다 1개의 픽셀값만 가지고 온다.
				if(i%10 <= 0)
				{
					// Masks the signed byte to 0..255 and subtracts the luma black level of 16.
					int y = (0xff & yuv420sp[sPos]) - 16;
	
					average+=y;
					sum++;
				}
			}
			
			// Skips the right margin of this row and the left margin of the next, then the whole
			// next row, landing at column sideX of row j+2.
			sPos += sideX * 2;
			sPos += width;
		}

		// Mean times 100: samples of 100 and 120 give 84 and 104, mean 94, result 9400. With no
		// sample, sum is 0 and the result is NaN.
		return average/sum*100;
	}
}
