/*
 * Reads build settings held as static fields on two classes found by name, one for project values
 * and one for theme values, through the shared staticValueFromClass helper. Each getter casts the
 * looked-up value to its expected type. A missing class or field is logged and yields null, which
 * some getters replace with a default such as 0 or "en". Getters returning primitives unbox the
 * value and so throw NullPointerException when it is missing. Loaded classes are cached per
 * instance, but fields are looked up on every call.
 */
package com.brisalio.autour;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.google.common.primitives.Ints;
import com.brisalio.autour.db.SplashImage;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AutourConfig {

    private static final String CLASS_PROJECT = "com.brisalio.autour.Project";
    private static final String CLASS_THEME   = "com.brisalio.autour.Theme";

    /**
     * Filled lazily by staticValueFromClass, keyed by fully qualified class name.
     */
    private HashMap<String, Class<?>> classes;

    {
        classes = new HashMap<String, Class<?>>();
    }

    /**
     * getDeclaredField finds only fields declared on that class itself, and get(null) reads a
     * static value. An instance field, a missing class or a missing field throws, which is caught,
     * logged as a warning and turned into null.
     */
    protected Object staticValueFromClass(String className, String fieldName) {
        try {
            Class challengerClazz = classes.get(className);
            if(challengerClazz == null) {
                ClassLoader classLoader = getClass().getClassLoader();
                challengerClazz = classLoader.loadClass(className);
                classes.put(className, challengerClazz);
            }

            return challengerClazz.getDeclaredField(fieldName).get(null);
        } catch (Exception e) {
            TristanLogger.warn(e);
        }

        return null;
    }

    public Boolean forceLanguageSelection() {
        Integer value = (Integer) staticValueFromClass(CLASS_PROJECT, "FORCE_LANGUAGE_SELECTION");
        // A missing field counts as 0, so selection is forced only when the constant is non-zero.
        return ObjectUtils.ifNotNullElse(value, 0) != 0;
    }

    public int[] getSplashResources() {
        return (int[]) staticValueFromClass(CLASS_PROJECT, "SPLASH_RESOURCES");
    }

    public int[] getSplashResourcesTall() {
        return (int[]) staticValueFromClass(CLASS_PROJECT, "SPLASH_RESOURCES_TALL");
    }

    /**
     * SPLASH_IMAGES wins when present, each image choosing its own drawable for the ratio.
     * Otherwise a ratio above 1.5 prefers the tall list: 1920x1080 gives about 1.78 and uses
     * SPLASH_RESOURCES_TALL, then SPLASH_RESOURCES, then none. 1024x768 gives about 1.33 and uses
     * SPLASH_RESOURCES or none. The result may be empty but is never null.
     */
    public int[] getSplashesResourcesImages(float aspectRatio) {
        final SplashImage[] splashImages =
                (SplashImage[]) staticValueFromClass(CLASS_PROJECT, "SPLASH_IMAGES");
        final List<Integer> splashIds = new ArrayList<>();
        if (splashImages != null) {
            for (SplashImage splashImage : splashImages) {
                splashIds.add(splashImage.getDrawableByAspectRatio(aspectRatio));
            }
        } else if (aspectRatio > 1.5f) {
            int[] imagesHD = ObjectUtils.ifNotNullElse(getSplashResourcesTall(),
                    ObjectUtils.ifNotNullElse(getSplashResources(), new int[0]));
            for (int imageHD : imagesHD) {
                splashIds.add(imageHD);
            }
        } else {
            int[] images = ObjectUtils.ifNotNullElse(getSplashResources(), new int[0]);
            for (int image : images) {
                splashIds.add(image);
            }
        }
        return Ints.toArray(splashIds);
    }

    public int[] getSplashDurations() {
        return (int[]) staticValueFromClass(CLASS_PROJECT, "SPLASH_DURATIONS_MS");
    }

    public String getServerAddress() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SERVER_ADDRESS");
    }

    public long getApplicationId() {
        // Any Number subtype is accepted, so the constant may be an int or a long.
        return ((Number) staticValueFromClass(CLASS_PROJECT, "APPLICATION_ID")).longValue();
    }

    public String getSiteIdentifier() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SITE_IDENTIFIER");
    }

    public String[] getSupportedLanguages() {
        return (String[]) staticValueFromClass(CLASS_PROJECT, "SUPPORTED_LANGUAGES");
    }

    public String getIAPPublicKey () {
        return(String) staticValueFromClass(CLASS_PROJECT, "GOOGLE_PLAY_IAP_PUBLIC_KEY");
    }

    public String getTwitterKey() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SHARE_TWITTER_CONSUMER_KEY");
    }

    public String getTwitterSecret() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SHARE_TWITTER_CONSUMER_SECRET");
    }

    public String getFacebookAppId() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SHARE_FACEBOOK_APP_ID");
    }

    public String getGCMSenderId(){
        return (String) staticValueFromClass(CLASS_PROJECT, "GOOGLE_CLOUD_MESSAGE_SENDER_ID");
    }

    public String getThemeStringValue(String name) {
        // The root locale keeps upper-casing independent of the device language, so "title_color"
        // always becomes "TITLE_COLOR".
        return (String) staticValueFromClass(CLASS_THEME, name.toUpperCase(Locale.ROOT));
    }

    public int getThemeIntValue(String key) {
        return (int) staticValueFromClass(CLASS_THEME, key.toUpperCase(Locale.ROOT));
    }

    public String getApplicationRevision() {
        // Revision "1234" becomes "1234!" with modifications and "1234" without; a missing
        // revision prints as "null".
        boolean hasModifications =
                (boolean) staticValueFromClass(CLASS_PROJECT, "BUILD_HAS_MODIFICATIONS");
        Object rev = staticValueFromClass(CLASS_PROJECT, "BUILD_REVISION");
        return String.format("%s%s", rev, (hasModifications ? "!" : ""));

    }

    public String getBuildTag() { return (String)staticValueFromClass(CLASS_PROJECT, "BUILD_TAG"); }

    public Boolean preserveDataForAllLanguages(){
        return true;
    }

    public String getDefaultLanguage() {
        String fromConfig = (String) staticValueFromClass(CLASS_PROJECT, "DEFAULT_LANGUAGE");
        // Falls back to "en" when the project sets no default language.
        return fromConfig == null ? "en" : fromConfig;
    }

    public String getShareURLBase(){
        return (String) staticValueFromClass(CLASS_PROJECT, "SHARE_URL_BASE");
    }

    public boolean deviceIdDisabled(){
        Integer fromConfig = (Integer) staticValueFromClass(CLASS_PROJECT, "DISABLE_DEVICE_ID");
        return ObjectUtils.ifNotNullElse(fromConfig, 0) != 0;
    }

    public String getServicesURLBase(){
        return (String) staticValueFromClass(CLASS_PROJECT, "SERVICES_URL_BASE");
    }

    public String getPaymentURLBase(){
        return (String) staticValueFromClass(CLASS_PROJECT, "PAYMENT_URL_BASE");
    }

    public String getHomePage(){ return (String) staticValueFromClass(CLASS_PROJECT, "HOME_PAGE"); }

    /**
     * The context is not used; the orientation is always left unspecified.
     */
    public int getSplashOrientation(Context context){
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
