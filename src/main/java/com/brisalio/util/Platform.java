/*
 * Wraps platform services for the app: dates in fixed ISO-style patterns, clock reads, private
 * file storage with flattened names, big-endian binary reads, hashing, application metadata,
 * language choice, device identity and display measurements. Most methods reach Android through
 * Autour.getAndroidApplication(), so that application must be available before they are called.
 * File methods pass each name through cleanFilename, so callers may use slash-separated names.
 * Language selection runs from the saved preference through the device locale mapping to the
 * configured default. The device ID is computed once and kept in a static field.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.db.ExternalConfig;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class Platform
{
   /**
    * Null until the first getDeviceID call on a non-emulator, then reused for the life of the
    * process.
    */
   private static String cachedDeviceID;
   
   
   public static SimpleDateFormat dateTimeFormatter()
   {
      // Each call builds a new formatter because SimpleDateFormat keeps mutable state and is not
      // thread-safe. Locale.US keeps the digits and format independent of the device locale, while
      // the time zone is the default one.
      return new SimpleDateFormat(iso8601DateTime, Locale.US);
   }

   public static SimpleDateFormat dateFormatter()
   {
      return new SimpleDateFormat(iso8601Date, Locale.US);
   }

   private static final String iso8601Date = "yyyy-MM-dd";
   private static final String iso8601DateTime = "yyyy-MM-dd HH:mm:ss";
   
   public static String dateToString(Date v)
   {
      return new SimpleDateFormat(iso8601DateTime, Locale.US).format(v);
   }
   
   public static Date stringToDateTime(String v) throws ParseException
   {
      return new SimpleDateFormat(iso8601DateTime, Locale.US).parse(v);
   }

   /**
    * Any exception yields null. SimpleDateFormat is lenient by default, so an out-of-range value
    * such as month 13 rolls over instead of failing.
    */
   @Nullable public static Date stringToDateTimeOrNull(String v)
   {
      try
      {
         return dateTimeFormatter().parse(v);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   @Nullable public static Date stringToDateOrNull(String v)
   {
      try
      {
         return dateFormatter().parse(v);
      }
      catch (Exception e)
      {
         return null;
      }
   }
   
   public static long currentTick()
   {
      return System.currentTimeMillis();
   }

   public static long getCurrentTimeSeconds()
   {
      return System.currentTimeMillis() / 1000;
   }

   public static long getCurrentTimeMillis()
   {
      return System.currentTimeMillis();
   }
   
   public static long getFreeDiskSpace()
   {
      StatFs statFs = new StatFs(Autour.getAndroidApplication().getFilesDir().getAbsolutePath());
      
      // Before API 18 the block count is cast to long before multiplying, since 1,000,000 blocks
      // of 4096 bytes is 4,096,000,000, which would overflow an int.
      if (Build.VERSION.SDK_INT >= 18)
         return statFs.getAvailableBytes();
      else
         return ((long) statFs.getAvailableBlocks()) * statFs.getBlockSize();
   }
   
   /**
    * Flattens a path into one file name by replacing each '/' with "__", so "maps/v2.bin" becomes
    * "maps__v2.bin". Android's private file calls reject path separators. The buffer is twice the
    * input length to cover the case where every character is a slash.
    */
   private static String cleanFilename(String v)
   {
      int     l = v.length();
      char[]  cs = new char[l * 2];
      int     e = 0;
      
      for (int i = 0; i < l; i++)
      {
         char c = v.charAt(i);
         
         if (c == '/')
         {
            cs[e++] = '_';
            cs[e++] = '_';
         }
         else
            cs[e++] = c;
      }
      
      return new String(cs, 0, e);
   }
   
   public static FileOutputStream openFileOutput(String filename) throws FileNotFoundException
   {
      String cleanFilename = cleanFilename(filename);
      
      // MODE_PRIVATE replaces any existing file rather than appending to it.
      return Autour.getAndroidApplication().openFileOutput(cleanFilename, Context.MODE_PRIVATE);
   }
   
   public static FileInputStream openFileInput(String filename) throws FileNotFoundException
   {
      String cleanFilename = cleanFilename(filename);
      
      return Autour.getAndroidApplication().openFileInput(cleanFilename);
   }
   
   public static File getFile(String filename)
   {
      String  cleanFilename = cleanFilename(filename);
      
      return Autour.getAndroidApplication().getFileStreamPath(cleanFilename);
   }
   
   public static boolean fileExists(String filename)
   {
      // Any exception, including one from a null name, is reported as false rather than thrown.
      try
      {
         return getFile(filename).exists();
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   public static boolean deleteFile(String filename)
   {
      try
      {
         return getFile(filename).delete();
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   public static short readShort(DataInputStream v) throws IOException
   {
      // Big-endian: the first byte is the high byte. Masking with 0xff stops a negative byte from
      // sign-extending, so byte -1 contributes 0xff rather than all ones.
      int b0 = v.readByte() & 0xff;
      int b1 = v.readByte() & 0xff;
      
      return (short) ((b0 << 8) | b1);
   }
   
   public static int readInt(DataInputStream v, byte[] scratch) throws IOException
   {
      // A single read may return fewer than 4 bytes even when more data follows, so readFully
      // keeps reading until all 4 arrive. The scratch buffer must hold at least 4 bytes.
      v.readFully(scratch, 0, 4);
      
      int b0 = scratch[0] & 0xff;
      int b1 = scratch[1] & 0xff;
      int b2 = scratch[2] & 0xff;
      int b3 = scratch[3] & 0xff;
      
      return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
   }
   
   public static long readLong(DataInputStream v, byte[] scratch) throws IOException
   {
      // scratch must hold at least 8 bytes.
      v.readFully(scratch, 0, 8);
      
      // The 0xffL mask makes each value a long before shifting. An int shifted by 56 would use
      // only 56 mod 32 = 24 as the shift count.
      long b0 = scratch[0] & 0xffL;
      long b1 = scratch[1] & 0xffL;
      long b2 = scratch[2] & 0xffL;
      long b3 = scratch[3] & 0xffL;
      long b4 = scratch[4] & 0xffL;
      long b5 = scratch[5] & 0xffL;
      long b6 = scratch[6] & 0xffL;
      long b7 = scratch[7] & 0xffL;
      
      return (b0 << 56) | (b1 << 48) | (b2 << 40) | (b3 << 32) | (b4 << 24) | (b5 << 16) |
            (b6 << 8) | b7;
   }

   public static String readString(DataInputStream v) throws IOException
   {
      // The length prefix is a signed 16-bit big-endian value, so negative lengths are rejected
      // and strings are limited to 32767 bytes.
      short x = v.readShort();
      
      if (x < 0)
         throw new IOException();
      else
      {
         byte buffer[] = new byte[x];
         int  read = 0;
         
         // read may return fewer bytes than asked, so the loop continues until the buffer is full
         // or the stream ends. A short result then becomes an IOException.
         while (read < buffer.length)
         {
            int r = v.read(buffer, read, buffer.length - read);
            
            if (r <= 0)
               break;
            else
               read += r;
         }
         
         if (read != buffer.length)
            throw new IOException();

         // Bytes are decoded with the platform default charset.
         return new String(buffer);
      }
   }
   
   public static byte[] md5(byte[] v)
   {
      try
      {
         // MD5 and SHA-1 must be present on every Java platform, so the checked exception is only
         // rethrown unchecked.
         return MessageDigest.getInstance("MD5").digest(v);
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new RuntimeException(e);
      }
   }
   
   public static byte[] sha1(byte[] v)
   {
      try
      {
         return MessageDigest.getInstance("SHA-1").digest(v);
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new RuntimeException(e);
      }
   }

   public static String getApplicationName()
   {
      try
      {
         Context context = Autour.getAndroidApplication();
         
         // Reads the package name, not a display label. A lookup failure is logged and gives an
         // empty string.
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         TristanLogger.error(e, "couldn't find manifest packageinfo");
         
         return "";
      }
   }

   public static String getApplicationVersion()
   {
      try
      {
         Context context = Autour.getAndroidApplication();
         
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         TristanLogger.error(e, "couldn't find manifest packageinfo");
         
         return "";
      }
   }

   /**
    * Compares dot-separated numbers section by section, and the first difference decides: "1.10"
    * against "1.9" gives 10 - 9 = 1. If all shared sections match, the longer version is greater,
    * so "1.2.3" against "1.2" gives 3 - 2 = 1.
    */
   public static int compareVersions(String a, String b)
   {
      String[] asplit = a.split("\\.");
      String[] bsplit = b.split("\\.");
      
      for (int i = 0; i < asplit.length && i < bsplit.length; i++)
      {
         int asection = Util.parseInt32(asplit[i]);
         int bsection = Util.parseInt32(bsplit[i]);
         
         if (asection != bsection)
            return asection - bsection;
      }
      
      return asplit.length - bsplit.length;
   }
   
   public static String getApplicationRevision()
   {
      return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_revision);
   }

   public static String getApplicationConfiguration()
   {
      return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_configuration);
   }

   public static String getApplicationDate()
   {
      return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_date);
   }

   public static long getApplicationID()
   {
      return AutourActivityBase.getConfig().getApplicationId();
   }
   
   /**
    * Maps a locale to server language codes. zh_TW gives ["tw", "zt"], zh_HK or a Hant script
    * gives ["zt"], zh_CN gives ["zh"], and other locales give only their language code, such as
    * "en". The list is never empty, so getDeviceLanguage can take element 0.
    */
   public static List<String> mappingDeviceLanguage(Locale locale)
   {
      List<String>  languages = new ArrayList<String>();
      
      if (locale.getLanguage().startsWith("zh"))
      {
         // Add language for simplified vs. traditional Chinese
         if (locale.toString().contains("TW"))
            languages.add("tw");
         else if (locale.toString().contains("HK") || locale.toString().contains("Hant"))
            languages.add("zt");
         else
            languages.add(locale.getLanguage());
      }
      else
         languages.add(locale.getLanguage());
      
      // if tw, add zt as well
      if (languages.contains("tw"))
         languages.add("zt");
         
      return languages;
   }

   public static String getDeviceLanguage()
   {
      return mappingDeviceLanguage(Locale.getDefault()).get(0);
   }

   public static List<String> getDeviceLanguages()
   {
      return mappingDeviceLanguage(Locale.getDefault());
   }
   
   public static String getSavedLanguage()
   {
      // Null when no language has been saved.
      return getSharedPreferences().getString("ActiveLanguage", null);
   }

   private static String ifSupported(String lang, Collection<String> supported)
   {
      if (!supported.contains(lang))
         return null;
      else
         return lang;
   }

   /**
    * Tries the saved language, then each device language in order, then the configured default,
    * and finally the first supported entry, returning null only when supported is empty. For
    * example, with supported {"en", "zt"}, nothing saved and a zh_TW device, "tw" misses and "zt"
    * is returned.
    */
   public static String findPreferredLanguage(Collection<String> supported)
   {
      String lang = ifSupported(getSavedLanguage(), supported);
      
      if (Strings.isNullOrEmpty(lang))
         for (String devicelang : getDeviceLanguages())
         {
            lang = ifSupported(devicelang, supported);
            
            if (!Strings.isNullOrEmpty(lang))
               break;
         }
      
      if (Strings.isNullOrEmpty(lang))
         lang = ifSupported(AutourActivityBase.getConfig().getDefaultLanguage(), supported);
      
      if (Strings.isNullOrEmpty(lang))
         return Iterables.getFirst(supported, null);
      else
         return lang;
   }

   public static String getDeviceID()
   {
      try
      {
         // Build's IS_EMULATOR is read reflectively. If the field is absent, the exception is
         // ignored. On an emulator the fixed ID is returned without being cached.
         if ((Boolean) Build.class.getDeclaredField("IS_EMULATOR").get(null))
            return "android-emulator";
      }
      catch (ReflectiveOperationException e)
      {
         // field not present on this build; treat as a real device
      }

      if (cachedDeviceID == null)
      {
         // Disabled IDs become an empty string, an external device_name takes priority, and
         // otherwise ANDROID_ID is used with an "android-id-" prefix.
         if (AutourActivityBase.getConfig().deviceIdDisabled())
            cachedDeviceID = "";
         else if (ExternalConfig.get().device_name != null)
            cachedDeviceID = ExternalConfig.get().device_name;
         else
            cachedDeviceID =
                  "android-id-"
                        + Settings.Secure.getString(
                              Autour.getAndroidApplication().getContentResolver(),
                              Settings.Secure.ANDROID_ID);
      }
      
      return cachedDeviceID;
   }

   @Deprecated public static int diPixels(int sizeInDP, Context context)
   {
      return (int) pxFromDpF(sizeInDP, context);
   }

   public static int pxFromDp(float dp, Context context)
   {
      // The int cast truncates: 3dp at density 1.33125 is 3.99 pixels, which becomes 3.
      return (int) pxFromDpF(dp, context);
   }

   public static int pxFromSp(float sp, Context context)
   {
      // Sp conversion uses the scaled density, which includes the user's font scale.
      return (int) pxFromSpF(sp, context);
   }
   
   public static float pxFromDpF(float dp, Context context)
   {
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
   }
   
   public static float pxFromSpF(float sp, Context context)
   {
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
   }
   
   public static boolean isTabletDevice(Context context)
   {
      // Devices whose screen diagonal exceeds six inches count as tablets
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      
      // densityDpi is the density bucket, so a 1080x1920 screen at 480 dpi is 2.25 by 4.0 inches,
      // about 4.59 inches diagonal, and is not a tablet.
      float widthInInches = metrics.widthPixels / (float) metrics.densityDpi;
      float heightInInches = metrics.heightPixels / (float) metrics.densityDpi;
      double sizeInInches = Math.sqrt(widthInInches * widthInInches + heightInInches * heightInInches);
      
      return sizeInInches > 6;
   }
   
   public static boolean isHighDensityDevice(Context context)
   {
      int density = context.getResources().getDisplayMetrics().densityDpi;
      
      // DENSITY_XHIGH is 320 dpi.
      return density >= DisplayMetrics.DENSITY_XHIGH;
   }
   
   public static String getFilePathOnDisk(String filename)
   {
      // Returns only the flattened name, not an absolute path; getFile resolves the full location.
      return cleanFilename(filename);
   }
   
   public static SharedPreferences getSharedPreferences()
   {
      // One preferences file under a fixed name, which also holds the ActiveLanguage key that
      // getSavedLanguage reads.
      return Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE);
   }
}
