package com.brisalio.autour;

import com.brisalio.autour.db.SplashImage;

/**
 * The site's constants, read by name: TristanLogger with getField, AutourConfig with
 * getDeclaredField. The server addresses are not fixed here: they come from the setting
 * {@value #SERVER_SETTING} (a Java system property holding the content server's base address,
 * e.g. the stand-in server on this machine), or from {@link #setServerAddress(String)}.
 */
public class Project {
    public static final String SERVER_SETTING = "autour.server";
    /**
     * The setting (a Java system property) holding the sign-in services' base address: Twitter
     * lies under its "/twitter", Facebook under its "/facebook" (e.g. the sign-in stand-in on this
     * machine).
     */
    public static final String SIGNIN_SETTING = "autour.signin";
    /**
     * This is read once, at class load; it is null when the property is unset.
     */
    public static String SIGNIN_URL_BASE = System.getProperty(SIGNIN_SETTING);

    /**
     * The fields from here to HOME_PAGE are set only by setServerAddress, always together.
     */
    public static String SERVER_ADDRESS;
    public static String SHARE_URL_BASE;
    public static String SERVICES_URL_BASE;
    public static String PAYMENT_URL_BASE;
    public static String HOME_PAGE;

    static {
        // Runs at class load, so the fields hold the property's value before any other code reads
        // them.
        setServerAddress(System.getProperty(SERVER_SETTING));
    }

    /**
     * Points the app at a content server; the share, services and payment bases lie under it.
     */
    public static void setServerAddress(String address) {
        // A null address leaves SERVER_ADDRESS null, while string concatenation makes the other
        // bases start with the text "null".
        SERVER_ADDRESS = address;
        SHARE_URL_BASE = address + "/share";
        // The services base is the address itself. For address X: share X/share, payment
        // X/payment, home page X/.
        SERVICES_URL_BASE = address;
        PAYMENT_URL_BASE = address + "/payment";
        HOME_PAGE = address + "/";
    }

    public static final Long APPLICATION_ID = 1L;
    public static final String SITE_IDENTIFIER = "biblelands";
    public static final String[] SUPPORTED_LANGUAGES = { "en", "fr" };
    /**
     * The default is one of SUPPORTED_LANGUAGES.
     */
    public static final String DEFAULT_LANGUAGE = "en";
    public static final Integer FORCE_LANGUAGE_SELECTION = 0;
    public static final Integer DISABLE_DEVICE_ID = 0;
    public static final Integer KIOSK_MODE = 0;

    public static final boolean BUILD_HAS_MODIFICATIONS = false;
    public static final String BUILD_REVISION = "10203";
    public static final String BUILD_TAG = "1.2.3";

    // One splash, shown by the launcher for its duration and by basic mode (the last one).
    public static final SplashImage[] SPLASH_IMAGES = null;
    public static final int[] SPLASH_RESOURCES = { R.drawable.splash };
    public static final int[] SPLASH_RESOURCES_TALL = null;
    /**
     * 2000 ms, so the single splash shows for 2 s.
     */
    public static final int[] SPLASH_DURATIONS_MS = { 2000 };

    // No purchase key: no purchase signature verifies, so nothing passes as bought.
    public static final String GOOGLE_PLAY_IAP_PUBLIC_KEY = null;
    // The sample site's apps at the sign-in services (the sign-in stand-in registers them).
    public static final String SHARE_TWITTER_CONSUMER_KEY = "biblelands-sample";
    public static final String SHARE_TWITTER_CONSUMER_SECRET = "biblelands-sample-secret";
    public static final String SHARE_FACEBOOK_APP_ID = "1001";
    // The sample site's push sender, for which the push service's stand-in registers the device.
    public static final String GOOGLE_CLOUD_MESSAGE_SENDER_ID = "1001";

    /**
     * Each ENABLE flag sits above its key; the disabled services keep a null key.
     */
    public static final boolean ENABLE_CRASHLYTICS = false;
    public static final String CRASHLYTICS_API_KEY = null;
    public static final boolean ENABLE_GOOGLE_ANALYTICS = false;
    public static final String GOOGLE_ANALYTICS_API_KEY = null;
    public static final boolean ENABLE_FLURRY = false;
    public static final String FLURRY_API_KEY = null;
    public static final boolean ENABLE_DEVICE_LOG = true;
    public static final String DEVICE_LOG_API_KEY = null;
}
