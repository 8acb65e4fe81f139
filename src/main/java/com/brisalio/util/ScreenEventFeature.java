package com.brisalio.util;

import javax.annotation.Nullable;

/**
 * An event that may change which screen is shown; sinks keep a stack of screen names from it.
 */
public interface ScreenEventFeature {

    /**
     * Null when the event does not touch the screen stack.
     */
    @Nullable
    ScreenAction getScreenAction();

    /**
     * What happens to the stack of screens, and the screen name it happens with.
     */
    final class ScreenAction {

        public enum Type { PUSH, REPLACE, POP, RESET }

        private final Type type;
        @Nullable
        private final String screenName;

        public ScreenAction(Type type, @Nullable String screenName) {
            this.type = type;
            this.screenName = screenName;
        }

        public Type getType() {
            return type;
        }

        @Nullable
        public String getScreenName() {
            return screenName;
        }

        @Override
        public String toString() {
            // An action without a name prints as the bare type, e.g. "POP"; with one, e.g. "PUSH
            // Home".
            return screenName == null ? type.name() : type + " " + screenName;
        }
    }
}
