/*
 * Decodes image files into bitmaps sized to fit inside or fill a requested box, and keeps them in
 * a byte-bounded cache shared through one singleton. `of` looks an entry up with `find`, falls
 * back to `loadUncached`, and stores the result with `put`. Entries hold bitmaps only weakly. Once
 * an entry has been idle for a second and every registered `ICleanup` agrees, it is disposed into
 * a soft-referenced pool sorted by byte size; on Honeycomb and later, decoding draws `inBitmap`
 * from that pool. All cache state is static: decoding is serialized on the shared `options` lock,
 * and most map and size changes happen under the instance lock.
 */
package com.brisalio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brisalio.threading.Flag;
import com.brisalio.threading.Notifier;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nullable;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BitmapCache
{

  /**
   * Returns the smaller of the EGL pbuffer limit found in the static block and the byte budget
   * expressed as pixels. The byte budget alone allows 100 MiB / 4 = 26,214,400 pixels.
   */
  public static int getMaxImageBitmapPixels()
  {
    return Math.min(MAX_IMAGE_BITMAP_PIXELS, MAX_IMAGE_BITMAP_BYTES / BYTES_PER_PIXEL);
  }

  /**
   * Only the static `instance` field calls this constructor, so every caller shares one cache.
   */
  private BitmapCache()
  {
    maxSize = DEFAULT_CACHE_SIZE;
    // Gives the decoder a 16 KiB scratch buffer. Because `options` is static, this buffer is
    // shared by every decode made under the `options` lock.
    options.inTempStorage = new byte[16384];
    options.inScaled = false; // Without setting this, Android scales all loads based on the density DPI of the device.
  }

  public static BitmapCache get()
  {
    return instance;
  }

  @Nullable
  public Bitmap loadUncached(File imageFile, int width, int height, boolean fitInside)
  {
    return loadUncached(imageFile, width, height, fitInside, Quality.FAST);
  }

  /**
   * Retries in two layers. Inside the `options` lock there are two decode attempts, and each
   * OutOfMemoryError doubles the sample size. If both fail, the lock is released, one cache entry
   * is purged, and the whole sequence repeats. Returns null only when nothing is left to purge.
   */
  @SuppressWarnings("SuspiciousMethodCalls")
  @Nullable
  public Bitmap loadUncached(File imageFile, int width, int height, boolean fitInside, Quality quality)
  {
    String path = imageFile.getAbsolutePath();
    while (true)
    {
      synchronized (options)
      {
        // The shared options keep the previous call's sample size, so it is reset before the
        // bounds-only pass.
        options.inSampleSize = 1;
        // A bounds-only decode fills `outWidth` and `outHeight` without allocating pixels; the
        // flag must be cleared again before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;

        if (quality.scaleWithSampleSize)
        {
          // Determine the sample size (1, 2, 4, 8 ...) to get to the
          // desired rect size, for optimal in-memory downscaling.
          int widthSampling = width == 0 ? 1 : options.outWidth / width;
          int heightSampling = height == 0 ? 1 : options.outHeight / height;
          options.inSampleSize = Math.max(1, fitInside ? Math.max(widthSampling, heightSampling) : Math.min(widthSampling, heightSampling));
        }

        // Determine the minimum sample size needed to keep the
        // loaded bitmap within the maximum image pixel count.
        int pixels = options.outWidth * options.outHeight;
        // For an 8000x6000 source, 48,000,000 / 26,214,400 gives ceil(1.83) = 2. Sample size
        // divides each side, so this keeps the result under the limit with margin.
        int minSamplingToLimitPixels = (int) Math.ceil(((double) pixels) / getMaxImageBitmapPixels());
        options.inSampleSize = Math.max(options.inSampleSize, minSamplingToLimitPixels);

        for (int i = 0; i < 2; ++i)
        {
          try
          {
            Bitmap bitmap;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
              // The pooled bitmap is sized from the full-resolution bounds. If decoding into it
              // yields null, the decode is repeated with a fresh allocation.
              options.inBitmap = findUnusedBitmap(options);
              Log.d(LOG_NAME, StringUtils.strf("Decoding bitmap for: %s at sample size %d, into bitmap: %s", imageFile.getName(), options.inSampleSize, options.inBitmap));
              bitmap = BitmapFactory.decodeFile(path, options);
              if (bitmap == null && options.inBitmap != null)
              {
                options.inBitmap = null;
                Log.d(LOG_NAME, StringUtils.strf("Decoding bitmap for: %s at sample size %d, new bitmap", imageFile.getName(), options.inSampleSize));
                bitmap = BitmapFactory.decodeFile(path, options);
              }
            }
            else // Before HONEYCOMB: no bitmap reuse.
            {
              Log.d(LOG_NAME, StringUtils.strf("Decoding bitmap for: %s at sample size %d", imageFile.getName(), options.inSampleSize));
              bitmap = BitmapFactory.decodeFile(path, options);
            }

            // Drops the returned bitmap from the unused pool, whether reused or new, so it cannot
            // be handed out as `inBitmap` while in use. It also prunes collected pool entries.
            removeUnusedBitmap(bitmap);

            // Fit-inside scales down when either side is too big; fill scales only when both sides
            // exceed the request. Zero or negative request sizes skip this step.
            if (bitmap != null && width > 0 && height > 0 && (fitInside ? (bitmap.getWidth() > width || bitmap.getHeight() > height) : (bitmap.getWidth() > width && bitmap.getHeight() > height)))
            {
              Log.d(LOG_NAME, StringUtils.strf("Down-scaling bitmap into desired size: %dx%d", width, height));
              // Determine the scaled size according to the actual bitmap.
              double widthSampling = ((double) bitmap.getWidth()) / width;
              double heightSampling = ((double) bitmap.getHeight()) / height;
              // Scales by the larger ratio for fit and the smaller for fill. For example, a
              // 1000x750 bitmap fit into 800x800 gives ratios 1.25 and 0.9375, so the output is
              // 800x600.
              if ((fitInside && widthSampling > heightSampling) || (!fitInside && widthSampling < heightSampling))
                bitmap = Bitmap.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight() / widthSampling), quality.scaleWithBilinearFilter);
              else
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / heightSampling), height, quality.scaleWithBilinearFilter);
            }
            if (bitmap != null)
              bitmap.prepareToDraw();
            return bitmap;
          }
          catch (OutOfMemoryError e)
          {
            Log.w(LOG_NAME, StringUtils.strf("Failed decoding %s, sample size %d (%s), will try bumping sample size.", imageFile.getName(), options.inSampleSize, e.toString()));
            // The doubled sample size persists into the second attempt because the `options` lock
            // is still held.
            options.inSampleSize *= 2;
          }
        }
      }

      // Purging takes the instance lock, so it runs outside the `options` block.
      if (!purgeOldestEntry())
        return null;
    }
  }

  /**
   * First drops cached entries whose bitmap is collected or recycled, letting `tryDispose` move
   * idle, approved entries into the pool. Then it returns the smallest pooled bitmap that is large
   * enough, since the pool is sorted ascending by byte size.
   */
  @Nullable
  private synchronized Bitmap findUnusedBitmap(BitmapFactory.Options options)
  {
    // Remove any "dead" bitmaps from the cache.
    {
      Iterator<AccessTimedBitmap> iterator = cachedBitmaps.values().iterator();
      while (iterator.hasNext())
      {
        AccessTimedBitmap accessTimedBitmap = iterator.next();

        // Ensure that we're not holding on to any now unused bitmaps.
        accessTimedBitmap.tryDispose();

        if (accessTimedBitmap.getValue() == null)
        {
          cacheSize -= accessTimedBitmap.key.size;
          iterator.remove();
        }
      }
    }

    {
      Iterator<SoftReference<AccessTimedBitmap>> iterator = unusedBitmaps.iterator();
      while (iterator.hasNext())
      {
        SoftReference<AccessTimedBitmap> accessTimedBitmapRef = iterator.next();
        AccessTimedBitmap accessTimedBitmap = accessTimedBitmapRef.get();
        Bitmap bitmap = accessTimedBitmap == null ? null : accessTimedBitmap.getValue();
        if (bitmap == null)
          iterator.remove();
        else
        {
          // The needed size is the full-resolution bounds at 4 bytes per pixel. A 1000x1000 image
          // needs 4,000,000 bytes, so a 1024x1024 ARGB bitmap of 4,194,304 bytes qualifies.
          if (getBitmapSize(bitmap) >= options.outWidth * options.outHeight * 4)
          {
            Log.w(LOG_NAME, StringUtils.strf("Reusing unused bitmap %s (previously: %s).", bitmap, accessTimedBitmap));
            // If the pooled bitmap is still its entry's live cache value, the entry is removed and
            // its bytes subtracted, so `find` cannot return pixels about to be overwritten.
            if (cachedBitmaps.get(accessTimedBitmap.key) == accessTimedBitmap)
            {
              cachedBitmaps.remove(accessTimedBitmap.key);
              cacheSize -= accessTimedBitmap.key.size;
            }
            return bitmap;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the allocated bytes using the most precise API available: allocation count from
   * KitKat, byte count from Honeycomb MR1, otherwise row bytes times height. Null counts as 0.
   */
  @SuppressWarnings({"deprecation", "SimplifiableIfStatement"})
  public static int getBitmapSize(@Nullable Bitmap bitmap)
  {
    if (bitmap == null)
      return 0;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      return bitmap.getAllocationByteCount();
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
      return bitmap.getByteCount();
    else
      return bitmap.getRowBytes() * bitmap.getHeight();
  }

  /**
   * Removes pool entries whose bitmap is gone and any entry holding this exact bitmap by identity.
   * A null argument only prunes.
   */
  private synchronized void removeUnusedBitmap(@Nullable Bitmap bitmap)
  {
    Iterator<SoftReference<AccessTimedBitmap>> iterator = unusedBitmaps.iterator();
    while (iterator.hasNext())
    {
      SoftReference<AccessTimedBitmap> accessTimedBitmapRef = iterator.next();
      AccessTimedBitmap accessTimedBitmap = accessTimedBitmapRef.get();
      Bitmap ref = accessTimedBitmap == null ? null : accessTimedBitmap.getValue();

      if (ref == null || ref == bitmap)
      {
        Log.w(LOG_NAME, StringUtils.strf("Removing unused bitmap: %s.", ref));
        iterator.remove();
      }
    }
  }

  /**
   * The entry is keyed by the requested size and mode, not the decoded size, so a later call with
   * the same arguments finds it.
   */
  @Nullable
  public Bitmap of(File imageFile, int width, int height, boolean fitInside, @Nullable ICleanup cleanup)
  {
    String path = imageFile.getAbsolutePath();
    Bitmap bitmap = find(path, width, height, fitInside, cleanup);
    // A recycled bitmap cannot be drawn, so it is treated as a miss and reloaded.
    if (bitmap == null || bitmap.isRecycled())
    {
      bitmap = loadUncached(imageFile, width, height, fitInside);
      if (bitmap != null)
        put(bitmap, path, width, height, fitInside, cleanup);
    }
    return bitmap;
  }

  @Nullable
  public Bitmap find(File imageFile, int width, int height, boolean fitInside, @Nullable ICleanup cleanup)
  {
    String path = imageFile.getAbsolutePath();
    return find(path, width, height, fitInside, cleanup);
  }

  /**
   * Removing and re-inserting moves the key to the end of the LinkedHashMap's insertion order. As
   * a result, iteration runs from least to most recently found, which is the order
   * `purgeOldestEntry` evicts in.
   */
  @Nullable
  public synchronized Bitmap find(String path, int width, int height, boolean fitInside, @Nullable ICleanup cleanup)
  {
    // `Key` equality ignores `size`, so this lookup key with size 0 matches the stored key.
    Key key = new Key(path, width, height, fitInside);
    AccessTimedBitmap accessTimedBitmap = cachedBitmaps.remove(key);
    if (accessTimedBitmap == null)
      return null;

    cachedBitmaps.put(key, accessTimedBitmap);
    return accessTimedBitmap.useValue(cleanup);
  }

  /**
   * Adds only when the bitmap fits the budget, evicting older entries first. If no space can be
   * made, the bitmap is simply not cached; `of` still returns it.
   */
  public void put(Bitmap bitmap, String path, int width, int height, boolean fitInside, @Nullable ICleanup cleanup)
  {
    int bitmapSize = getBitmapSize(bitmap);
    if (bitmapSize > DEFAULT_CACHE_SIZE)
      return;

    // The byte size travels with the key so eviction subtracts exactly what was added.
    Key key = new Key(path, width, height, fitInside).setSize(bitmapSize);
    synchronized (this)
    {
      Iterator<Map.Entry<Key, AccessTimedBitmap>> iterator = cachedBitmaps.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry<Key, AccessTimedBitmap> entry = iterator.next();
        AccessTimedBitmap accessTimedBitmap = entry.getValue();
        Bitmap value = accessTimedBitmap.valueRef.get();
        if (value == null)
        {
          // The percentage is computed in long because 100 * 41,943,040 exceeds the int range.
          Log.d(LOG_NAME, StringUtils.strf("Pruning zombie bitmap: %s; cache now: %d/%d bytes (%d%%).", accessTimedBitmap, cacheSize, DEFAULT_CACHE_SIZE, 100 * ((long) cacheSize) / DEFAULT_CACHE_SIZE));
          cacheSize -= entry.getKey().size;
          iterator.remove();
        }
      }
    }

    // The instance lock is released between checks because `purgeOldestEntryOnUiThread` may block
    // on the main thread. That thread needs this lock to run `purgeOldestEntry`.
    while (true)
    {
      synchronized (this)
      {
        if (cacheSize + bitmapSize <= maxSize)
          break;
      }
      if (!purgeOldestEntryOnUiThread())
      {
        Log.d(LOG_NAME, StringUtils.strf("No cache space for bitmap: %s, size: %d bytes, cache now: %d/%d bytes (%d%%).", key, bitmapSize, cacheSize, DEFAULT_CACHE_SIZE, 100 * ((long) cacheSize) / DEFAULT_CACHE_SIZE));
        return;
      }
    }
    synchronized (this)
    {
      cachedBitmaps.put(key, new AccessTimedBitmap(key, bitmap, cleanup));
      cacheSize += bitmapSize;
      Log.d(LOG_NAME, StringUtils.strf("Added bitmap: %s, cache now: %d / %d bytes (%d%%).", key, cacheSize, DEFAULT_CACHE_SIZE, 100 * ((long) cacheSize) / DEFAULT_CACHE_SIZE));
    }
  }

  /**
   * Keeps a large guard bitmap behind a SoftReference, recreating it when it was lost.
   *
   * @return true iff the memory-guard object exists.
   */
  private synchronized boolean ensureMemoryGuarded()
  {
    Bitmap guard = memoryGuard.get();
    if (guard != null)
      return true;
    try
    {
      Log.d(LOG_NAME, "Memory guard was lost, recreating it.");
      // The guard takes 1000 * 1000 * 4 = 4,000,000 bytes. Its SoftReference lets the collector
      // reclaim it under memory pressure before other allocations fail.
      guard = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
      guard.prepareToDraw();
      memoryGuard = new SoftReference<>(guard);
      return true;
    }
    catch (OutOfMemoryError e)
    {
      return false;
    }
  }

  /**
   * Runs the purge on the main thread and returns its result.
   */
  private boolean purgeOldestEntryOnUiThread()
  {
    // On the main thread the purge runs directly, because blocking here would stop the posted
    // runnable from ever running.
    if (Looper.myLooper() == Looper.getMainLooper())
      return purgeOldestEntry();

    final Notifier notifier = new Notifier();
    final Flag flag = new Flag(notifier);
    uiHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        flag.set(purgeOldestEntry());
      }
    });
    // Blocks the calling thread on the notifier, then reads the result the posted runnable stored
    // in the flag.
    notifier.block();
    return flag.get();
  }

  /**
   * Walks entries from least recently found and removes the first one `tryDispose` accepts. That
   * is either an entry idle for at least a second whose cleanups all agree, or one whose bitmap
   * was collected. Returns false when the cache is empty or no entry can be disposed.
   */
  private synchronized boolean purgeOldestEntry()
  {
    if (cachedBitmaps.isEmpty())
      return false;
    Iterator<Map.Entry<Key, AccessTimedBitmap>> iterator = cachedBitmaps.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<Key, AccessTimedBitmap> entry = iterator.next();
      AccessTimedBitmap atb = entry.getValue();
      if (atb.tryDispose())
      {
        cacheSize -= entry.getKey().getSize();
        Log.d(LOG_NAME, StringUtils.strf("Dropped from cache: %s (cache now: %d / %d bytes, %d%%).", entry.getKey(), cacheSize, DEFAULT_CACHE_SIZE, 100 * ((long) cacheSize) / DEFAULT_CACHE_SIZE));
        iterator.remove();
        return true;
      }
    }

    Log.d(LOG_NAME, StringUtils.strf("No bitmaps available for purging (cache: %d / %d bytes, %d%%).", cacheSize, DEFAULT_CACHE_SIZE, 100 * ((long) cacheSize) / DEFAULT_CACHE_SIZE));

    return false;
  }

  /**
   * Entries hold these callbacks weakly, and every live callback must agree before a bitmap is
   * disposed.
   */
  public interface ICleanup
  {
    /**
     * A callback to determine whether a cached Bitmap is safe to be disposed of or reused.
     *
     * @param bitmap the bitmap eligible for disposal.
     * @return true if the bitmap can be disposed.
     */
    boolean shouldDisposeBitmap(Bitmap bitmap);
  }

  /**
   * One cache entry: a weakly held bitmap, its last access time, and weakly held cleanup
   * callbacks. The cache alone does not keep the pixels alive.
   */
  private static class AccessTimedBitmap
  {
    private AccessTimedBitmap(Key key, Bitmap value, @Nullable ICleanup cleanup)
    {
      this.key = key;
      valueRef = new WeakReference<>(value);
      addCleanup(cleanup);
    }

    private final Key key;
    private WeakReference<Bitmap> valueRef;
    private long access = System.currentTimeMillis();
    /**
     * Weak references keep the callbacks' owners collectable; `tryDispose` prunes the dead ones.
     */
    private final List<WeakReference<ICleanup>> cleanups = Lists.newLinkedList();

    @Nullable
    public Bitmap useValue(@Nullable ICleanup cleanup)
    {
      // The access time is refreshed before the value is checked, so it changes even on a miss.
      access = System.currentTimeMillis();
      Bitmap value = getValue();
      if (value == null)
        return null;

      Log.d(LOG_NAME, StringUtils.strf("Using: %s", this));
      addCleanup(cleanup);
      return value;
    }

    /**
     * Returns null if the bitmap was collected or recycled, and gives the entry a chance to
     * dispose.
     */
    @Nullable
    private Bitmap getValue()
    {
      Bitmap value = valueRef.get();
      if (value != null && !value.isRecycled())
        return value;

      Log.d(LOG_NAME, StringUtils.strf("Bitmap disappeared: %s.", this));
      tryDispose();
      return null;
    }

    public synchronized void addCleanup(@Nullable ICleanup cleanup)
    {
      if (cleanup != null)
        cleanups.add(new WeakReference<>(cleanup));
    }

    /**
     * Returns false if the entry was accessed within 1000 ms, and true if the bitmap was
     * collected. Otherwise it asks every live callback and accepts only if all agree. For example,
     * an entry touched 600 ms ago is never disposed.
     */
    public synchronized boolean tryDispose()
    {
      final long now = System.currentTimeMillis();
      final long timeSinceAccess = now - access;
      if (timeSinceAccess < BITMAP_DISPOSE_TIMEOUT_MILLIS)
        return false; // still fresh.

      Bitmap bitmap = valueRef.get();
      if (bitmap == null)
        return true;

      boolean shouldDispose = true;
      Iterator<WeakReference<ICleanup>> iterator = cleanups.iterator();
      while (iterator.hasNext())
      {
        WeakReference<ICleanup> cleanupRef = iterator.next();
        ICleanup cleanup = cleanupRef.get();

        if (cleanup == null)
          iterator.remove();
        else
        {
          try
          {
            boolean shouldDisposeBitmap = cleanup.shouldDisposeBitmap(bitmap);
            Log.d(LOG_NAME, StringUtils.strf("shouldDisposeBitmap: %s, for: %s => %s", cleanup, key, shouldDisposeBitmap ? "yes" : "NO"));
            // The loop keeps going after a refusal, so every callback is consulted and dead
            // references are still pruned.
            shouldDispose &= shouldDisposeBitmap;
          }
          catch (Exception e)
          {
            TristanLogger.error(e);
            // A throwing callback counts as a refusal.
            shouldDispose = false;
          }
        }
      }
      if (shouldDispose)
      {
        Log.d(LOG_NAME, StringUtils.strf("Bitmap is now unused: %s", key));

        // Hold on to the bitmap for re-use on newly loaded bitmaps, instead of holding
        // on the pixels with a strong reference.
        unusedBitmaps.add(new SoftReference<>(this));
      }
      return shouldDispose;
    }

    @Override
    public String toString()
    {
      return StringUtils.strf("{%s (access: %d)}", key, access);
    }
  }

  /**
   * FAST uses sample-size decoding only. SMOOTH adds bilinear filtering to the final resize.
   * SMOOTHER skips sample-size reduction apart from the pixel limit, then filters.
   */
  @SuppressWarnings("UnusedDeclaration")
  public enum Quality
  {
    FAST(true, false),
    SMOOTH(true, true),
    SMOOTHER(false, true);
    final boolean scaleWithSampleSize;
    final boolean scaleWithBilinearFilter;

    private Quality(boolean scaleWithSampleSize, boolean scaleWithBilinearFilter)
    {
      this.scaleWithSampleSize = scaleWithSampleSize;
      this.scaleWithBilinearFilter = scaleWithBilinearFilter;
    }
  }

  /**
   * Identifies a cache entry by absolute path, requested width and height, and fit-or-fill mode.
   */
  private class Key
  {
    private Key(String name, Integer desiredWidth, Integer desiredHeight, boolean fitInside)
    {
      this.name = name;
      this.desiredWidth = desiredWidth;
      this.desiredHeight = desiredHeight;
      this.fitInside = fitInside;
    }

    private final String name;
    private final int desiredWidth;
    private final int desiredHeight;
    private final boolean fitInside;
    /**
     * Holds the bytes counted into `cacheSize`; it is set only by `put`.
     */
    private int size;

    public int getSize()
    {
      return size;
    }

    public Key setSize(int size)
    {
      this.size = size;
      return this;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (!(o instanceof Key)) return false;

      Key key = (Key) o;

      return desiredHeight == key.desiredHeight
        && desiredWidth == key.desiredWidth
        && fitInside == key.fitInside
        && name.equals(key.name);
    }

    @Override
    public int hashCode()
    {
      // Hashes the same fields `equals` compares, leaving out `size`.
      return Objects.hashCode(name, desiredWidth, desiredHeight, fitInside);
    }

    @Override
    public String toString()
    {
      return StringUtils.strf("{%s, %s %dx%d, %d bytes}", name, fitInside ? "fit" : "fill", desiredWidth, desiredHeight, size);
    }
  }

  /**
   * Sorts the pool ascending by byte size, with live bitmaps before collected ones.
   */
  private static class BitmapSizeComparator implements Comparator<SoftReference<AccessTimedBitmap>>
  {
    @Override
    public int compare(SoftReference<AccessTimedBitmap> atb1, SoftReference<AccessTimedBitmap> atb2)
    {
      AccessTimedBitmap accessTimedBitmap1 = atb1.get();
      AccessTimedBitmap accessTimedBitmap2 = atb2.get();

      Bitmap bitmap1 = accessTimedBitmap1 == null ? null : accessTimedBitmap1.getValue();
      Bitmap bitmap2 = accessTimedBitmap2 == null ? null : accessTimedBitmap2.getValue();

      if (bitmap1 != null && bitmap2 != null)
      {
        // Compare the two bitmaps by size.
        int compared = getBitmapSize(bitmap1);
        int cmp2 = getBitmapSize(bitmap2);
        return compared < cmp2 ? -1 : compared == cmp2 ? 0 : 1;
      }
      else if (bitmap1 != null)
      {
        // bitmap1 is valid, bitmap2 is not: sort bitmap1 before bitmap2.
        return -1;
      }
      else if (bitmap2 != null)
      {
        // bitmap2 is valid, bitmap1 is not: sort bitmap2 before bitmap1.
        return 1;
      }
      else
      {
        // both bitmaps are invalid. The ordering does not matter.
        return 0;
      }
    }
  }

  private static final String LOG_NAME = "BitmapCache";
  private static final int BYTES_PER_PIXEL = 4; // ARGB_8888.
  private static final long BITMAP_DISPOSE_TIMEOUT_MILLIS = 1000L; // Never reuse a bitmap if accessed within the last second.
  /**
   * 40 * 1024 * 1024 = 41,943,040 bytes; bitmaps larger than this are never cached.
   */
  private static final int DEFAULT_CACHE_SIZE = 40 * 1024 * 1024; // 40M.
  /**
   * Bound to the main looper; `purgeOldestEntryOnUiThread` posts here.
   */
  private static final Handler uiHandler = new Handler(Looper.getMainLooper());

  /**
   * The static block below always replaces this value. Static initializers run in source order, so
   * the block sees this field already set.
   */
  private static int MAX_IMAGE_BITMAP_PIXELS = 2048;
  private static final int MAX_IMAGE_BITMAP_BYTES = 100 * 1024 * 1024; // 100M.

  // Determine the largest pbuffer pixel count over all EGL configurations.
  static
  {
    // Asks for the configuration count first with a null array, then fills an array of that size.
    EGL10 egl = (EGL10) EGLContext.getEGL();
    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    int[] version = new int[2];
    egl.eglInitialize(display, version);

    int[] totalConfigurations = new int[1];
    egl.eglGetConfigs(display, null, 0, totalConfigurations);

    EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
    egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

    int[] textureSize = new int[1];
    int maximumTextureSize = 0;

    for (int i = 0; i < totalConfigurations[0]; i++)
    {
      // Keeps the largest EGL_MAX_PBUFFER_PIXELS across all configurations; with no configurations
      // the result stays 0.
      egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_PIXELS, textureSize);
      if (maximumTextureSize < textureSize[0])
        maximumTextureSize = textureSize[0];
    }
    egl.eglTerminate(display);
    MAX_IMAGE_BITMAP_PIXELS = maximumTextureSize;
  }

  /**
   * Pool of disposed bitmaps available as decode targets, ordered by `BitmapSizeComparator`.
   */
  private static final TreeSet<SoftReference<AccessTimedBitmap>> unusedBitmaps = Sets.newTreeSet(new BitmapSizeComparator());
  /**
   * Insertion order acts as recency order because `find` re-inserts on every hit.
   */
  private static final Map<Key, AccessTimedBitmap> cachedBitmaps = Maps.newLinkedHashMap();
  private final int maxSize;
  /**
   * Running sum of `Key.size` over the entries in `cachedBitmaps`, changed on add, prune and
   * eviction.
   */
  private static int cacheSize;

  /**
   * Shared decode settings; every decode reads and writes them while holding `synchronized
   * (options)`.
   */
  private static final BitmapFactory.Options options = new BitmapFactory.Options();
  /**
   * Declared after `options` and the collections so the constructor runs once those are
   * initialized; it writes into `options`.
   */
  private static final BitmapCache instance = new BitmapCache();
  private static SoftReference<Bitmap> memoryGuard = new SoftReference<>(null);
}
