package com.brisalio.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

public class GraphicsUtil {

    public enum Scale {
        SCALE_FULL,
        SCALE_256x256,
        SCALE_512x512,
        SCALE_1024x1024,
        SCALE_2048x2048,
        SCALE_4096x4096;

        public static Scale largestSafeScale() {

            // The square root of the pixel budget is the largest square side that fits, e.g.
            // 4,000,000 pixels gives 2000, which picks SCALE_1024x1024.
            int maxNumTextures = (int) Math.sqrt(BitmapCache.getMaxImageBitmapPixels());
            if (maxNumTextures < 512) {
                return Scale.SCALE_256x256;
            } else if (maxNumTextures < 1024) {
                return Scale.SCALE_512x512;
            } else if (maxNumTextures < 2048) {
                return Scale.SCALE_1024x1024;
            } else if (maxNumTextures < 4096) {
                return Scale.SCALE_2048x2048;
            } else {
                return Scale.SCALE_4096x4096;
            }

        }
    }

    @Nullable
    public static Bitmap getScaledBitmap(Context context, @Nullable File input, Scale scale) {

        if (input == null) {
            return null;
        }

        Bitmap output = null;
        File scaledFile = input;

        // First check the cache for a scaled version of the file.  If it doesn't exist
        // manually down-sample the bitmap and cache the result in the file cache
        File fileCache = FileCache.cacheDir(context);
        switch (scale) {
            case SCALE_256x256:
                scaledFile = new File(fileCache, nameWithSuffix(input, "256"));
                break;
            case SCALE_512x512:
                scaledFile = new File(fileCache, nameWithSuffix(input, "512"));
                break;
            case SCALE_1024x1024:
                scaledFile = new File(fileCache, nameWithSuffix(input, "1024"));
                break;
            case SCALE_2048x2048:
                scaledFile = new File(fileCache, nameWithSuffix(input, "2048"));
                break;
            case SCALE_4096x4096:
                scaledFile = new File(fileCache, nameWithSuffix(input, "4096"));
                break;
        }

        // An existing cache file is trusted as already scaled and is not compared against the
        // input's timestamp.
        if (!scaledFile.exists()) {
            // the scaled file doesn't exist, let's create one
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inScaled = false;
            BitmapFactory.decodeFile(input.getAbsolutePath(), opts);
            int maxDimension = 4096;
            switch (scale) {
                case SCALE_256x256: maxDimension = 256; break;
                case SCALE_512x512: maxDimension = 512; break;
                case SCALE_1024x1024: maxDimension = 1024; break;
                case SCALE_2048x2048: maxDimension = 2048; break;
            }
            int scaleFactor = 1;
            // Search for the smallest integer divisor that brings both dimensions within
            // maxDimension, e.g. 5000x3000 at 1024 gives 5 (1000x600). The decoder may round
            // inSampleSize down to a power of two, so the decoded bitmap can be larger than this.
            while (opts.outWidth/scaleFactor > maxDimension || opts.outHeight/scaleFactor > maxDimension) {
                scaleFactor++;
            }
            // A factor of 1 means the original already fits, so no cached copy is written and the
            // original file is decoded below.
            if (scaleFactor > 1) {
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = scaleFactor;
                // Each OutOfMemoryError retries with the next larger sample size; after 14 the
                // loop gives up and output stays null, so nothing is written to the cache.
                for (;opts.inSampleSize < 15;opts.inSampleSize++) {
                    try {
                        output = BitmapFactory.decodeFile(input.getAbsolutePath(), opts);
                        break;
                    } catch(OutOfMemoryError e) {
                        // try a bigger scale factor
                    }
                }
                if (output != null) {
                    try {
                        // The stream is closed only on success; if compress throws, it stays open
                        // until collected.
                        FileOutputStream scaledFileOutput = new FileOutputStream(scaledFile);
                        // PNG keeps the alpha channel; the quality value of 80 only affects JPEG.
                        if (output.hasAlpha()) {
                            output.compress(Bitmap.CompressFormat.PNG, 80, scaledFileOutput);
                        } else {
                            output.compress(Bitmap.CompressFormat.JPEG, 80, scaledFileOutput);
                        }
                        scaledFileOutput.close();
                    } catch (IOException e) {
                        TristanLogger.error(e);
                    }
                }
            } else {
                // no down-sampling needed, use the original file
                scaledFile = input;
            }
        }

        if (output != null) {
            return output;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Density scaling is applied only for SCALE_FULL; scaled variants are decoded at their
        // stored pixel size.
        opts.inScaled = scale == Scale.SCALE_FULL;
        // The decoded file is either a cached copy already at target size or the original when no
        // down-sampling was needed, so sampling starts from the default and only grows after an
        // OutOfMemoryError.
        for (;opts.inSampleSize < 15;opts.inSampleSize++) {
            try {
                output = BitmapFactory.decodeFile(scaledFile.getAbsolutePath(), opts);
                return output;
            } catch(OutOfMemoryError e) {
                // try a bigger scale factor
            }
        }

        return null;
    }

    /**
     * Replaces the last extension with the size suffix, e.g. "photo.jpg" with "512" becomes
     * "photo.512.img"; a name without a dot keeps its whole name. Files that differ only in
     * directory or extension share one cache name.
     */
    private static String nameWithSuffix(File file, String suffix) {
        String filename = file.getName();
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex >= 0) {
            filename = filename.substring(0, dotIndex);
        }
        filename += "." + suffix + ".img";
        return filename;
    }

