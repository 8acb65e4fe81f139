package com.brisalio.autour;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The device's camera for Robolectric (robolectric.properties names it), whose own delivers empty
 * pictures: a taken picture is a JPEG of a plain scene (sky over sand with a dark red jar), 640 x
 * 480 as the sensor sees it (upright once turned by the sensor's orientation, 90 degrees), to the
 * shutter, raw and JPEG callbacks as the device calls them. Its preview frames (NV21) show what is
 * held before it: a QR code (show), about half the frame's height, in their middle.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Passing null for the JPEG callback keeps the base shadow from handing over its empty
        // picture; shutter and raw callbacks still run first, in the device's order.
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            jpeg.onPictureTaken(picture(), camera);
        }
    }

    /**
     * Drawn landscape, as the sensor sees it. The 160-wide sand strip on the right and the jar at
     * 300..500 by 180..300 become sand below and a jar above once turned 90 degrees.
     */
    static byte[] picture() {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(0xE0C890));
        g.fillRect(480, 0, 160, 480);
        g.setColor(new Color(0x8B2500));
        g.fillOval(300, 180, 200, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writing to memory is not expected to fail; an IOException is rethrown unchecked so
            // callers need not declare it.
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** What is held before the camera, as luminance (a square of sceneSize), or null. */
    static byte[] scene;
    private static int sceneSize;

    /** Holds a QR code of this text before the camera (with a light margin); "" takes it away. */
    static void show(String text) throws WriterException {
        if (text.isEmpty()) {
            scene = null;
            return;
        }
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        sceneSize = code.getWidth() + 8;
        scene = new byte[sceneSize * sceneSize];
        for (int y = 0; y < sceneSize; y++) {
            for (int x = 0; x < sceneSize; x++) {
                // Four light modules on each side; only the inner square reads the code, shifted
                // back by 4.
                boolean dark = x >= 4 && y >= 4 && x < sceneSize - 4 && y < sceneSize - 4 && code.get(x - 4, y - 4);
                // 16 and 235 are black and white in the studio-range luma that NV21 carries.
                scene[y * sceneSize + x] = (byte) (dark ? 16 : 235);
            }
        }
    }

    /** A preview frame of this size (NV21): the scene in its middle, filling about half its height. */
    static byte[] frame(Camera.Size size) {
        // NV21 is a full-size Y plane, then interleaved V/U at quarter resolution, so half as many
        // bytes again. A fill of 128 leaves the chroma neutral, so the frame is grey.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // The largest whole scale that fits the scene into half the height, at least 1. For
        // example, a 29-wide scene in 640 x 480 gives 240 / 29 = 8: a 232-pixel square at left
        // 204, top 124.
        int scale = Math.max(1, size.height / 2 / sceneSize);
        int left = (size.width - sceneSize * scale) / 2;
        int top = (size.height - sceneSize * scale) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int sx = (x - left) / scale;
                int sy = (y - top) / scale;
                // x >= left and y >= top are checked separately because integer division truncates
                // toward zero: x = left - 3 with scale 8 gives sx 0, not -1.
                boolean inScene = x >= left && y >= top && sx < sceneSize && sy < sceneSize;
                // Only luma is written; 200 makes a light surround outside the scene.
                frame[y * size.width + x] = inScene ? scene[sy * sceneSize + sx] : (byte) 200;
            }
        }
        return frame;
    }
}
