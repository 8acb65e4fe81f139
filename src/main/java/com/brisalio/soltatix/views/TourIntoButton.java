/*
 * Base for a tappable row that inflates the tour info layout, tints its arrow with a tour color
 * and mirrors the arrow and text for right-to-left locales. setDisable toggles clickability and
 * enabled state, and retints the arrow from the title's themable.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.util.StringUtils;

public abstract class TourIntoButton extends FrameLayout {
	/**
	 * Arrow tint used at setup and when the row is re-enabled; it stays 0 with the attribute
	 * constructors.
	 */
	protected int tourColor;

	public TourIntoButton(Context context, int tourColor) {
		super(context);
		this.tourColor = tourColor;
        initLayout();
	}

	private void initLayout() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tour_info_button, this);
		
		ImageView arrowView = (ImageView)findViewById(R.id.next_indicator);
		// mutate gives this view its own drawable state, so the tint does not spread to other
		// views sharing that drawable; setDisable later tints the same mutated drawable.
		arrowView.getDrawable().mutate().setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);

        // For right-to-left locales the text moves to the right edge, and the arrow loses its
        // right alignment and is turned 180 degrees to point the other way.
        if (StringUtils.isLocaleRightToLeft()) {
            LinearLayout textContainer = (LinearLayout)findViewById(R.id.text_container);
            RelativeLayout.LayoutParams updatedLayoutParams = (RelativeLayout.LayoutParams)textContainer.getLayoutParams();
            updatedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textContainer.setLayoutParams(updatedLayoutParams);

            updatedLayoutParams = (RelativeLayout.LayoutParams)arrowView.getLayoutParams();
            updatedLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            arrowView.setLayoutParams(updatedLayoutParams);
            arrowView.setRotation(180);
        }
	}

	public void setDisable(boolean disable){
		this.setClickable(!disable);
		this.findViewById(R.id.header).setEnabled(!disable);
		this.findViewById(R.id.title).setEnabled(!disable);
		Theme.Themable themable = ((ThemedTextView)this.findViewById(R.id.title)).getThemer().getThemable();

		// Without a themable the arrow keeps its current tint, though clickability and enabled
		// state still change.
		if(themable != null){
			if(disable){
				ImageView arrowView = (ImageView)findViewById(R.id.next_indicator);
				arrowView.getDrawable().setColorFilter(themable.color.get("disabled"), PorterDuff.Mode.MULTIPLY);
			}
			else {
				ImageView arrowView = (ImageView)findViewById(R.id.next_indicator);
				arrowView.getDrawable().setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	/**
	 * These constructors skip inflation, so the layout and its children are absent unless a
	 * subclass adds them.
	 */
	public TourIntoButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

	}

	public TourIntoButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}
}