    /**
     * Processors run in the given order on the same bitmap, transform and rect, so later ones see
     * the changes made by earlier ones.
     */
    public static IBitmapPostProcessor chainProcessors(final IBitmapPostProcessor... processors) {
        return new IBitmapPostProcessor() {
            @Override
            public void postprocess(Bitmap bm, Matrix m, Rect r) {
                // Loop through the given processors, passing the bitmap and transform between them.
                for (IBitmapPostProcessor processor : processors) {
                    processor.postprocess(bm, m, r);
                }
            }
        };
    }

    private static Bitmap decodeAndPostprocessBitmapAtLeast(IBitmapLoader loader, IBitmapPostProcessor postprocessor, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        options.inPurgeable = true;
        options.inInputShareable = true;

        // With inJustDecodeBounds set this call only fills outWidth and outHeight; its return
        // value is ignored.
        loader.decodeBitmapWithOptions(options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSizeAtLeast(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Decode the bitmap and run the postprocessor.
        Matrix postprocessTransform = new Matrix();
        Bitmap unprocessedBm = loader.decodeBitmapWithOptions(options);
        Bitmap processedBitmap = postprocessBitmap(postprocessor, unprocessedBm, postprocessTransform);
        return processedBitmap;
    }

    public static Bitmap decodeBitmapAtLeast(IBitmapLoader loader, IBitmapPostProcessor postprocessor, int reqWidth, int reqHeight) {
        // The loader runs first so its orientation transform is in place before the caller's
        // processor, such as a center crop, maps the rect through it.
        return decodeAndPostprocessBitmapAtLeast(loader, chainProcessors(loader, postprocessor), reqWidth, reqHeight);
    }

    public static Bitmap decodeBitmapAtLeast(IBitmapLoader loader, int reqWidth, int reqHeight) {
        return decodeAndPostprocessBitmapAtLeast(loader, loader, reqWidth, reqHeight);
    }

    public static Bitmap decodeBitmapAtLeast(Context context, Uri uri, int reqWidth, int reqHeight) {
        return decodeBitmapAtLeast(new UriBitmapLoader(context, uri), reqWidth, reqHeight);
    }

    public static Bitmap decodeBitmapAtLeast(File file, int reqWidth, int reqHeight) {
        return decodeBitmapAtLeast(new FileBitmapLoader(file), reqWidth, reqHeight);
    }

    private static Bitmap decodeAndPostprocessBitmapInside(IBitmapLoader loader, IBitmapPostProcessor postprocessor, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        options.inPurgeable = true;
        options.inInputShareable = true;

        loader.decodeBitmapWithOptions(options);

        // Determine the appropriate inSampleSize.
        int inSampleSize = 1;
        float sampleSizeFactor = 1;
        float desiredWidthFactor = (float) options.outWidth / (float) reqWidth;
        float desiredHeightFactor = (float) options.outHeight / (float) reqHeight;
        if (desiredWidthFactor >= desiredHeightFactor) {
            // Subtracting 0.5 before rounding rounds down the larger ratio, so the sampled bitmap
            // never ends up smaller than the requested box: a ratio of 3.4 gives 3, and 3.6 also
            // gives 3.
            sampleSizeFactor = desiredWidthFactor - 0.5f;
        } else {
            sampleSizeFactor = desiredHeightFactor - 0.5f;
        }
        inSampleSize = Math.max(1, Math.round(sampleSizeFactor));
        options.inSampleSize = inSampleSize;

        // Set up the post-decode transform.
        float outputScale = inSampleSize / Math.max(desiredWidthFactor, desiredHeightFactor);
        Matrix postprocessTransform = new Matrix();
        postprocessTransform.setScale(outputScale, outputScale);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Decode the bitmap and run the postprocessor.
        Bitmap unprocessedBm = loader.decodeBitmapWithOptions(options);
        return postprocessBitmap(postprocessor, unprocessedBm, postprocessTransform);
    }

    public static Bitmap decodeBitmapInside(IBitmapLoader loader, IBitmapPostProcessor postprocessor, int reqWidth, int reqHeight) {
        return decodeAndPostprocessBitmapInside(loader, chainProcessors(loader, postprocessor), reqWidth, reqHeight);
    }

    public static Bitmap decodeBitmapInside(IBitmapLoader loader, int reqWidth, int reqHeight) {
        return decodeAndPostprocessBitmapInside(loader, loader, reqWidth, reqHeight);
    }

    public static Bitmap decodeBitmapInside(File file, int reqWidth, int reqHeight) {
        return decodeBitmapInside(new FileBitmapLoader(file), reqWidth, reqHeight);
    }

    public static Bitmap decodeBitmapWithDensity(File file, int density) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDensity = density;
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }

    public static Bitmap postprocessBitmap(IBitmapPostProcessor postprocessor, @Nullable Bitmap unprocessedBm, Matrix transform) {
        // A loader that could not open or decode its source gives null, which stays null.
        if (unprocessedBm == null) {
            return null;
        }

        // First, determine the rect to use for cropping.
        Rect postprocessRect = new Rect(0, 0, unprocessedBm.getWidth(), unprocessedBm.getHeight());
        postprocessor.postprocess(unprocessedBm, transform, postprocessRect);

        // No work to be done if the post-processor didn't actually do anything.
        if (transform.isIdentity() &&
            postprocessRect.left == 0 &&
            postprocessRect.top == 0 &&
            postprocessRect.right == unprocessedBm.getWidth() &&
            postprocessRect.bottom == unprocessedBm.getHeight()) {
            return unprocessedBm;
        }

        Bitmap processedBitmap = Bitmap.createBitmap(unprocessedBm, postprocessRect.left, postprocessRect.top,
                postprocessRect.width(), postprocessRect.height(), transform, true);

        // Recycle the unprocessed bitmap.
        unprocessedBm.recycle();
        return processedBitmap;
    }

    private static int calculateInSampleSizeAtLeast(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw image height and width.
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        // An image that already fits both requested dimensions is decoded unsampled.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width.
            float heightFactor = (float) height / reqHeight;
            float widthFactor = (float) width / reqWidth;

            // Landscape images are sampled by height, others by width.
            if (width > height) {
                inSampleSize = Math.round(heightFactor);
            } else {
                inSampleSize = Math.round(widthFactor);
            }

        }

        return inSampleSize;
    }

