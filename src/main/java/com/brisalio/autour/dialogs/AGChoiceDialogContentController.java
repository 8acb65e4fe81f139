/*
 * Renders an AGChoiceDialog onto an AGDialogController.Interface. After the base setup, the first
 * Positive choice and the first Negative choice are passed to addButton. Every other non-null
 * choice, so the Neutral ones, becomes a Button row in a ListView that is set as the content view.
 * A click on any row dismisses the dialog and then runs that choice's action. When there are no
 * such choices, no content view is set.
 */
package com.brisalio.autour.dialogs;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.brisalio.util.Platform;

import java.util.List;

public class AGChoiceDialogContentController extends AGDialogContentController<AGChoiceDialog> {
    protected AGChoiceDialogContentController(AGChoiceDialog dialog, AGDialogController dialogController) {
        super(dialog, dialogController);
    }

    @Override
    public void configure(final AGDialogController.Interface dialog) {
        super.configure(dialog);

        // add our default positive and negative buttons if defined
        dialog.addButton(getDialog().choiceFor(AGChoiceDialog.Decision.Positive));
        dialog.addButton(getDialog().choiceFor(AGChoiceDialog.Decision.Negative));

        // add our additional options to the contentView
        final List<AGChoiceDialog.Choice> otherOptions
            = FluentIterable.from(getDialog().getChoices())
                            .filter(new Predicate<AGChoiceDialog.Choice>() {
                                @Override
                                public boolean apply(AGChoiceDialog.Choice t) {
                                    return t != null &&
                                            !t.is(AGChoiceDialog.Decision.Positive) &&
                                            !t.is(AGChoiceDialog.Decision.Negative);
                                }
                            }).toList();

        if (!otherOptions.isEmpty()) {
            // The instance initializer sets the adapter as soon as the anonymous ListView is
            // built; each item's id is simply its position.
            ListView optionsContainerView = new ListView(dialog.getContext()) {
                {
                    this.setAdapter(new BaseAdapter() {
                        @Override
                        public int getCount() {
                            return otherOptions.size();
                        }

                        @Override
                        public AGChoiceDialog.Choice getItem(int i) {
                            return otherOptions.get(i);
                        }

                        @Override
                        public long getItemId(int i) {
                            return (long) i;
                        }

                        @Override
                        public View getView(int i, View convertView, ViewGroup parent) {
                            return viewForChoice(dialog, getItem(i), convertView, parent);
                        }
                    });
                }
            };
            // A transparent divider 4 dp high works as spacing between the option buttons.
            optionsContainerView.setDivider(ContextCompat.getDrawable(dialog.getContext(), android.R.color.transparent));
            optionsContainerView.setDividerHeight(Platform.pxFromDp(4.0F, dialog.getContext()));

            dialog.setContentView(optionsContainerView);
        }
    }

    protected View viewForChoice(AGDialogController.Interface dialog, AGChoiceDialog.Choice choice, View existingView, ViewGroup parent) {
        TextView choiceView;

        choiceView = buttonForChoice(choice, existingView, parent);
        // Text and listener are set on every call because a recycled view still holds the previous
        // choice's values.
        choiceView .setText(choice.getTitle());
        choiceView.setOnClickListener(toButtonHandler(dialog, choice));

        return choiceView;
    }

    protected TextView buttonForChoice(AGChoiceDialog.Choice choice, View existingView, ViewGroup parent) {
        Button result;

        // A recycled view is reused only if it is a Button; the tint and text color are applied
        // only to newly created buttons.
        if (existingView instanceof Button) {
            result = (Button) existingView;
        } else {
            // TODO: match button styling with other large buttons used elsewhere
            result = new Button(parent.getContext());
            result.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#444444")));
            result.setTextColor(Color.parseColor("#FFFFFF"));
        }
        return result;
    }

    protected View.OnClickListener toButtonHandler(final AGDialogController.Interface dialog, final AGChoiceDialog.Choice choice) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the action runs, so the action always runs after
                // the dismiss call.
                dialog.dismiss();

                choice.activate();
            }
        };
    }
}
