/*
 * A search field with a clear button that forwards text changes and focus changes to a single
 * Listener. Every text change makes the clear button visible and reports the full text. The clear
 * button empties the field and hides itself. Focus changes reach the listener 100 ms later through
 * a post on the bar. setText detaches the listener for its own change.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.util.TristanLogger;

public class SearchBar extends FrameLayout {
	public interface Listener {
		void onSearchTextChanged(SearchBar searchBar, String text);
		void onFocusChange(boolean hasFocus);
	}
	
	/**
	 * Nullable; every call site checks it first.
	 */
	private Listener listener;
	private final View clear;
	private final TextView query;
	
	public SearchBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.search_bar, this);
		clear = findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearQuery();
			}
		});
		query = (TextView) findViewById(R.id.query);
		query.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done drops focus, which fires the focus listener with false; returning false
				// leaves the default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					query.clearFocus();
				}
				return false;
			}
		});
		query.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (listener != null) {
					// Delivered 100 ms after the focus change rather than at once.
					SearchBar.this.postDelayed(new Runnable() {
						@Override
						public void run() {
							listener.onFocusChange(hasFocus);
						}
					}, 100);
				}
			}
		});
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs synchronously inside setText too, so a programmatic change also shows the
				// clear button.
				if (clear.getVisibility() == View.INVISIBLE) {
					clear.setVisibility(View.VISIBLE);
				}
				SearchBar.this.textChanged(s.toString());
			}
		});
	}
	
	public SearchBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SearchBar(Context context) {
		this(context, null, 0);
	}
	
	public CharSequence getText() {
		return query.getText();
	}

	/**
	 * Warning: does not generate calls to Listener.onSearchTextChanged()
	 */
	public void setText(String text) {
		// Works only because afterTextChanged runs synchronously within setText and so sees the
		// null listener; the clear button still becomes visible.
		Listener originalListener = listener;

		listener = null;
		query.setText(text);
		listener = originalListener;
	}

	public void clearQueryFocus() {
		query.clearFocus();
	}
	
	private void textChanged(String text) {
		if (listener != null) {
			listener.onSearchTextChanged(this, text);
		}
	}

	/**
	 * Setting "" first triggers afterTextChanged, which reports "" to the listener and shows the
	 * clear button; hiding it afterwards is what leaves it hidden.
	 */
	private void clearQuery() {
		((TextView) findViewById(R.id.query)).setText("");
		clear.setVisibility(View.INVISIBLE);
	}
	
	public void setListener(Listener value) {
		listener = value;
	}

	private void logQueryEventToFlurry(String query) {
		// Builds a one-entry map holding the query under the search-query parameter and logs it as
		// a search event.
		ImmutableMap.Builder<String, String> params = new ImmutableMap.Builder<>();
		params.put(Flurry.FLURRY_EVENT_SEARCH_PARAM_QUERY, query);
		ImmutableMap<String, String> paramsMap = params.build();
		TristanLogger.logEvent(Flurry.FLURRY_EVENT_SEARCH, paramsMap, false);
	}
}