    public interface IBitmapPostProcessor {
        void postprocess(Bitmap bm, Matrix inputTransform, Rect cropRect);
    }

    public static class CenterCropProcessor implements IBitmapPostProcessor {
        private float width, height;
        private boolean scale;

        public CenterCropProcessor(int width, int height) {
            this.width = width;
            this.height = height;
            scale = true;
        }

        /**
         * This stores width as the ratio and height as 1, so width / height equals the argument,
         * and no scaling is applied.
         */
        public CenterCropProcessor(float outWidthToHeightRatio) {
            this.width = outWidthToHeightRatio;
            this.height = 1;
            scale = false;
        }

        @Override
        public void postprocess(Bitmap bm, Matrix m, Rect r) {
            // Set the input rect to the bitmap's dimensions.
            RectF rect = new RectF(r);

            // Apply the image's inherent transform so that the rect is in the transformed bitmap's scale space.
            m.mapRect(rect);

            // Compute the ratio of the requested aspect ratio to the image's aspect ratio.  (Aspect ratio above 1.0 is wider than it is tall.)
            float idealAspectRatio = width / height;
            float imageAspectRatio = rect.width() / rect.height();

            // Adjust the rectangle to the center of the image based on which ratio is higher.
            if (idealAspectRatio > imageAspectRatio) {
                // The given aspect ratio is wider than the image, chop off the top and bottom
                float minimumIdealHeight = rect.width() / idealAspectRatio;
                float yAdjustment = (rect.height() - minimumIdealHeight) / 2;
                rect.set(rect.left, rect.top + yAdjustment, rect.right, rect.bottom - yAdjustment);
            } else if (idealAspectRatio < imageAspectRatio) {
                // The given aspect ratio is taller than the image, chop off the edges
                float minimumIdealWidth = rect.height() * idealAspectRatio;
                float xAdjustment = (rect.width() - minimumIdealWidth) / 2;
                rect.set(rect.left + xAdjustment, rect.top, rect.right - xAdjustment, rect.bottom);
            }

            // Scale the rect so that when transformed, its width and height are scaled to the given width and height.
            float downscaleFactor = Math.max(width / rect.width(), height / rect.height());

            // Invert matrix to translate between the image's space and the transformed space.
            Matrix tmp = new Matrix();
            // Mapping back through the inverse gives the crop in source pixels, which createBitmap
            // needs. Truncating to int can shave up to a pixel from each edge.
            m.invert(tmp);
            tmp.mapRect(rect);
            r.set((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);

            if (scale) {
                // This runs after the inverse is taken, so the crop rect does not depend on the
                // output scale.
                m.postScale(downscaleFactor, downscaleFactor);
            }
        }
    }

