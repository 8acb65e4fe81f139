package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisalio.soltatix.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecodeThreadTest {

    /** Plays the scanning screen's part, as CameraView does: the preview frame is decoded whole. */
    private static class Screen implements CaptureActivityHandler.ICaptureActivity, ViewfinderView.ICameraSizer {
        final List<Message> replies = new ArrayList<>();
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                replies.add(Message.obtain(message));
            }
        };
        final Rect preview;

        Screen(int width, int height) {
            preview = new Rect(0, 0, width, height);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
            return CameraManager.buildLuminanceSource(this, data, width, height, false);
        }

        @Override
        public Rect getFramingRect() {
            return preview;
        }

        @Override
        public Rect getFramingRectInPreview() {
            return preview;
        }

        Message awaitReply() throws InterruptedException {
            for (int i = 0; i < 500 && replies.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return replies.remove(0);
        }
    }

    @Test
    public void previewFrameWithQrCodeDecodesToItsTextAndABlankFrameFails() throws Exception {
        String uri = "x-autour-biblelands://stop/1234";
        BitMatrix qr = new QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 240, 240);
        int width = qr.getWidth();
        int height = qr.getHeight();
        byte[] frame = new byte[width * height * 3 / 2];
        byte[] blank = new byte[frame.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = qr.get(x, y) ? 0 : (byte) 255;
                blank[y * width + x] = (byte) 255;
            }
        }

        Screen screen = new Screen(width, height);
        DecodeThread thread = new DecodeThread(screen, null, null, null);
        thread.start();

        thread.getHandler().obtainMessage(R.id.decode, width, height, frame).sendToTarget();
        Message reply = screen.awaitReply();
        assertEquals(R.id.decode_succeeded, reply.what);
        assertEquals(uri, ((Result) reply.obj).getText());
        assertEquals(BarcodeFormat.QR_CODE, ((Result) reply.obj).getBarcodeFormat());

        thread.getHandler().obtainMessage(R.id.decode, width, height, blank).sendToTarget();
        assertEquals(R.id.decode_failed, screen.awaitReply().what);

        Message.obtain(thread.getHandler(), R.id.quit).sendToTarget();
        thread.join(2000);
        assertEquals(false, thread.isAlive());
    }
}
