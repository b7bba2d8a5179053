/*
 * Abstract SurfaceView base that opens the front camera, shows its preview on this view's own
 * surface and hands each preview frame to subclasses on a background thread. The surface callbacks
 * drive the lifecycle: surfaceCreated and surfaceChanged forward to the abstract hooks, a later
 * surfaceChanged re-attaches the preview, and surfaceDestroyed tears everything down. startPreview
 * builds the worker HandlerThread and Handler before it opens and configures the camera, so the
 * handler is ready when the camera callback starts delivering frames. The camera, its parameters
 * and the handler are shared by the camera callback, the worker thread and UI calls, and the
 * instance lock keeps frame processing and releaseCamera apart.
 */
package com.netease.nis.alivedetected.preview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.util.DeviceUtils;
import com.netease.nis.alivedetected.util.ReportManager;
import com.netease.nis.basesdk.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public abstract class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public SurfaceHolder surfaceHolder;
    public Camera camera;
    /**
     * Parameters last applied in startPreview, or the ones read from the camera if applying
     * failed; the worker reads the preview width and height from it for every frame.
     */
    public Camera.Parameters cameraParameters;
    public HandlerThread handlerThread;
    public Handler handler;
    /**
     * Set false after the first surfaceChanged; only later changes stop the preview and restart it
     * on the surface.
     */
    public boolean isFirstSurface = true;

    public CameraPreviewView(Context context) {
        super(context);
        initHolder();
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }

    public CameraPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHolder();
    }

    /**
     * Each constructor calls this, so surfaceCreated, surfaceChanged and surfaceDestroyed on this
     * view's own holder reach the methods below.
     */
    public final void initHolder() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * Synchronized on the instance, the lock the worker holds while handing a frame on, so release
     * and frame processing never overlap. Each step is tried on its own so one failure still lets
     * the others run, and camera is nulled at the end so repeated calls do nothing.
     */
    public final synchronized void releaseCamera() {
        if (camera != null) {
            try {
                // Clearing the callback first stops new frames being queued while the camera shuts
                // down.
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }

    }

    // 返回相机参数
    public Camera.Parameters getParameters() {
        // Returns null when no camera is open; otherwise reads the current parameters from the
        // camera, not the cached cameraParameters field.
        Camera.Parameters parameters = null;
        if (camera != null) {
            parameters = camera.getParameters();
        }
        return parameters;
    }

    // 准备工作，由子类实现
    public abstract void onPrepare();

    // sufaceView 创建
    public abstract void onSurfaceCreated();

    // sufaceView 变化
    public abstract void onSurfaceChanged();

    // 摄像头回调的原始数据
    public abstract void onPreviewFrame(Camera camera, byte[] data, int width, int height);

    // 预览停止后回调
    public abstract void onPreviewStopped();

    // sufaceView 销毁
    public abstract void onSurfaceDestroyed();

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Null buffers, and frames arriving before startPreview has built the handler, are
        // dropped.
        if (data == null || handler == null) {
            return;
        }
        // 子线程处理
        Bundle frameData = new Bundle();
        frameData.putByteArray("data", data);
        Message message = Message.obtain();
        message.what = 11;
        message.setData(frameData);
        // Only one message of code 11 waits in the queue at a time: if one is still pending, this
        // frame is dropped, so slow processing skips frames rather than letting them pile up.
        // Nothing is sent once the thread has quit or been interrupted.
        if (handlerThread != null && handlerThread.isAlive() && !handlerThread.isInterrupted() && !handler.hasMessages(11)) {
            handler.sendMessage(message);
        }
    }

    public void startPreview() {
        //报告当心环境：root
        if (DeviceUtils.isRoot()) {
            // Root is only reported and logged; the preview still starts.
            ReportManager.getInstance().report("10", AliveDetector.mToken, "10", "当心，当前为Root环境", "");
            Logger.e("当心，当前为Root环境");
        }
        //报告当心环境：相机被hook
        boolean isCameraHooked = false;
        // Looks up the Xposed helper class through the system class loader and checks whether its
        // static methodCache map has any key containing "Camera". If the class or field is absent,
        // or a key is not a String, the exception is caught and the flag stays false.
        try {
                Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedHelpers");
                Field field = clazz.getDeclaredField("methodCache");
                field.setAccessible(true);
                if (field.get(null) instanceof Map &&
                        ((Map) field.get(null)).keySet().size() > 0) {
                    for (Object method : ((Map) field.get(null)).keySet()) {
                        if (((String) method).contains("Camera")) {
                            isCameraHooked = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A detected hook reports and returns before onPrepare, so no worker thread is created
            // and no camera is opened.
            if (isCameraHooked){
                ReportManager.getInstance().report("10",AliveDetector.mToken,"10","当心，相机可能被Hook了","");
                Logger.e("当心，相机可能被Hook了");
                return;
            }

        Logger.d("CameraPreview", "==============startPreview==============");

        onPrepare();
        handlerThread = new HandlerThread("work");
        handlerThread.start();
        // The worker runs on the HandlerThread's looper; each message carries one frame's bytes
        // under the "data" key.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    Bundle bundle = msg.getData();
                    if (!bundle.containsKey("data")) {
                        return;
                    }
                    byte[] data = bundle.getByteArray("data");
                    // Holds the lock of releaseCamera, so no frame runs on a released camera.
                    synchronized (CameraPreviewView.this) {
                        if (data != null && camera != null) {
                            // Width and height come from cameraParameters, so they match the
                            // preview size chosen in startPreview; any exception from the subclass
                            // is caught and printed, so the worker keeps handling later frames.
                            onPreviewFrame(camera, data, cameraParameters.getPreviewSize().width, cameraParameters.getPreviewSize().height);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Camera setup runs only while no camera is held; a call with a camera already open only
        // rebuilds the worker.
        if (camera == null) {
            releaseCamera();

            int frontCameraId = DeviceUtils.getFrontCameraId();
            try {
                // An open failure is reported with the camera id appended to the message, and the
                // method returns with camera still null.
                camera = Camera.open(frontCameraId);
                Logger.d("CameraPreview", "frontCameraId:" + frontCameraId);
            } catch (RuntimeException e) {
                ReportManager.getInstance().report("7", AliveDetector.mToken, "", e.getMessage() + frontCameraId, "");
                Logger.e("CameraPreview", "open camera failed:" + e.getMessage());
                return;
            }
            // 根据屏幕方向设置预览方向
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(frontCameraId, info);
            // Converts the display rotation constant to degrees, 0 when upright.
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            int degrees = 0;
            if (rotation == Surface.ROTATION_90) {
                degrees = 90;
            } else if (rotation == Surface.ROTATION_180) {
                degrees = 180;
            } else if (rotation == Surface.ROTATION_270) {
                degrees = 270;
            }
            int result;
            // Front camera with sensor orientation 270 on a display at ROTATION_0: (360 - 270 %
            // 360) % 360 = 90. Back camera with orientation 90 on a display at ROTATION_90: (90 -
            // 90 + 360) % 360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (360 - (info.orientation + degrees) % 360) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
            Logger.i("preview", "result is" + result);
            camera.setDisplayOrientation(result);
            try {
                Camera.Parameters parameters = camera.getParameters();
                // Stored before any change so the worker has a size to read even if applying the
                // new parameters below fails.
                cameraParameters = camera.getParameters();
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                // Picks a size for the measured view dimensions; when getOptimalSize gives null,
                // the camera's current preview size is kept.
                Camera.Size previewSize = DeviceUtils.getOptimalSize(previewSizes, true,getMeasuredWidth(),getMeasuredHeight());
                if (previewSize != null) {
                    Logger.d("CameraPreview", "surfaceView width:" + getWidth() + " surfaceView height:" + getHeight() + " choose width:" + previewSize.width + " choose height:" + previewSize.height);
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }
                List<Camera.Size> picSizes = parameters.getSupportedPictureSizes();
                Camera.Size picSize = DeviceUtils.getOptimalSize(picSizes, true,getMeasuredWidth(),getMeasuredHeight());
                if (picSize != null) {
                    Logger.d("CameraPreview", "surfaceView width:" + getWidth() + " surfaceView height:" + getHeight() + " choose picture width:" + picSize.width + " choose picture height:" + picSize.height);
                    parameters.setPictureSize(picSize.width, picSize.height);
                }
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else {
                    Logger.d("不支持自动对焦");
                }
                // Frames reach onPreviewFrame in NV21 only if setParameters below succeeds.
                parameters.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(parameters);
                cameraParameters = parameters;
            } catch (Exception e) {
                ReportManager.getInstance().report("7", AliveDetector.mToken, "", "setParameters" + e.getMessage(), "");
                e.printStackTrace();
            }
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                ReportManager.getInstance().report("7", AliveDetector.mToken, "", "setPreviewDisplay" + e.getMessage(), "");
                Logger.e("CameraPreview", "setPreviewDisplay failed:" + e.getMessage());
                return;
            }
            // The callback is set before the preview starts so the first frames reach
            // onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    /**
     * Releases the camera first so no new frames arrive, then quits the worker and drops any
     * queued frame before telling the subclass. If startPreview never built a worker, only the
     * camera is released and onPreviewStopped is not called.
     */
    public void stopPreview() {
        Logger.d("CameraPreview", "==============stopPreview==============");
        releaseCamera();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread.interrupt();
            handler.removeCallbacksAndMessages(null);
            onPreviewStopped();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d("CameraPreview", "==============surfaceChanged==============");
        // On the first change after creation nothing is restarted; later changes stop the preview
        // and attach it again to the holder along with the frame callback.
        if (!isFirstSurface && surfaceHolder.getSurface() != null) {
            try {
                // With no camera this throws; the error is logged and the restart below checks for
                // null.
                camera.stopPreview();
            } catch (Exception e) {
                Logger.e("CameraPreview", "refreshCamera:" + e.getMessage());
            }
            try {
                if (camera != null) {
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                }
            } catch (IOException e) {
                Logger.e("CameraPreview", "refreshCamera:" + e.getMessage());
            }
        }
        onSurfaceChanged();
        isFirstSurface = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d("CameraPreview", "==============surfaceCreated==============");
        onSurfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d("CameraPreview", "==============surfaceDestroyed==============");
        // After removal, later surface events on this holder no longer reach this view.
        holder.removeCallback(this);
        stopPreview();
        onSurfaceDestroyed();
    }
}