    public interface IBitmapLoader extends IBitmapPostProcessor {
        Bitmap decodeBitmapWithOptions(BitmapFactory.Options options);
    }

    public static class UriBitmapLoader implements IBitmapLoader {
        private Context context;
        private Uri uri;

        public UriBitmapLoader(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public Bitmap decodeBitmapWithOptions(BitmapFactory.Options options) {
            InputStream stream = null;
            try {
                // The result is null when the Uri cannot be opened or decoded; the opened stream
                // is closed once decoding finishes.
                stream = context.getContentResolver().openInputStream(uri);
                return BitmapFactory.decodeStream(stream, null, options);
            } catch (FileNotFoundException e)
            {}
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        @Override
        public void postprocess(Bitmap bm, Matrix m, Rect r) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"orientation"}, null, null, null);

            if (cursor == null) {
                // No information about the Uri
            }
            else {
                // Rotation is applied only when exactly one row comes back; providers without an
                // orientation column return no rotation.
                if(cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    int orientationDegrees = cursor.getInt(0);
                    m.postRotate(orientationDegrees);
                }

                cursor.close();
            }
        }
    }

    public static class FileBitmapLoader implements IBitmapLoader {
        private File file;

        public FileBitmapLoader(File file) {
            this.file = file;
        }

        @Override
        public Bitmap decodeBitmapWithOptions(BitmapFactory.Options options) {
            return BitmapFactory.decodeFile(file.getPath(), options);
        }

        @Override
        public void postprocess(Bitmap bm, Matrix m, Rect r) {
            try {
                // Determine the image orientation from the Exif data.
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                int exifOrient = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (exifOrient) {
                    // The values follow EXIF orientation 2 to 8: mirror, rotate 180, flip, and the
                    // transposed forms. Each is appended with a post-operation after any transform
                    // already in the matrix.
                    case 2: m.postScale(-1, 1); break;
                    case 3: m.postRotate(180); break;
                    case 4: m.postScale(1, -1); break;
                    case 5: m.postScale(1, -1); m.postRotate(90); break;
                    case 6: m.postRotate(90); break;
                    case 7: m.postScale(1, -1); m.postRotate(270); break;
                    case 8: m.postRotate(270); break;
                }
            } catch (IOException e) {
            }
        }
    }

}
