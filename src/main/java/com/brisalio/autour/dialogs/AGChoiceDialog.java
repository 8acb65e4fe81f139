/*
 * Models a dialog that offers a list of Choice objects, each of which pairs an optional title and
 * an optional callback with a Decision. The preset constructor builds the usual one- or two-button
 * lists and points preferredChoice and cancelChoice at entries of that list. All entries share one
 * callback, which gets the Decision of the choice that fired. A renderer finds a choice by
 * decision through choiceFor and runs it with activate. The other fields are plain properties that
 * nothing in this class reads.
 */
package com.brisalio.autour.dialogs;

import android.support.v4.util.Consumer;

import com.google.common.collect.ImmutableList;
import com.brisalio.autour.S;
import com.brisalio.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

public class AGChoiceDialog extends AGDialog {

    public enum Decision { Positive, Negative, Neutral };
    public enum Preset { OK, OKCancel, YesNo };

    /**
     * Mutable: the setters and withAction change this same instance, so a Choice placed in two
     * lists shows the change in both.
     */
    public static class Choice {
        @Nullable private String title;
        @Nullable private Consumer<Decision> action;
        private Decision decision;

        /**
         * Each factory sets a decision and leaves the action null until withAction sets one.
         */
        public static Choice okButton() {
            return new Choice(S.OK(), Decision.Positive);
        }
        public static Choice cancelButton() {
            return new Choice(S.CANCEL(), Decision.Negative);
        }
        public static Choice yesButton() {
            return new Choice(S.YES(), Decision.Positive);
        }
        public static Choice noButton() {
            return new Choice(S.NO(), Decision.Negative);
        }

        public Choice(@Nullable String title, Decision decision) {
            this.title = title;
            this.decision = decision;
        }
        public Choice(@Nullable String title, @Nullable Consumer<Decision> action, Decision decision) {
            this.title = title;
            this.action = action;
            this.decision = decision;
        }
        public Choice(@Nullable Consumer<Decision> action, Decision decision) {
            this.action = action;
            this.decision = decision;
        }

        /**
         * Returns this so that the preset constructor can build and attach the callback in one
         * expression.
         */
        public Choice withAction(@Nullable Consumer<Decision> action) {
            this.action = action;

            return this;
        }

        public boolean is(Decision decision) {
            return this.decision == decision;
        }

        public void setTitle(@Nullable String title) {
            this.title = title;
        }
        @Nullable
        public String getTitle() {
            return title;
        }
        public void setAction(@Nullable Consumer<Decision> action) {
            this.action = action;
        }
        /**
         * Never returns null: when no action is set, a new no-op consumer is made on each call,
         * while activate simply skips the call.
         */
        public Consumer<Decision> getAction() {
            return this.action == null ? new Consumer<Decision>() {
                @Override
                public void accept(Decision context) {}
            } : this.action;
        }
        public Decision getDecision() {
            return this.decision;
        }

        /**
         * The choice passes its own decision, so one shared consumer can tell which choice ran;
         * with the OKCancel preset, pressing Cancel calls action.accept(Negative).
         */
        public void activate() {
            if (this.action != null)
                action.accept(this.getDecision());
        }

        @Override
        public String toString() {
            return StringUtils.strf("{Choice: %s:%s}", this.decision, this.title);
        }
    }

    public AGChoiceDialog(@Nullable String title) {
        super(title);
    }

    public AGChoiceDialog(@Nullable String title, @Nullable String message) {
        super(title, message);
    }

    public AGChoiceDialog(@Nullable String title, @Nullable String message, @Nullable Object context) {
        super(title, message, context);
    }

