package com.brisalio.autour;

import com.brisalio.autour.db.Datastore;

import java.lang.reflect.Field;

/**
 * The app as tests start it: AutourApplication's own start (logging, AutourApp's onInit,
 * Datastore, network, LoaderMediator and loader), with getApp answering a plain IAutourApp. The
 * singletons a new process would not have yet are dropped first, since tests share one JVM.
 */
public class TestAutourApplication extends AutourApplication {
    private static final AutourConfig CONFIG = new AutourConfig();
    /**
     * One config object serves every test; only getConfig is given.
     */
    private static final IAutourApp APP = new IAutourApp() {
        @Override
        public AutourConfig getConfig() {
            return CONFIG;
        }
    };

    @Override
    public void onCreate() {
        // Stopped only when a connection is left over from an earlier test's start.
        if (Datastore.sharedConnection() != null) {
            Datastore.stop();
        }
        try {
            // Clearing the singleton before super.onCreate makes LoaderMediator.get() build a new
            // one for this start.
            Field mediator = LoaderMediator.class.getDeclaredField("instance");
            mediator.setAccessible(true);
            mediator.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public IAutourApp getApp() {
        return APP;
    }
}
