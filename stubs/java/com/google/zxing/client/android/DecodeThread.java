// Stand-in for zxing's Barcode Scanner classes (com.google.zxing.client.android), which were never
// published as a library; decoding is handed to the served zxing core (see README).
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisalio.soltatix.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own looper: R.id.decode (arg1 width, arg2 height, obj the frame)
 * answers the screen's handler with R.id.decode_succeeded (obj the Result) or R.id.decode_failed;
 * R.id.quit ends the thread.
 */
public final class DecodeThread extends Thread {
    private final CaptureActivityHandler.ICaptureActivity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /** Null formats or character set mean all formats and the default character set. */
    public DecodeThread(CaptureActivityHandler.ICaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                        String characterSet, ResultPointCallback resultPointCallback) {
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (resultPointCallback != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        }
        reader.setHints(hints);
    }

    /** Waits until the thread's looper runs. */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = activity.buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                reader.reset();
            }
        }
        Handler screen = activity.getHandler();
        if (screen != null) {
            if (result != null) {
                // zxing's own decode handler also attaches a barcode thumbnail bundle here; this
                // message carries only the Result.
                Message.obtain(screen, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(screen, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
