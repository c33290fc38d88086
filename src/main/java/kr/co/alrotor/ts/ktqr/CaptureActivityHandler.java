/*
 * Drives a decode loop across two threads: this handler runs on the main looper, and a private
 * HandlerThread runs decodeHandler. Each frame request names decodeHandler, so the camera's
 * one-shot callback delivers the frame there; decode then posts success or failure back here.
 * Failure asks for the next frame, while success hands the Result to the activity and asks for
 * none, so the loop pauses until MSG_RESTART_PREVIEW arrives. The camera must already be
 * previewing when this object is built, since requestPreviewFrame ignores calls otherwise and the
 * first request would be lost.
 */
package kr.co.alrotor.ts.ktqr;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import kr.co.alrotor.ts.trace.Tracer;

/**
 * Runs the scan loop of the QR screen: each preview frame is decoded on a decode thread; a code
 * goes to the activity, a frame without one asks for the next frame.
 */
public final class CaptureActivityHandler extends Handler implements CameraConst {

    private final QRScanActivity activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * Cleared by quitSynchronously; after that, late success or failure messages are dropped
     * instead of reaching the activity or asking for frames.
     */
    private boolean running = true;

    public CaptureActivityHandler(QRScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;

        final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        // Only decodeHandler captures the reader, so it is used on the decode thread alone.
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        decodeThread = new HandlerThread("QRDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode(reader, (byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };

        restartPreviewAndDecode();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result result = null;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    CameraManager.get().buildLuminanceSource(data, width, height)));
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Runs whether or not a code was found, clearing the reader's state before the next
            // frame.
            reader.reset();
        }
        if (result != null) {
            Tracer.d("decoded " + result.getText());
            obtainMessage(MSG_DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(MSG_DECODE_FAILED);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        switch (msg.what) {
            case MSG_RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            case MSG_DECODE_SUCCEEDED:
                activity.handleDecode((Result) msg.obj, null);
                break;
            case MSG_DECODE_FAILED:
                // The failed frame is dropped and a new one-shot request is made, so the loop
                // keeps going one frame at a time.
                CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
                break;
        }
    }

    private void restartPreviewAndDecode() {
        CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
        activity.drawViewfinder();
    }

    /**
     * Stops the loop and waits for the decode thread to end.
     */
    public void quitSynchronously() {
        running = false;
        decodeThread.quit();
        try {
            // Waits at most 500 ms; an interrupt just ends the wait.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue shutting down
        }
        // Clears messages already queued on the main looper, so none of them is handled after
        // shutdown.
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
        removeMessages(MSG_RESTART_PREVIEW);
    }
}
