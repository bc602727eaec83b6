/*
 * Opens the camera when the surface is created, sizes the preview when the surface changes and
 * passes every preview frame to a MeasureModule. The module is built only in surfaceChanged and
 * starts stopped, so start must be called after each surface change. Before that, start, stop and
 * getState do nothing, and setState and the heart rate getters assume a module exists. Flash
 * control and teardown use the static light helpers of BaseMeasureModule.
 */
package com.elbemex.pro.cam;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class cam_surfaceview extends SurfaceView implements SurfaceHolder.Callback {

	private Context m_Context = null;
	private SurfaceHolder m_Holder = null;
	private Camera m_Camera = null;
	private Size m_CamSize = null;

	private MeasureModule m_CurrentMeasure = null;

	/**
	 * Runs for each preview frame; frames that arrive before a module exists are dropped.
	 */
	private PreviewCallback onPreView = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (m_CurrentMeasure != null)
				m_CurrentMeasure.PreviewFrame(data);
		}
	};

	private int mWidth = 0;
	private int mHeight = 0;

	public cam_surfaceview(Context context) {
		super(context);
		m_Context = context;

		m_Holder = getHolder();
		m_Holder.addCallback(this);
		m_Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Returns 0 when no module has been created yet.
	 */
	public int getState() {
		if (m_CurrentMeasure != null)
			return m_CurrentMeasure.getState();

		return 0;
	}

	public void setState(int iStatus) {
		m_CurrentMeasure.setState(iStatus);
	}

	public Camera getCamera() {
		return m_Camera;
	}

	public int getMaxHR() {
		return m_CurrentMeasure.getMaxHR();
	}

	public int getMinHR() {
		return m_CurrentMeasure.getMinHR();
	}

	public int getAvgHR() {
		return m_CurrentMeasure.getAvgHR();
	}

	public void start() {
		if (m_CurrentMeasure != null)
			m_CurrentMeasure.start();
	}

	public void stop() {
		if (m_CurrentMeasure != null)
			m_CurrentMeasure.stop();
	}

	public void onFlash() {
		BaseMeasureModule.setOnLight(m_Camera);
	}

	public void offFlash() {
		BaseMeasureModule.setOffLight(m_Camera);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			mWidth = width;
			mHeight = height;

			// The preview size can't change while the preview runs; startPreview below restarts it.
			m_Camera.stopPreview();
			Parameters p = m_Camera.getParameters();

			// Returns null when no supported size fits inside the surface bounds.
			m_CamSize = getBestPreviewSize(width, height, p);

			if (m_CamSize != null) {
				// A new module replaces any earlier one, so its lists and heart rate values start
				// empty again.
				m_CurrentMeasure = new MeasureModule(m_Context, m_CamSize.width, m_CamSize.height);
				p.setPreviewSize(m_CamSize.width, m_CamSize.height);
				m_Camera.setParameters(p);
			} else {
				// No supported size fits, so the module takes the surface dimensions while the
				// camera keeps its current preview size.
				m_CurrentMeasure = new MeasureModule(m_Context, mWidth, mHeight);
			}

			m_Camera.startPreview();
		} catch (Exception e) {
			Log.e("cam_surface-surfaceChanged/", e.toString());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() opens the first back-facing camera; if it returns null, the next call
			// throws and the exception is only logged.
			m_Camera = Camera.open();
			m_Camera.setPreviewDisplay(holder);

			Parameters p = m_Camera.getParameters();

			m_Camera.setParameters(p);

			m_Camera.setPreviewCallback(onPreView);
		} catch (Exception e) {
			Log.e("cam_surface-surfaceCreated/", e.toString());
		}
	}

	// largest supported preview size that fits within the given bounds
	private Size getBestPreviewSize(int width, int height, Parameters parameters) {
		Size result = null;

		for (Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					// With bounds 1000x800, both 640x480 (307200) and 800x600 (480000) fit, so
					// 800x600 wins, and 1280x720 is excluded by width; equal areas keep the
					// earlier size.
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						result = size;
				}
			}
		}

		return result;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		BaseMeasureModule.setOffLight(m_Camera);

		if (m_Camera != null) {
			m_Camera.stopPreview();
			// Removing the callback before release stops frames from reaching the module, and
			// nulling the field makes the next surfaceCreated open a new camera.
			m_Camera.setPreviewCallback(null);
			m_Camera.release();
			m_Camera = null;
		}
	}
}
