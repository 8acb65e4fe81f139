/*
 * Full-screen view of an image loaded from a file path passed in the launching intent. The class
 * also holds a preference flag recording whether the rental splash has been shown, which its
 * static methods read, set and reset.
 */
package com.brisalio.soltatix.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.brisalio.soltatix.views.RentalView;
import com.brisalio.autour.Autour;
import com.brisalio.util.Preferences;

public class RentalActivity extends ActivityBase {
    public final static String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
    /**
     * Created once when the class initializes, using the application from Autour, so the static
     * flag methods work without any activity instance.
     */
    private final static RentalSplashShown rentalSplashShown = Preferences.create(RentalSplashShown.class, Autour.getAndroidApplication());

    public static void resetRentalSplash() {
        rentalSplashShown.setHasShownRentalSplash(false);
    }

    public static boolean hasShownRentalSplash() {
        return rentalSplashShown.hasShownRentalSplash();
    }

    public static void setHasShownRentalSplash(boolean hasShown) {
        rentalSplashShown.setHasShownRentalSplash(hasShown);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        // The path comes only from EXTRA_IMAGE_PATH; the drawable built from it is handed straight
        // to RentalView as the screen's content.
        Drawable image = Drawable.createFromPath(imagePath);
        setContentView(new RentalView(this, image));
    }

    /**
     * Accessor pair given to Preferences.create as the type of the stored splash flag.
     */
    interface RentalSplashShown {
        public boolean hasShownRentalSplash();
        public void setHasShownRentalSplash(boolean shown);
    }
}
