package com.brisalio.share;

import android.app.Activity;

/**
 * Makes the share provider for a provider name. The app extends it with its own services; this
 * default shares every other name, e-mail included, through the system share sheet.
 */
public class ProviderFactory {

    /**
     * Every name, null included, gives a NativeProvider; a subclass maps names to other providers.
     */
    public IShareProvider createProviderFromName(Activity contextActivity, String providerName) {
        return new NativeProvider(contextActivity);
    }
}
