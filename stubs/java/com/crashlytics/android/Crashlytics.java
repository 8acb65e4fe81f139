// Stand-in for Crashlytics / Fabric (com.crashlytics.android, io.fabric.sdk.android), which no
// registry serves any more (see README). Plain: keeps values, and writes logs and events to
// this device's log only.
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;

/** The Crashlytics kit: crash reporting (core), events (answers) and beta builds (beta). */
public class Crashlytics {
    public final CrashlyticsCore core;
    public final Answers answers;
    public final Beta beta;

    private Crashlytics(CrashlyticsCore core, Answers answers, Beta beta) {
        this.core = core;
        this.answers = answers;
        this.beta = beta;
    }

    public static class Builder {
        private CrashlyticsCore core;
        private Answers answers;
        private Beta beta;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Builder answers(Answers answers) {
            this.answers = answers;
            return this;
        }

        public Builder beta(Beta beta) {
            this.beta = beta;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core, answers, beta);
        }
    }
}