    /**
     * The assignments inside ImmutableList.of fill in preferredChoice and cancelChoice while the
     * list is built. With OK, both fields point to the same single Positive choice. A null preset
     * throws NullPointerException at the switch, and a preset outside the three cases gets an
     * empty mutable list.
     */
    public AGChoiceDialog(@Nullable String title, @Nullable String message, @Nullable Object context, Preset preset, @Nullable Consumer<Decision> action) {
        super(title, message, context);

        switch (preset) {
            case OK:
                this.choices = ImmutableList.of(
                        this.cancelChoice = this.preferredChoice = Choice.okButton().withAction(action));
                break;
            case OKCancel:
                this.choices
                    = ImmutableList.of(
                        this.preferredChoice = Choice.okButton().withAction(action),
                        this.cancelChoice = Choice.cancelButton().withAction(action));
                break;
            case YesNo:
                this.choices
                    = ImmutableList.of(
                        this.preferredChoice = Choice.yesButton().withAction(action),
                        this.cancelChoice = Choice.noButton().withAction(action));
                break;
            default:
                this.choices = new LinkedList<>();
        }
    }

    /**
     * Stores the list reference as given, without a copy, and leaves preferredChoice and
     * cancelChoice null.
     */
    public AGChoiceDialog(@Nullable String title, @Nullable String message, @Nullable Object context, List<Choice> choices) {
        super(title, message, context);

        this.choices = choices;
    }

    public AGChoiceDialog(@Nullable String title, @Nullable String message, Preset preset, @Nullable Consumer<Decision> action) {
        this(title, message, null, preset, action);
    }

    public AGChoiceDialog(@Nullable String title, @Nullable String message, @Nullable Object context, Choice... choices) {
        // ImmutableList.copyOf rejects null elements, so a null among the varargs throws here.
        this(title, message, context, ImmutableList.copyOf(choices));
    }

    /**
     * Field initializers run after the super constructor call and before any constructor body, so
     * the constructors above overwrite this empty default instead of being overwritten by it.
     */
    private List<Choice> choices = ImmutableList.of();
    @Nullable private Choice preferredChoice;
    @Nullable private Choice cancelChoice;
    @Nullable private Choice selectedChoice;
    private int choiceRows;
    private boolean indicatePreferredChoice;
    private boolean indicateCancelChoice;

    public List<Choice> getChoices() {
        return this.choices;
    }
    /**
     * Also turns on indicatePreferredChoice; preferredChoice and cancelChoice are kept even if
     * they are not in the new list.
     */
    public void setChoices(List<Choice> choices) {
        this.choices = choices;

        this.indicatePreferredChoice = true;
    }
    @Nullable
    public Choice choiceFor(Decision decision) {
        for (Choice choice: this.choices)
            if (choice.is(decision))
                return choice;
        return null;
    }

    @Nullable
    public Choice getPreferredChoice() {
        return this.preferredChoice;
    }
    /**
     * Returns the assigned value so the call can be used inside an expression. Nothing checks that
     * the choice is in the list.
     */
    public Choice setPreferredChoice(@Nullable Choice preferredChoice) {
        return this.preferredChoice = preferredChoice;
    }

    @Nullable
    public Choice getCancelChoice() {
        return this.cancelChoice;
    }
    public Choice setCancelChoice(@Nullable Choice cancelChoice) {
        return this.cancelChoice = cancelChoice;
    }

    @Nullable
    public Choice getSelectedChoice() {
        return this.selectedChoice;
    }
    public Choice setSelectedChoice(@Nullable Choice selectedChoice) {
        return this.selectedChoice = selectedChoice;
    }

    public int getChoiceRows() {
        return this.choiceRows;
    }
    public void setChoiceRows(int choiceRows) {
        this.choiceRows = choiceRows;
    }

    public boolean isIndicatePreferredChoice() {
        return this.indicatePreferredChoice;
    }
    public void setIndicatePreferredChoice(boolean indicate) {
        this.indicatePreferredChoice = indicate;
    }

    public boolean isIndicateCancelChoice() {
        return this.indicateCancelChoice;
    }
    public void setIndicateCancelChoice(boolean indicate) {
        this.indicateCancelChoice = indicate;
    }
}
