package com.brisalio.autour.loader;

import android.support.v4.util.Consumer;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class SelectPackOperation extends Operation {
    private Delegate delegate;
    private boolean makeAutomaticChoice;
    private boolean preferPreviousSelection;
    private Application application;

    /**
     * @param preferPreviousSelection If the user previously selected a Pack, immediately
     * choose that rather than prompting the user. If the user previously selected a Pack
     * but that Pack is no longer available, this parameter has no effect.
     */
    public SelectPackOperation(Application application, boolean preferPreviousSelection) {
        this.application = application;
        this.preferPreviousSelection = preferPreviousSelection;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @param makeAutomaticChoice if true, choose the first available Pack instead of prompting
     * the user to choose among multiple Packs
     */
    public void setMakeAutomaticChoice(boolean makeAutomaticChoice) {
        this.makeAutomaticChoice = makeAutomaticChoice;
    }

    @Override
    public void run() {
        List<Pack> bundleCollection = new ArrayList<>();

        // Only packs offering the current datastore language are candidates.
        for(Pack p : application.lookupPacks()) {
            if(p.availableLanguages().contains(Datastore.get_language())) {
                bundleCollection.add(p);
            }
        }

        Pack activePack = Pack.activePack();
        if (activePack != null) {
            // If the currently-saved Pack is somehow not in the bundleCollection, we should
            // treat the user as if they have yet to select a Pack.
            boolean found = false;
            for (Pack p : bundleCollection) {
                // Compared by name because the active pack is a separate object from those in the
                // list.
                if (Objects.equal(p.name, activePack.name)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                activePack = null;
        }

        // Priority: previous selection if requested and still valid, then automatic or single-pack
        // choice, else prompt.
        if (preferPreviousSelection && activePack != null)
            selectPack(activePack, false);
        else if ((makeAutomaticChoice && !bundleCollection.isEmpty()) || bundleCollection.size() == 1)
            selectPack(bundleCollection.get(0), false);
        else
            multiplePacks(bundleCollection, activePack);
    }

    private void selectPack(Pack pack, boolean fromUser) {
        if (delegate != null)
            delegate.selectedPack(pack, fromUser);
    }

    private void multiplePacks(List<Pack> bundleCollection, @Nullable Pack currentPack) {
        final AGChoiceDialog dialog = new AGChoiceDialog(S.DIALOG_TITLE_SELECT_PACK());
        dialog.setFooter(StringUtils.strf("%s: v%s.%s", Platform.getApplicationConfiguration(), Platform.getApplicationVersion(), Platform.getApplicationRevision()));
        ImmutableList.Builder<AGChoiceDialog.Choice> buttons = ImmutableList.builder();

        for(final Pack pack : bundleCollection) {
            Pack.ByLanguage ml = Util.byLanguage(pack.i18n);
            // Falls back to the pack name when no localized entry exists for the language.
            String ptitle = (ml != null) ? ml.admin_title : pack.name;
            AGChoiceDialog.Choice choice = new AGChoiceDialog.Choice(ptitle, new Consumer<AGChoiceDialog.Decision>() {
                @Override
                public void accept(AGChoiceDialog.Decision p) {
                    selectPack(pack, true);
                    // Completing here releases the wait loop at the end of this method.
                    markComplete();
                }
            }, AGChoiceDialog.Decision.Neutral);
            // Identity comparison; it matches only if lookupPacks returned the same object as
            // activePack.
            if (pack == currentPack)
                dialog.setPreferredChoice(choice);
            buttons.add(choice);
        }

        dialog.setCancelChoice(new AGChoiceDialog.Choice(new Consumer<AGChoiceDialog.Decision>() {
            @Override
            public void accept(AGChoiceDialog.Decision p) {
                // Without a delegate, cancel neither reports nor completes, so the wait loop keeps
                // running.
                if (delegate != null) {
                    delegate.failure();
                    cancel();
                }
            }
        }, AGChoiceDialog.Decision.Negative));

        dialog.setChoices(buttons.build());
        LoaderMediator.get().showDialog(dialog);

        while (!waitAndCheckComplete())
            Thread.yield();
    }

    public interface Delegate {
        /** A Pack was selected. */
        void selectedPack(Pack pack, boolean fromUser);

        /** A Pack was not selected. This could only happen if prompting the user and the user chose to cancel. */
        void failure();
    }
}
