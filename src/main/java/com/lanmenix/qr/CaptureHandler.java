package com.lanmenix.qr;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.callback.ScanResultListener;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lanmenix.easytong.xibeishida.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * The scan loop: once the preview runs, frames go one by one to the decode thread; a decoded result
 * goes to the ScanResultListener, and decoding stops until R.id.restart_preview comes.
 */
public final class CaptureHandler extends Handler {
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final CameraManager cameraManager;
    private final ScanResultListener listener;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    public CaptureHandler(String characterSet, CameraManager cameraManager, ScanResultListener listener) {
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;
        this.listener = listener;
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), characterSet);
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == DECODE_SUCCEEDED) {
            state = State.SUCCESS;
            listener.onScanResult((Result) message.obj);
        } else if (message.what == DECODE_FAILED && state == State.PREVIEW) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits half a second at most: the decode thread ends soon after it is told to quit
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeCallbacksAndMessages(null);
    }

    // A restart that comes while decoding is already running does nothing
    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    private final class DecodeHandler extends Handler {
        private final MultiFormatReader reader = new MultiFormatReader();

        DecodeHandler(Looper looper, String characterSet) {
            super(looper);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what != DECODE) return;
            byte[] data = (byte[]) message.obj;
            int width = message.arg1;
            int height = message.arg2;
            Result result = null;
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    0, 0, width, height, false);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // No readable code in this frame
            } finally {
                reader.reset();
            }
            if (result != null) {
                Message.obtain(CaptureHandler.this, DECODE_SUCCEEDED, result).sendToTarget();
            } else {
                CaptureHandler.this.sendEmptyMessage(DECODE_FAILED);
            }
        }
    }
}
