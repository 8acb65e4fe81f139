package com.brisalio.soltatix.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.util.Platform;

/**
 * One row of the info list, shown as a header, a title with value, or a title that opens another
 * screen.
 */
public class AppInfoItemView extends FrameLayout {

    public AppInfoItemView(Context context) {
        this(context, null);
    }

    public AppInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.info_list_item, this);
        infoName = (ThemedTextView) findViewById(R.id.infoName);
        infoValue = (ThemedTextView) findViewById(R.id.infoValue);
        infoContainer = (LinearLayout) findViewById(R.id.infoContainer);
        nextButton = (ThemedImageView) findViewById(R.id.nextButton);
    }

    /**
     * Header cell
     *
     * @param name The header text
     */
    public void set(String name) {
        // A non-empty header gets a 25 dp top margin to set it apart from the previous group; an
        // empty name keeps the layout margin.
        if (!TextUtils.isEmpty(name)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) infoContainer.getLayoutParams();
            params.topMargin = Platform.pxFromDp(25, getContext());
            infoContainer.setLayoutParams(params);
        }

        infoName.setText(name);
        // The header gets its own theme id and hides the value, so this cell shows only the name.
        infoName.getThemer().setId("info_item_header");
        infoValue.setVisibility(View.GONE);
    }

    /**
     * Title and value cell
     *
     * @param name  The title of the item
     * @param value The value
     */
    public void set(String name, String value) {
        // A row used earlier as a header or link shows its value again, without the arrow and its
        // click handler.
        infoName.setText(name);
        infoValue.setText(value);
        infoValue.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        setOnClickListener(null);
        setClickable(false);
    }

    /**
     * Title only cell. This cell's purpose is to open up another screen when tapped
     *
     * @param name  The title of the cell
     * @param onClickListener The click handler
     */
    public void set(String name, OnClickListener onClickListener) {
        infoName.setText(name);
        infoValue.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        setOnClickListener(onClickListener);
    }

    private ThemedTextView infoName;
    private ThemedTextView infoValue;
    private LinearLayout infoContainer;
    private ThemedImageView nextButton;
}
