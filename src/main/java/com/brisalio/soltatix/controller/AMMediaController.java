/*
 * Extends the platform media controller with a closed-caption button in its top right corner that
 * opens a single-choice dialog of timed-text tracks. setAnchorView creates the hidden button
 * through makeTimedTextView. setTimedTextView must be called after that, because it shows the same
 * button and wires the dialog to select or deselect tracks on the given player. The chosen row is
 * kept in choice, so the dialog reopens with that row checked and the previous track can be
 * deselected.
 */
package com.brisalio.soltatix.controller;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.brisalio.soltatix.R;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AMMediaController extends MediaController {
    private AlertDialog mLangDialog;
    private ImageButton mTimedTextBtn;
    private Context mContext;
    /**
     * Index of the checked dialog row: 0 is the off entry, and n is the n-th language in sorted
     * order.
     */
    private int choice = 0;

    public AMMediaController(Context context){
        super(context);
        mContext = context;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        // The button is added on each call, on top of the controller's own views, 8dp below the
        // top edge.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.topMargin = Platform.pxFromDp(8,getContext());
        addView(makeTimedTextView(), layoutParams);
    }
    /**
     * Below Jelly Bean nothing happens and the button stays invisible, since selectTrack and
     * deselectTrack need that API level; the track indices passed to them are the values of the
     * tracks map.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setTimedTextView(Map<String, Integer> tracks, MediaPlayer player) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTimedTextBtn.setVisibility(View.VISIBLE);
            final MediaPlayer mp = player;
            List<String> languageList = new ArrayList<String>();
            languageList.addAll(tracks.keySet());
            Collections.sort(languageList);
            // Example: keys fr and en with indices 3 and 2 give the rows [off, en, fr], so
            // choosing row 2 selects track 3.
            languageList.add(0,getContext().getResources().getString(R.string.VIDEO_SUBTITLE_OFF));
            final CharSequence[] languages = languageList.toArray(new CharSequence[languageList.size()]);
            final List<String> items = languageList;
            mTimedTextBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder;
                    int style = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_TRADITIONAL;
                    builder = new AlertDialog.Builder(mContext,style);
                    builder.setTitle(getContext().getResources().getText(R.string.VIDEO_SUBTITLE_TITLE));
                    builder.setSingleChoiceItems(languages,choice,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Choosing off deselects the track of the previously chosen row; if
                            // that row was already off, its label has no entry in tracks and
                            // nothing is deselected.
                            if (i==0) {
                                String item = items.get(choice);
                                if (tracks.get(item)!=null)
                                    mp.deselectTrack(tracks.get(item));
                            } else {
                                mp.selectTrack(tracks.get(items.get(i)));
                            }
                            // Stored only after the player call, so the off branch above still
                            // sees the previous row.
                            choice = i;
                            mLangDialog.hide();
                        }
                    });
                    mLangDialog = builder.create();
                    mLangDialog.show();
                }
            });
        }
    }

    private View makeTimedTextView() {
        mTimedTextBtn = new ImageButton(mContext);
        mTimedTextBtn.setImageResource(R.drawable.icon_close_caption);
        mTimedTextBtn.setBackgroundColor(Color.TRANSPARENT);
        mTimedTextBtn.setVisibility(View.INVISIBLE);
        return mTimedTextBtn;
    }
}
