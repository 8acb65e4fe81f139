package com.brisalio.util;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brisalio.widget.AnimatedLinearLayout;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The wrapper for View instances for the common pattern: {@code viewOrNull.doSomething()} avoiding NPEs and enabling
 * further traversal and operations if the View isn't found.
 */
public class ViewOperator {

    /**
     * The view being wrapped by this instance.  If the view couldn't be found, then this will be null.
     */
    @Nullable
    private final View view;

    /**
     * The view name for the wrapped view.
     */
    private final String name;

    /**
     * Indicates whether this {@link ViewOperator} was changed by the most recent operation that is capable
     * of changing this instance's/the discovered view's state.  The default is {@code false}
     */
    private boolean changed;

    /**
     * Indicates whether this {@link ViewOperator} had been changed by any operations that changed its state.
     * The default is {@code false}
     *
     * Once this flag has been set to {@code true}, it cannot revert to false.
     */
    private boolean anyChanged;

    /**
     * The list is created here and is never added to or read in this class.
     */
    private static final List<ViewOperator> allOperators = Lists.newLinkedList();

    static ViewOperator of(@Nullable View view, String name) {
        return new ViewOperator(view, name);
    }

    /**
     * @param view The view to wrap or null if it cannot be found.
     * @param name The name of the view to wrap.
     */
    private ViewOperator(@Nullable View view, String name) {
        this.view = view;
        this.name = name;
    }

    /**
     * Get the view wrapped by this {@link ViewOperator} if it was found.
     * @param <V> The type to get.
     * @return The view.
     * @throws NullPointerException If a view was not found.
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V get() throws NullPointerException {
        View view1 = this.getOrNull();
        // This throws NullPointerException with the view's name when the view is missing. The cast
        // below is unchecked.
        Preconditions.checkNotNull(view1, "View not found: " + this.name);
        return (V) view1;
    }

    /**
     * Convenience method to avoid casts.
     * @param type The type of the view to cast to.
     * @return The {@link View} instance as {@code V}.
     * @throws NullPointerException If a view was not found.
     */
    public <V extends View> V get(Class<V> type) throws NullPointerException {
        View view1 = this.getOrNull(type);
        // getOrNull(type) already checks the type, so a view of a different class shows up here as
        // not found.
        Preconditions.checkNotNull(view1, "View not found: " + this.name);
        return (V) view1;
    }

    /**
     * Get the view wrapped by this {@link ViewOperator} or {@code null} if it wasn't found.
     * @param <V> The type to get.
     * @return The view if found or {@code null} if it's this wraps a null view.
     */
    @Nullable
    public <V extends View> V getOrNull() throws NullPointerException {
        // The cast is unchecked. A wrong V only fails at the caller's assignment, as a
        // ClassCastException.
        return (V) this.view;
    }

    /**
     * Get the wrapped view or null if it either can't be cast to {@code V} or it wasn't found.
     * @param type The type of {@link View} to get.
     * @return The view cast as an instance of {@code V} or null if not an instance of {@code V} or if it wasn't found.
     */
    @Nullable
    public <V extends View> V getOrNull(Class<V> type) {
        // This is a runtime type check, so a request for a type the view does not have returns
        // null instead of throwing.
        return this.view != null && type.isAssignableFrom(this.view.getClass()) ? type.cast(this.view) : null;
    }

    /**
     * @return whether the view was found.
     */
    public boolean found() {
        return this.view != null;
    }

    /**
     * @return The {@code name} of this view.  If it's missing, then the returned name has the suffix:
     *      {@code <not found>}.
     */
    public String name() {
        // The stored name stays unchanged. The suffix is only added when the name is read.
        return this.name + (this.found() ? "" : " <not found>");
    }

    /**
     * Find a view in this {@link ViewOperator}'s wrapped view <i>by its path</i>, which is a sequence of child indices
     * from the wrapped view to the view to find.
     * @param viewPath The indices of the path to the view position in the wrapped view hieararchy.
     * @return The {@link ViewOperator} for the view found at the specified {@code viewPath}.
     */
    public ViewOperator subview(@Nullable List<Integer> viewPath) {
        // On a missing view this passes null through to ViewUtils.
        return ViewUtils.viewop(this.view, viewPath);
    }

    public ViewOperator subview(int viewIndex) {
        return ViewUtils.viewop(this.view, viewIndex);
    }

    /**
     * Whether any of the operations for this instance changed the state of the wrapped view instance.
     * @return {@code true} if this operator was changed by the most recent operation.  False, otherwise.
     */
    public boolean didChange() {
        return this.changed;
    }

    /**
     * @return {@code true} if <em>any</em> of the most recent operations changed the state of this {@link ViewOperator}.
     * Once it's been returned {@code true}, it will continue to return {@code true} and cannot be reset.
     */
    public boolean didAnyChange() {
        return this.anyChanged;
    }

    /**
     * The changed flag reflects only the latest call, while anyChanged keeps any true value for
     * good.
     */
    private ViewOperator setChanged(boolean changed) {
        this.anyChanged |= changed;
        this.changed = changed;

        return this;
    }

    private ViewOperator changed() {
        return this.setChanged(true);
    }

    /**
     * This asks for a layout pass only when a view exists, and always marks the operator changed.
     */
    private ViewOperator changedLayout() {
        if (this.view != null) {
            this.view.requestLayout();
        }

        return this.changed();
    }

    private ViewOperator nochange() {
        return this.setChanged(false);
    }

    /**
     * Changes the color of a wrapped ImageView or text color for a wrapped TextView.
     * @param color The color code as returned by {@link android.content.res.Resources#getColor(int)}.
     * @deprecated Not longer needed - the {@link #color(int)} colors whatever instance is wrapped.
     */
    @Deprecated
    public ViewOperator colorImage(int color) {
        return this.color(color);
    }

    /**
     * Changes the color of the wrapped TextView.
     * @param color The color code as returned by {@link android.content.res.Resources#getColor(int)}.
     * @deprecated Not longer needed - the {@link #color(int)} colors whatever instance is wrapped.
     */
    @Deprecated
    public ViewOperator colorText(int color) {
        return this.color(color);
    }

    /**
     * Changes the color of the wrapped instance.
     * @param color The color.  If the wrapped instance is an ImageView, then this color value is applied as a
     *              {@link PorterDuff.Mode#SRC_IN} filter,
     *              {@link TextView#setTextColor(int)} if it's a TextView, or {@link Drawable#setColorFilter(int, PorterDuff.Mode)}
     *              on the view background if this is <em>any</em> other type of view
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator color(int color) {
        return this.color(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Changes the color of the wrapped instance.
     * @param color The color.  If the wrapped instance is an ImageView, then this color value is applied as a
     *              filter,
     *              {@link TextView#setTextColor(int)} if it's a TextView, or {@link Drawable#setColorFilter(int, PorterDuff.Mode)}
     *              on the view background if this is <em>any</em> other type of view
     * @param mode The color filter mode to apply to an {@link ImageView} or a view background; it is ignored for
     *             a {@link TextView}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator color(int color, PorterDuff.Mode mode) {
        // If the view is null, then there's no point in continuing.
        if (this.view == null) {
            return this.nochange();
        }

        // If it's an image view, then we can apply the color value as an iamge filter.
        if (this.view instanceof ImageView) {
            final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, mode);
            final ImageView iv = (ImageView) this.view;

            // Get the color filter only for API >= 16.
            if (Build.VERSION.SDK_INT >= 16 && colorFilter.equals(iv.getColorFilter())) {
                return this.nochange();
            }

            iv.setColorFilter(colorFilter);

            return this.changed();
        }
        // If it's a TextView, then we can apply the color as the text color.
        else if (this.view instanceof TextView) {
            final TextView tv = (TextView) this.view;
            final int currentColor = tv.getCurrentTextColor();
            if (currentColor == color) {
                return this.nochange();
            }
            tv.setTextColor(color);
            return this.changed();
        }
        // If there's a background for this view, then we can apply a color filter to that.
        else if (this.view.getBackground() != null) {
            final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, mode);

            // Get the color filter only for API >= 21.
            if (Build.VERSION.SDK_INT >= 21 && colorFilter.equals(this.view.getBackground().getColorFilter())) {
                return this.nochange();
            }

            this.view.getBackground().setColorFilter(colorFilter);
            return this.changed();
        }

        // If it get this far, then nothing was changed because the view is unusupported.
        Log.e("ViewOperator", "Unsupported view for coloring: " + this.name());
        // Views without a supported type are logged and left unchanged.
        return nochange();
    }

    /**
     * Specifies the text, hiding the wrapped instance if the text is null/empty or showing it otherwise.
     * The wrapped instance must be a TextView.
     * @param text The text value or null to hide.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setTextOrHide(@Nullable CharSequence text) {
        return this.setText(text, true);
    }

    /**
     * Specifies the text, optionally hiding the wrapped instance if the text is null/empty or showing it otherwise.
     * The wrapped instance must be a TextView.
     * @param text The text value or null to hide.
     * @param autoHideIfEmpty Whether to hide (to automatically set the visibility depending on whether the text
     *                        is empty).  If {@code true}, then the visibility will be auto-set.  If {@code false},
     *                        then the visibility will not be changed.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setText(@Nullable CharSequence text, boolean autoHideIfEmpty) {
        if (this.view == null) {
            return this.nochange();
        }

        // The cast throws ClassCastException for any wrapped view that is not a TextView. Only a
        // missing view is tolerated.
        final TextView view1 = (TextView) this.view;

        if (autoHideIfEmpty) {
            view1.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        // Visibility is applied before this comparison, so a call with unchanged text can still
        // change visibility and yet report no change. When the text is null, equals is called with
        // null and returns false, so the text is cleared and the call reports changed.
        if (view1.getText().equals(text)) {
            return this.nochange();
        }

        view1.setText(text);
        return this.changed();
    }

    /**
     * Convenince method for setting visibility.
     * @param visible Whether the view should be {@link View#VISIBLE} or {@link View#GONE} if not visible.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setVisible(boolean visible) {
        return this.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the visibility of the wrapped view if it's visible.
     * @param visibility The visiblity state for the view.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setVisibility(int visibility) {
        // If the view is null, then there's not point in continuing.
        if (this.view == null) {
            return this.nochange();
        }

        // If the visibility is the same, then there's no reason to continue.
        if (this.view.getVisibility() == visibility) {
            return this.nochange();
        }

        this.view.setVisibility(visibility);
        return this.changed();
    }

    /**
     * Convenience method that animates the visibility if the view's parent
     * is an {@link AnimatedLinearLayout}.  Otherwise, it just sets the visibility without animation.
     * @param visible Whether the visibility should be animated as visible or {@link View#GONE}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator animateVisible(boolean visible) {
        // If there's no view, then we can't change it.
        if (this.view == null) {
            return this.nochange();
        }

        // If the parent isn't an AnimatedLinearLayout, then just set visibility.
        if (!(this.view.getParent() instanceof AnimatedLinearLayout)) {
            return this.setVisible(visible);
        }

        // Cast the parent and animate the view visibility.
        final AnimatedLinearLayout animatedParent = (AnimatedLinearLayout) this.view.getParent();
        if (!visible) {
            // Hiding is delegated entirely to the parent, which is expected to end in GONE. The
            // result is reported as changed even when the view was already hidden.
            animatedParent.animateHide(this.view);
        }
        // If it's going to show, then we should set the visibility visible and tell the parent to animate it.
        else {
            // This is called before the visibility is set, so the parent animates the change the
            // visibility change causes.
            animatedParent.shouldAnimate();
            this.view.setVisibility(View.VISIBLE);
        }

        // The animated path never compares against the current visibility, so it always reports
        // changed.
        return this.changed();
    }

    /**
     * Convenience method that allows animating the visibility if requested and supported.
     * @param visible Whether the view should be {@link View#VISIBLE} or {@link View#GONE} if not visible.
     * @param animated Whether the change in visibility should be animated.  If this is {@code true}, then the
     *                 parent view of the {@link View} instance must be an
     *                 {@link AnimatedLinearLayout} to be animated.
     *                 If it's not this type of view, then the visibility is just set and not animated.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @deprecated Use the more explcit {@link #animateVisible(boolean)} instead.
     */
    @Deprecated
    public ViewOperator setVisible(boolean visible, boolean animated) {
        return animated ?
                this.animateVisible(visible) :
                this.setVisible(visible);
    }

    /**
     * Set the alpha of the view.  The actual property is backwards-supported only for API &gt;= 11.
     * For older APIs, the change will animate immediately and look like the actual property.
     * @param alpha The alpha value in the range [0,1].
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setAlpha(float alpha) {
        if (this.view == null) {
            return this.nochange();
        }

        // The value is clamped to [0,1] before use, so an alpha of 1.5 is treated as 1 and -0.2 as
        // 0.
        alpha = Math.min(1f, Math.max(0f, alpha));

        if (Build.VERSION.SDK_INT >= 11) {
            if (this.view.getAlpha() == alpha) {
                return this.nochange();
            }

            this.view.setAlpha(alpha);
        }
        else {
            // Below API 11 full opacity is shown by dropping any animation on the view. That also
            // removes any unrelated running animation.
            if (alpha == 1f) {
                if (this.view.getAnimation() == null) {
                    return this.nochange();
                }

                this.view.setAnimation(null);
            }
            else {
                // A zero-length animation that keeps its end state after finishing holds the view
                // at the given alpha. It is restarted on every call, so the lower-API path always
                // reports changed.
                final AlphaAnimation testAnimation = new AlphaAnimation(alpha, alpha);
                testAnimation.setDuration(0);
                testAnimation.setFillEnabled(true);
                testAnimation.setFillAfter(true);

                this.view.startAnimation(testAnimation);
            }
        }

        return this.changed();
    }

    /**
     * Sets the padding as a dimension resource.
     * @param paddingDimensionId The resource identifier for the resource dimension.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see #setPadding(int)
     */
    public ViewOperator setPaddingRes(int paddingDimensionId) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setPadding(this.view.getResources().getDimensionPixelOffset(paddingDimensionId));
    }

    /**
     * Sets the same padding on all four edges of the view, using start/end padding
     * on {@code API >= 17} and left/right padding otherwise.
     * @param padding The amount of padding to apply to every edge.
     * @return This instance.
     * @see android.view.View#setPaddingRelative(int, int, int, int)
     */
    public ViewOperator setPadding(int padding) {
        return this.setPaddings(padding, padding, padding, padding);
    }

    /**
     * Sets the padding, in resources, of the view, using start/end padding
     * on {@code API >= 17} and left/right padding otherwise.
     *
     * @param startResId The resource identifier for the dimension containing the amount of padding
     * to start of the view.
     * @param topResId The resource identifier for the dimension containing the number
     *                 of pixels to pad the top edge of this view when it is measuring its height.
     * @param endResId The resource identifier for the dimension containing the amount of padding
     * to end of the view.
     * @param bottomResId The resource identifier for the dimension containing the number
     *                    of pixels to pad the bottom edge of this view when it is measuring its height.
     * @return An {@link #nochange()} instance if there's no view; otherwise this instance.
     * @see android.view.View#setPaddingRelative(int, int, int, int)
     */
    public ViewOperator setPaddingsRes(int startResId, int topResId, int endResId, int bottomResId) {
        if (this.view == null) {
            return this.nochange();
        }

        final Resources resources = this.view.getResources();

        return this.setPaddings(
                resources.getDimensionPixelOffset(startResId),
                resources.getDimensionPixelOffset(topResId),
                resources.getDimensionPixelOffset(endResId),
                resources.getDimensionPixelOffset(bottomResId)
        );
    }

    /**
     * Sets the padding of the view, using start/end padding
     * on {@code API >= 17} and left/right padding otherwise.
     *
     * @param startPadding The amount of padding to applied to the start of the view.
     * @param topPadding The amount of padding to applied to the top of the view.
     * @param endPadding The amount of padding to applied to the end of the view.
     * @param bottomPadding The amount of padding to applied to the bottom of the view.
     * @return This instance.
     * @see android.view.View#setPaddingRelative(int, int, int, int)
     */
    public ViewOperator setPaddings(int startPadding, int topPadding, int endPadding, int bottomPadding) {
        // Each edge setter records its own changed state, so afterwards didChange reflects only
        // the bottom edge. didAnyChange covers all four.
        this.setPaddingStart(startPadding);
        this.setPaddingTop(topPadding);
        this.setPaddingEnd(endPadding);
        this.setPaddingBottom(bottomPadding);

        return this;
    }

    /**
     * Sets the padding of the start of the view.  If this is &gt;= {@code API 17}, then this is the <em>leading</em>
     * edge of the view and respects the RTL direction of the view.  For {@code API < 17}, this is the left padding.
     * @param startPaddingResourceId The resource identifier for the dimension representing the padding
     *                               for the start (or left if {@code API < 17}) edge of the view.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setPaddingStartRes(int startPaddingResourceId) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setPaddingStart(this.view.getResources().getDimensionPixelOffset(startPaddingResourceId));
    }

    /**
     * Sets the padding of the start of the view.  If this is &gt;= {@code API 17}, then this is the <em>leading</em>
     * edge of the view and respects the RTL direction of the view.  For {@code API < 17}, this is the left padding.
     * @param leftPadding The left padding for {@code API < 17}.  Or the start padding for {@code API >= 17}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setPaddingStart(int leftPadding) {
        // The comparison uses getPaddingStart, which reads left padding below API 17 and start
        // padding from 17 on. This matches the edge the setter writes.
        if (this.view == null || leftPadding == this.getPaddingStart()) {
            return this.nochange();
        }

        if (Build.VERSION.SDK_INT < 17) {
            // Below API 17 there is no relative padding, so only the left edge changes and the
            // right edge is kept.
            this.view.setPadding(leftPadding, this.view.getPaddingTop(), this.view.getPaddingRight(), this.view.getPaddingBottom());
        }
        else {
            this.view.setPaddingRelative(leftPadding, this.view.getPaddingTop(), this.view.getPaddingEnd(), this.view.getPaddingBottom());
        }

        return this.changedLayout();
    }

    /**
     * Sets the padding on the top of the view.
     * @param topPaddingResource The resource identifier for the dimension for the top padding.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setPaddingTopRes(int topPaddingResource) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setPaddingTop(this.view.getResources().getDimensionPixelOffset(topPaddingResource));
    }

    /**
     * Sets the padding on the top of the view.
     * @param topPadding The top padding in pixels.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see View#setPadding(int, int, int, int)
     */
    public ViewOperator setPaddingTop(int topPadding) {
        if (this.view == null) {
            return this.nochange();
        }

        if (topPadding == this.view.getPaddingTop()) {
            return this.nochange();
        }

        // Absolute left/right padding is passed through. From API 17 on this may replace start/end
        // padding that was set relatively.
        this.view.setPadding(this.view.getPaddingLeft(), topPadding, this.view.getPaddingRight(), this.view.getPaddingBottom());
        return this.changedLayout();
    }

    /**
     * Sets the padding of the end of the view.  If this is &gt;= {@code API 17}, then this is the <em>trailing</em>
     * edge of the view and respects the RTL direction of the view.  For {@code API < 17}, this is the right padding.
     * @param endPaddingRes The resource identifier representing the dimension for the end padding.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see #setPaddingEnd(int)
     */
    public ViewOperator setPaddingEndRes(int endPaddingRes) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setPaddingEnd(this.view.getResources().getDimensionPixelOffset(endPaddingRes));
    }

    /**
     * Sets the padding of the end of the view.  If this is &gt;= {@code API 17}, then this is the <em>trailing</em>
     * edge of the view and respects the RTL direction of the view.  For {@code API < 17}, this is the right padding.
     * @param rightPadding The right padding for {@code API < 17}.  Or the end padding for {@code API >= 17}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setPaddingEnd(int rightPadding) {
        if (this.view == null || rightPadding == this.getPaddingEnd()) {
            return this.nochange();
        }

        if (Build.VERSION.SDK_INT < 17) {
            this.view.setPadding(this.view.getPaddingLeft(), this.view.getPaddingTop(), rightPadding, this.view.getPaddingBottom());
        }
        else {
            this.view.setPaddingRelative(this.view.getPaddingStart(), this.view.getPaddingTop(), rightPadding, this.view.getPaddingBottom());
        }

        return this.changedLayout();
    }

    /**
     * Sets the padding from the resource at the bottom of the view.
     * @param bottomPaddingRes The resource identifier that must represent a dimension.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see #setPaddingBottom(int)
     */
    public ViewOperator setPaddingBottomRes(int bottomPaddingRes) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setPaddingBottom(this.view.getResources().getDimensionPixelOffset(bottomPaddingRes));
    }

    /**
     * Sets the padding at the bottom of the view.
     * @param bottomPadding The bottom padding of the view in pixels.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see View#setPadding(int, int, int, int)
     */
    public ViewOperator setPaddingBottom(int bottomPadding) {
        if (this.view == null) {
            return this.nochange();
        }

        if (bottomPadding == this.view.getPaddingBottom()) {
            return this.nochange();
        }

        // Like the top setter, this writes through absolute left/right padding.
        this.view.setPadding(this.view.getPaddingLeft(), this.view.getPaddingTop(), this.view.getPaddingRight(), bottomPadding);
        return this.changedLayout();
    }

    /** @see ViewGroup.MarginLayoutParams#leftMargin
     */
    public int getMarginLeft() {
        // Missing views and non-margin params both report 0, so a missing view cannot be told
        // apart from a zero margin.
        if ( view == null ) return 0;
        LayoutParams params = view.getLayoutParams();
        if ( !(params instanceof MarginLayoutParams) ) return 0;
        return ((MarginLayoutParams)view.getLayoutParams()).leftMargin;
    }
    /** @see ViewGroup.MarginLayoutParams#getMarginStart()
     */
    public int getMarginStart() {
        if ( view == null ) return 0;
        LayoutParams params = view.getLayoutParams();
        if ( !(params instanceof MarginLayoutParams) ) return 0;
        MarginLayoutParams marginParams = ((MarginLayoutParams) params);
        // Below API 17 relative margins do not exist, so the left margin stands in for start.
        // getMarginEnd applies the same rule to the right margin.
        return Build.VERSION.SDK_INT < 17 ? marginParams.leftMargin : marginParams.getMarginStart();
    }
    /** @see ViewGroup.MarginLayoutParams#topMargin
     */
    public int getMarginTop() {
        if ( view == null ) return 0;
        LayoutParams params = view.getLayoutParams();
        if ( !(params instanceof MarginLayoutParams) ) return 0;
        return ((MarginLayoutParams)params).topMargin;
    }
    /** @see ViewGroup.MarginLayoutParams#rightMargin
     */
    public int getMarginRight() {
        if ( view == null ) return 0;
        LayoutParams params = view.getLayoutParams();
        if ( !(params instanceof MarginLayoutParams) ) return 0;
        return ((MarginLayoutParams)view.getLayoutParams()).rightMargin;
    }
    /** @see ViewGroup.MarginLayoutParams#getMarginEnd()
     */
    public int getMarginEnd() {
        if ( view == null ) return 0;
        LayoutParams params = view.getLayoutParams();
        if ( !(params instanceof MarginLayoutParams) ) return 0;
        MarginLayoutParams marginParams = ((MarginLayoutParams) params);
        return Build.VERSION.SDK_INT < 17 ? marginParams.rightMargin : marginParams.getMarginEnd();
    }
    /** @see ViewGroup.MarginLayoutParams#bottomMargin
     */
    public int getMarginBottom() {
        if ( view == null ) return 0;
        LayoutParams params = view.getLayoutParams();
        if ( !(params instanceof MarginLayoutParams) ) return 0;
        return ((MarginLayoutParams)params).bottomMargin;
    }
    /** Convenience method, returning the sum of the start and end margins.  Thus, this returns
     * the entire horizontal margin width.
     * @see ViewGroup.MarginLayoutParams
     */
    public int getMarginWidth() {
        return this.getMarginStart() + this.getMarginEnd();
    }
    /** Convenience method, returning the sum of the top and bottom margins.  Thus, this returns
     * the entire vertical margin height.
     * @see ViewGroup.MarginLayoutParams
     */
    public int getMarginHeight() {
        return this.getMarginTop() + this.getMarginBottom();
    }

    /** Simply returns {@link View#getPaddingLeft()} for an pre-{@code API 17} view or
     * {@link View#getPaddingStart()} for {@code API >= 17}.  If there's no view, then {@code 0} is returned.
     * @see View#getPaddingStart()
     */
    public int getPaddingStart() {
        // Like the margin getters, this returns 0 for a missing view.
        if ( view == null ) return 0;
        return Build.VERSION.SDK_INT < 17 ? view.getPaddingLeft() : view.getPaddingStart();
    }
    /** @see View#getPaddingTop()
     */
    public int getPaddingTop() {
        if ( view == null ) return 0;
        return view.getPaddingTop();
    }
    /** Simply returns {@link View#getPaddingRight()} for an pre-{@code API 17} view or
     * {@link View#getPaddingEnd()} for {@code API >= 17}.  If there's no view, then {@code 0} is returned.
     * @see View#getPaddingEnd()
     */
    public int getPaddingEnd() {
        if ( view == null ) return 0;
        return Build.VERSION.SDK_INT < 17 ? view.getPaddingRight() : view.getPaddingEnd();
    }
    /** @see View#getPaddingBottom()
     */
    public int getPaddingBottom() {
        if ( view == null ) return 0;
        return view.getPaddingBottom();
    }
    /** Convenience method, returning the sum of the start and end paddings.  Thus, this returns
     * the entire horizontal padding width.
     * @see View#getPaddingStart()
     * @see View#getPaddingEnd()
     * @see View#getPaddingRight()
     * @see View#getPaddingLeft()
     */
    public int getPaddingWidth() {
        return this.getPaddingStart() + this.getPaddingEnd();
    }
    /** Convenience method, returning the sum of the top and bottom paddings.  Thus, this returns
     * the entire vertical padding height.
     * @see View#getPaddingTop()
     * @see View#getPaddingBottom()
     */
    public int getPaddingHeight() {
        return this.getPaddingTop() + this.getPaddingBottom();
    }

    /*
     * MARGIN SETTER METHODS.
     * @see android.view.ViewGroup.MarginLayoutParams
     */

    /**
     * Convenience method to return the margin layout parameters of the wrapped view.  If the
     * {@link LayoutParams} of the wrapped view are null or not an instance of
     * {@link ViewGroup.MarginLayoutParams}, then new margin layout parameters are set on the view first.
     * @return The wrapped view's layout parameters as a {@link ViewGroup.MarginLayoutParams} instance.
     * @throws NullPointerException If there's no wrapped view.
     */
    protected ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        Preconditions.checkNotNull(this.view);
        final LayoutParams layoutParams = this.view.getLayoutParams();

        // A view with no layout params gets wrap_content sizes. Other params are copied into
        // margin params, so width and height are kept and any layout-specific fields of the old
        // params are dropped.
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            this.view.setLayoutParams(layoutParams == null ?
                    new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) :
                    new MarginLayoutParams(layoutParams));
        }

        return (MarginLayoutParams) this.view.getLayoutParams();
    }

    /**
     * Convenience method for setting all margins to the same dimension resource.
     * @param marginResourceId The resource identifier for the dimension containing the amount of margins to
     * each side.
     * @return An {@link #nochange()} instance if there's no view; otherwise this instance.
     */
    public ViewOperator setMarginRes(int marginResourceId) {
        if (this.view == null) {
            return this.nochange();
        }

        // This uses getDimensionPixelSize, while the other resource setters use
        // getDimensionPixelOffset. The two can differ by rounding for fractional dimensions.
        return this.setMargin(this.view.getResources().getDimensionPixelSize(marginResourceId));
    }

    /**
     * Convenience method for setting all margins to the same value.
     * @param leftRightTopBottomMargin The margin amount to apply to all four margins.
     * @return This instance.
     */
    public ViewOperator setMargin(int leftRightTopBottomMargin) {
        return this.setMargins(leftRightTopBottomMargin, leftRightTopBottomMargin, leftRightTopBottomMargin, leftRightTopBottomMargin);
    }

    /**
     * Convenience setter method for all margins.
     * @param startResId The mdargin resource representing the start (or left for API &lt; 17) margin.
     * @param topResId The margin resource representing the top margin.
     * @param endResId The margin dimension resource representing the end (or right for API &lt; 17) margin.
     * @param bottomResId The margin dimension resource representing the bottom margin.
     * @return An {@link #nochange()} instance if there's no view; otherwise this instance.
     */
    public ViewOperator setMarginsRes(int startResId, int topResId, int endResId, int bottomResId) {
        if (this.view == null) {
            return this.nochange();
        }

        final Resources resources = this.view.getResources();

        return this.setMargins(
                resources.getDimensionPixelOffset(startResId),
                resources.getDimensionPixelOffset(topResId),
                resources.getDimensionPixelOffset(endResId),
                resources.getDimensionPixelOffset(bottomResId)
        );
    }

    /**
     * Convenience setter method for all margins.
     * @param leftOrStartMargin The margin representing the start (or left for API &lt; 17) margin.
     * @param topMargin The margin representing the top margin.
     * @param rightOrEndMargin The margin representing the end (or right for API &lt; 17) margin.
     * @param bottomMargin The margin representing the bottom margin.
     * @return This instance.
     */
    public ViewOperator setMargins(int leftOrStartMargin, int topMargin, int rightOrEndMargin, int bottomMargin) {
        // As with the paddings, didChange afterwards reflects only the bottom margin.
        this.setMarginStart(leftOrStartMargin);
        this.setMarginTop(topMargin);
        this.setMarginEnd(rightOrEndMargin);
        this.setMarginBottom(bottomMargin);

        return this;
    }

    /**
     * Sets the start margin (or left margin for API &lt; 17).
     * @param startMarginResOrZero The resource identifier for the margin to set as a dimension value for the wrapped view
     *                        {@link android.view.ViewGroup.MarginLayoutParams}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setMarginStartRes(int startMarginResOrZero) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setMarginStart(this.view.getResources().getDimensionPixelOffset(startMarginResOrZero));
    }

    /**
     * Sets the start margin (or left margin for API &lt; 17).
     * @param leftMargin The {@link MarginLayoutParams#leftMargin}, also set as the start margin
     *          for {@code API >= 17}.
     *          If the wrapped view's layout parameters aren't margin layout parameters, they are replaced.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setMarginStart(int leftMargin) {
        // Views whose params are not margin params report 0 here. A request for a zero margin on
        // such a view is therefore a no-op and leaves its params unreplaced.
        if (this.view == null || leftMargin == this.getMarginStart()) {
            return this.nochange();
        }

        // The left margin is always written, so the value also applies before API 17 and for
        // layouts that ignore the relative margin.
        this.getMarginLayoutParams().leftMargin = leftMargin;

        if (Build.VERSION.SDK_INT >= 17) {
            this.getMarginLayoutParams().setMarginStart(leftMargin);
        }

        return this.changedLayout();
    }

    /**
     * Sets the top margin.
     * @param topMarginResOrZero The resource identifier for the margin to set as a dimension for the wrapped view
     *                           {@link android.view.ViewGroup.MarginLayoutParams#topMargin}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setMarginTopRes(int topMarginResOrZero) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setMarginTop(this.view.getResources().getDimensionPixelOffset(topMarginResOrZero));
    }

    /**
     * Sets the top margin.
     * @param topMargin The {@link MarginLayoutParams#topMargin} for the wrapped view layout parameters.
     * If the wrapped view's layout parameters aren't margin layout parameters, they are replaced.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setMarginTop(int topMargin) {
        if (this.view == null || topMargin == this.getMarginTop()) {
            return this.nochange();
        }

        this.getMarginLayoutParams().topMargin = topMargin;
        return this.changedLayout();
    }

    /**
     * Sets the end margin (or the righ tmargin for API &lt; 17).
     * @param endMarginResOrZero The resource identifier for the margin to set as a dimension on the
     *                      wrapped view {@link android.view.ViewGroup.MarginLayoutParams}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setMarginEndRes(int endMarginResOrZero) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setMarginEnd(this.view.getResources().getDimensionPixelOffset(endMarginResOrZero));
    }

    /**
     * Sets the end margin (or the righ tmargin for API &lt; 17).
     * @param rightMargin The {@link MarginLayoutParams#rightMargin}, also set as the end margin
     *           for {@code API >= 17}.
     * If the wrapped view's layout parameters aren't margin layout parameters, they are replaced.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setMarginEnd(int rightMargin) {
        if (this.view == null || rightMargin == this.getMarginEnd()) {
            return this.nochange();
        }

        // The right margin is always written, for the same reason as leftMargin in the start
        // setter.
        this.getMarginLayoutParams().rightMargin = rightMargin;

        if (Build.VERSION.SDK_INT >= 17) {
            this.getMarginLayoutParams().setMarginEnd(rightMargin);
        }

        return this.changedLayout();
    }

    /**
     * Sets the bottom margin of the view.
     * @param bottomMarginResOrZero The resource identifier for the bottom margin dimension to set.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setMarginBottomRes(int bottomMarginResOrZero) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setMarginBottom(this.view.getResources().getDimensionPixelOffset(bottomMarginResOrZero));
    }

    /**
     * Sets the bottom margin of the view in pixels on the view's {@link View#getLayoutParams()}.
     * @param bottomMargin The {@link MarginLayoutParams#bottomMargin} for the wrapped view
     *                     layout parameters.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setMarginBottom(int bottomMargin) {
        if (this.view == null || bottomMargin == this.getMarginBottom()) {
            return this.nochange();
        }

        this.getMarginLayoutParams().bottomMargin = bottomMargin;
        return this.changedLayout();
    }

    /**
     * Set the wrapped view's {@link LayoutParams#width}.
     * @param widthInResources The width resource identifier.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setLayoutWidthRes(int widthInResources) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setLayoutWidth(this.view.getResources().getDimensionPixelSize(widthInResources));
    }

    /**
     * Set the wrapped view's {@link LayoutParams#width}.  Nothing changes if the view has no layout params.
     * @param width The width value as defined by {@link LayoutParams#width}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setLayoutWidth(int width) {
        if (this.view == null) {
            return this.nochange();
        }

        final LayoutParams layoutParams = this.view.getLayoutParams();
        // Unlike the margin setters, a view without layout params is left unchanged instead of
        // being given new params.
        if (layoutParams == null || layoutParams.width == width) {
            return this.nochange();
        }

        // The existing params object is changed in place, and the later layout request makes it
        // take effect.
        layoutParams.width = width;
        return this.changedLayout();
    }

    /**
     * Set the wrapped view's {@link LayoutParams#height}.
     * @param heightInResources The height resource identifier.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setLayoutHeightRes(int heightInResources) {
        if (this.view == null) {
            return this.nochange();
        }

        return this.setLayoutHeight(this.view.getResources().getDimensionPixelSize(heightInResources));
    }

    /**
     * Set the wrapped view's {@link LayoutParams#height}.  Nothing changes if the view has no layout params.
     * @param height The height value as defined by {@link LayoutParams#height}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    public ViewOperator setLayoutHeight(int height) {
        if (this.view == null) {
            return this.nochange();
        }

        final LayoutParams layoutParams = this.view.getLayoutParams();
        if (layoutParams == null || layoutParams.height == height) {
            return this.nochange();
        }

        layoutParams.height = height;
        return this.changedLayout();
    }

    //-------------------------------------------------------------------------------------------------------
    //  Image Setting Methods
    //-------------------------------------------------------------------------------------------------------
    /**
     * Clear the image drawable for the wrapped {@link ImageView}
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see ImageView#setImageDrawable(Drawable)
     */
    public ViewOperator clearImage() {
        // This cast throws for a non-ImageView but passes for null, so a missing view still
        // reaches the null check below. The same applies to each setImage overload.
        final ImageView iv = (ImageView) this.view;

        if (iv == null || iv.getDrawable() == null) {
            return this.nochange();
        }

        iv.setImageDrawable(null);
        return this.changed();
    }

    /**
     * Sets the {@link Drawable} on the wrapped {@link ImageView}.
     * @param drawable The drawable image resource to place on the image view.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see android.widget.ImageView#setImageDrawable
     */
    public ViewOperator setImage(@Nullable Drawable drawable) {
        final ImageView iv = (ImageView) this.view;

        // Drawables are compared by identity, so passing an equal but distinct instance is still
        // reported as a change.
        if (iv != null && iv.getDrawable() != drawable) {
            iv.setImageDrawable(drawable);
            return this.changed();
        }

        return this.nochange();
    }

    /**
     * Convenience method for setting an in-memory or file-based {@link Bitmap} resource as the wrapped
     * {@link ImageView}'s drawable.
     * @param bitmap The image resource as a {@link Bitmap}.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see android.widget.ImageView#setImageBitmap(Bitmap)
     */
    public ViewOperator setImage(@Nullable Bitmap bitmap) {
        final ImageView iv = (ImageView) this.view;

        if (iv == null) {
            return this.nochange();
        }

        // This is workaround code to determine whether the view was suddenly invalidated
        // and requested a layout pass.
        final boolean willRequestLayout = iv.isLayoutRequested();

        iv.setImageBitmap(bitmap);
        // The setter gives back no change flag, so a layout request set during the call is used as
        // the sign of a change. A layout request that was already pending before the call also
        // reports changed, and a new image of the same size may report no change.
        return willRequestLayout || iv.isLayoutRequested() ? this.changed() : this.nochange();
    }

    /**
     * Convenience method for setting an image resource by {@code id}.
     * @param resourceId The identifier for the resource drawable.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see ImageView#setImageResource(int)
     */
    public ViewOperator setImage(int resourceId) {
        final ImageView iv = (ImageView) this.view;

        if (iv == null) {
            return this.nochange();
        }

        // This is workaround code to determine whether the view was suddenly invalidated
        // and requested a layout pass.
        final boolean willRequestLayout = iv.isLayoutRequested();

        iv.setImageResource(resourceId);
        return willRequestLayout || iv.isLayoutRequested() ? this.changed() : this.nochange();
    }

    /**
     * Convenience method for setting an image resource from a {@link Uri}.
     * @param uri An in-memory or file-based resource to set as the wrapped {@link ImageView}'s source.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     * @see android.widget.ImageView#setImageURI
     */
    public ViewOperator setImage(@Nullable Uri uri) {
        final ImageView iv = (ImageView) this.view;
        if (iv == null) {
            return this.nochange();
        }

        // This is workaround code to determine whether the view was suddenly invalidated
        // and requested a layout pass.
        final boolean willRequestLayout = iv.isLayoutRequested();

        iv.setImageURI(uri);
        return willRequestLayout || iv.isLayoutRequested() ? this.changed() : this.nochange();
    }

    /**
     * Returns the direct child views of this operator's wrapped view instance.
     * @return A list of the child views of the wrapped view instance.  If the wrapped view is not a {@link ViewGroup},
     *      then an empty list is returned.
     */
    public ImmutableList<View> children() {
        if (!(this.view instanceof ViewGroup)) {
            return ImmutableList.of();
        }

        final ViewGroup vg = (ViewGroup) this.view;
        final ImmutableList.Builder<View> children = ImmutableList.builder();

        // Children are read in index order. The list is built by value here, so later changes to
        // the group do not reach the returned list.
        for (int i = 0; i < vg.getChildCount(); i++) {
            children.add(vg.getChildAt(i));
        }

        return children.build();
    }

    /**
     * Returns the direct child views of the wrapped {@link View} that are instances of {@code type}.
     * If the wrapped {@code View} is not a {@link ViewGroup}, then an empty list is returned.
     * Children of other types are skipped.
     * @param type The type of the subviews to retrieve.
     * @param <V> The type of the {@link View}.
     * @return The children of the given type.
     */
    public <V extends View> ImmutableList<V> children(final Class<V> type) {
        if (!(this.view instanceof ViewGroup)) {
            return ImmutableList.of();
        }

        return FluentIterable.from(this.children()).transform(new Function<View, V>() {
            @Nullable
            @Override
            public V apply(View input) {
                // Non-matching children map to null and the notNull filter then drops them, so
                // only instances of the type remain, in their original order.
                return type.isInstance(input) ? type.cast(input) : null;
            }
        }).filter(Predicates.notNull()).toList();
    }

    /**
     * Recursively collects the wrapped view and all of its descendants that are instances of {@code V}.
     *
     * @param viewClass The {@link Class} of the {@link View} to find.
     * @return All found views of type {@code V}, or an empty list if none are found.
     */
    public <V extends View> ImmutableList<V> descendants(Class<V> viewClass) {
        final ImmutableList.Builder<V> builder = ImmutableList.builder();

        // isInstance is false for null, so a missing view adds nothing and its child list is
        // empty.
        if (viewClass.isInstance(this.view)) {
            builder.add(viewClass.cast(this.view));
        }

        // This is a pre-order walk: the wrapped view is listed before its descendants.
        for (View child : this.children()) {
            final ViewOperator childOp = ViewUtils.viewop(child);
            builder.addAll(childOp.descendants(viewClass));
        }

        return builder.build();
    }

    /**
     * Walks up the parent hierarchy of the wrapped view and returns the first {@link ViewParent} that is
     * an instance of the given type.
     * @param viewParentTypeToFind The parent type to find.
     * @param <V> The type of the {@link ViewParent} to look for.
     * @return The parent, if found.  Otherwise, an absent {@link Optional}.
     */
    public <V extends ViewParent> Optional<V> findParent(Class<V> viewParentTypeToFind) {
        if (this.view == null) {
            return Optional.absent();
        }
        ViewParent parent = this.view.getParent();

        // The search starts at the direct parent, so the wrapped view is never matched against its
        // own type.
        while (parent != null) {
            if (viewParentTypeToFind.isInstance(parent)) {
                return Optional.of((V) parent);
            }

            parent = parent.getParent();
        }

        // If we get here, then the expected type wasn't found.
        return Optional.absent();
    }

    /**
     * Automatically animates a change in the origin (x, y) coordinates of the view. If the view's parent is a view,
     * then the parent will first be forced to perform a {@link View#measure(int, int)} and {@link View#layout(int, int, int, int)} pass.
     * After that, the view's distance from its previous position is determined and the view is animated
     * from its old origin to its new origin.
     * @return An {@link #changed()} instance if the view was actually moved or an {@link #nochange()} instance if the view
     * was either null or did not change in origin position after the layout pass.
     */
    public ViewOperator animateOriginChange() {
        // Animation needs a parent that is a View so it can be measured and laid out again on the
        // spot.
        if (this.view == null || !(this.view.getParent() instanceof View)) {
            return this.nochange();
        }

        final float oldLeft = this.view.getLeft();
        final float oldTop = this.view.getTop();

        final View parent = (View) this.view.getParent();
        // The parent is remeasured at its last measured size and laid out at its current bounds.
        // This moves the view to its new position synchronously while the parent's own size stays
        // fixed.
        parent.measure(
                View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.EXACTLY)
        );
        parent.layout(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());

        final float newLeft = this.view.getLeft();
        final float newTop = this.view.getTop();

        if (oldLeft == newLeft && oldTop == newTop) {
            return this.nochange();
        }

        // The slide starts at the offset from the new position back to the old one. Example:
        // moving from left 10 to left 50 slides from -40 back to 0. Fractions are cut when cast,
        // which cannot occur since the positions come from ints.
        Animations.slideFrom((int) (oldLeft - newLeft), (int) (oldTop - newTop)).start(this.view);

        return this.changed();
    }

    /**
     * Inflates the layout with the specified {@code viewLayoutId} using the wrapped {@link ViewGroup} as the
     * parent, without attaching it.
     * @param viewLayoutId The android resource identifier of the resource to inflate.
     * @return The newly inflated view's operator, or an operator wrapping no view if the layout id is {@code 0}
     * or the resource couldn't be found.
     * @throws NullPointerException If there's no wrapped view.
     */
    public ViewOperator inflate(int viewLayoutId) {
        // The call throws NullPointerException when no view is wrapped, and ClassCastException
        // when the wrapped view is not a ViewGroup.
        final ViewGroup parent = this.get();

        if (viewLayoutId != 0) {
            try {
                // The parent supplies the layout params for inflation but is not attached, so the
                // caller decides when to add the view.
                return ViewUtils.viewop(LayoutInflater.from(parent.getContext()).inflate(viewLayoutId, parent, false));
            }
            // The resource isn't found, so fall through to the missing view.
            catch (Resources.NotFoundException nfe) {
                TristanLogger.error(nfe);
            }
        }

        // A zero layout id, or one that is not found, yields an operator wrapping no view, which
        // is named after the parent and the id.
        return of(null, ViewUtils.getViewName(parent, viewLayoutId));
    }

    /**
     * Convenience method for immediately inflating a child in a parent {@link ViewGroup} view and attaching it as a child.
     * @param viewLayoutId The android resource identifier of the resource to inflate.
     * @return The newly inflated view's operator, or an operator wrapping no view if nothing was inflated.
     */
    public ViewOperator inflateAndAttach(int viewLayoutId) {
        final ViewOperator newViewOp = this.inflate(viewLayoutId);

        // The child is only attached when inflation produced a view.
        if (newViewOp.found()) {
            ((ViewGroup) this.get()).addView(newViewOp.get());
        }

        return newViewOp;
    }

    /**
     * Checks whether the given view is the wrapped view or one of its ancestors.
     * @param ancestorOfThisView The ancestor to check.
     * @return {@code true} if the specified view is the wrapped view or one of its ancestors.
     */
    public boolean isAncestorOf(@Nullable View ancestorOfThisView) {
        return _isAncestorOf(this.view, ancestorOfThisView);
    }

    /**
     * Static implementation of {@link #isAncestorOf(View)}.
     * @param strictAncestorOfOrEqualToView The view to check.
     * @param ancestorToFind The ancestor to find.
     * @return {@code true} if {@code ancestorToFind} is the view to check or one of its ancestors.
     */
    private static boolean _isAncestorOf(@Nullable View strictAncestorOfOrEqualToView,
                                         @Nullable View ancestorToFind) {
        if (ancestorToFind == null || strictAncestorOfOrEqualToView == null) {
            return false;
        }

        // Views are compared by identity. A view counts as its own ancestor, so a match on the
        // wrapped view itself returns true.
        if (ancestorToFind == strictAncestorOfOrEqualToView) {
            return true;
        }

        final ViewParent parent = strictAncestorOfOrEqualToView.getParent();
        // Recursion stops at the first parent that is not a View, such as the root of the window.
        if (parent instanceof View && _isAncestorOf((View) parent, ancestorToFind)) {
            return true;
        }

        return false;
    }

    /**
     * Determines the path of child indices from the given root to the wrapped view.
     * @param rootOrNullForActivity The root view group to start from.
     * @return The list of child indices to the wrapped view.
     */
    public List<Integer> toPathIn(@Nullable ViewGroup rootOrNullForActivity) {
        return ViewUtils.getViewPathIn(this.view, rootOrNullForActivity);
    }

    /**
     * Like {@link #toPathIn(ViewGroup)}, but relative to the view hierarchy of the given {@code activity}.
     * @param activity The activity containing the {@link View} hiearchy to search.
     * @return The path of child indices to the wrapped view.
     */
    public List<Integer> toPathIn(@Nullable Activity activity) {
        return ViewUtils.getViewPathIn(this.view, activity);
    }

    /**
     * Disables layout transitions for all and, optionally, a specific set
     * of layout transitions, only for ViewGroups and versions {@code >= 16}.
     * If the wrapped view is not a ViewGroup, then nothing happens.
     * If the wrapped view has no layout transition yet, a new one is set first.
     * @param transitionTypes The valid values from {@link LayoutTransition#APPEARING},
     *                        {@link LayoutTransition#CHANGE_APPEARING},
     *                        {@link LayoutTransition#CHANGING},
     *                        {@link LayoutTransition#CHANGE_DISAPPEARING},
     *                        {@link LayoutTransition#DISAPPEARING} or empty for all transitions.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    @TargetApi(16)
    public ViewOperator disableLayoutTransition(final int... transitionTypes) {
        final ViewGroup parent = this.getOrNull(ViewGroup.class);

        if (parent != null && Build.VERSION.SDK_INT >= 16) { //VERSION_CODES.JELLY_BEAN
            LayoutTransition layoutTransition = parent.getLayoutTransition();

            if (layoutTransition == null) {
                // A new transition is attached even when nothing is then changed, so this call can
                // add a LayoutTransition to a group while still reporting no change.
                layoutTransition = new LayoutTransition();
                parent.setLayoutTransition(layoutTransition);
            }

            final int[] transitions =
                    (transitionTypes == null || transitionTypes.length == 0) ?
                            new int[] {
                                    LayoutTransition.APPEARING,
                                    LayoutTransition.DISAPPEARING,
                                    LayoutTransition.CHANGE_APPEARING,
                                    LayoutTransition.CHANGE_DISAPPEARING,
                                    LayoutTransition.CHANGING
                            } :
                            transitionTypes;

            // Only a check pass runs first, so nothing is touched and no change is reported when
            // every requested type is already disabled.
            boolean hasChange = false;
            for (int layoutType : transitions) {
                if (layoutTransition.isTransitionTypeEnabled(layoutType)) {
                    hasChange = true;
                }
            }

            if (!hasChange) {
                return this.nochange();
            }

            // Every requested type is disabled, even ones that were already off.
            for (int layoutType : transitions) {
                layoutTransition.disableTransitionType(layoutType);
            }

            return this.changed();
        }

        return this.nochange();
    }

    /**
     * Enables layout transitions for all and, optionally, a specific set
     * of layout transitions, only for ViewGroups and versions {@code >= 16}.
     * If the wrapped view is not a ViewGroup, then nothing happens.
     * If the wrapped view has no layout transition yet, a new one is set first.
     * This is exactly the antonym of {@link #disableLayoutTransition(int...)}.
     *
     * @param transitionTypes The valid values from {@link LayoutTransition#APPEARING},
     *                        {@link LayoutTransition#CHANGE_APPEARING},
     *                        {@link LayoutTransition#CHANGING},
     *                        {@link LayoutTransition#CHANGE_DISAPPEARING},
     *                        {@link LayoutTransition#DISAPPEARING} or empty for all transitions.
     * @return An {@link #nochange()} or {@link #changed()} instance based on whether the instance was changed.
     */
    @TargetApi(16)
    public ViewOperator enableLayoutTransition(final int... transitionTypes) {
        final ViewGroup parent = this.getOrNull(ViewGroup.class);

        if (parent != null && Build.VERSION.SDK_INT >= 16) { //VERSION_CODES.JELLY_BEAN
            LayoutTransition layoutTransition = parent.getLayoutTransition();

            if (layoutTransition == null) {
                // A new transition is attached before the check, as in the disable method.
                layoutTransition = new LayoutTransition();
                parent.setLayoutTransition(layoutTransition);
            }

            final int[] transitions =
                    (transitionTypes == null || transitionTypes.length == 0) ?
                            new int[] {
                                    LayoutTransition.APPEARING,
                                    LayoutTransition.DISAPPEARING,
                                    LayoutTransition.CHANGE_APPEARING,
                                    LayoutTransition.CHANGE_DISAPPEARING,
                                    LayoutTransition.CHANGING
                            } :
                            transitionTypes;

            // This mirrors the disable method: a change is reported when any requested type is
            // currently off.
            boolean hasChange = false;
            for (int layoutType : transitions) {
                if (!layoutTransition.isTransitionTypeEnabled(layoutType)) {
                    hasChange = true;
                }
            }

            if (!hasChange) {
                return this.nochange();
            }

            for (int layoutType : transitions) {
                layoutTransition.enableTransitionType(layoutType);
            }

            return this.changed();
        }

        return this.nochange();
    }

    /**
     * Computes the bounds of the wrapped view in the coordinate space of the given {@code view}, walking up
     * the wrapped view's parents until {@code view} is reached.
     *
     * @param view The view in whose coordinates the wrapped view's bounds are expressed.
     * @param freshEmptyRect The rectangle that receives the translated bounds of the wrapped view.
     * @return {@code true} if {@code view} is the wrapped view or one of its ancestors; otherwise {@code false}.
     *      If there's no wrapped view, {@code freshEmptyRect} is emptied.
     */
    public boolean rectInView(View view, Rect freshEmptyRect) {
        View otherView = this.view;
        if (otherView == null) {
            // Clear the rect.
            freshEmptyRect.setEmpty();
            return false;
        }

        // Initialize the rect to this view bounds, starting at origin.
        freshEmptyRect.set(0, 0, otherView.getWidth(), otherView.getHeight());

        // If it's the same view, then we're done.
        if (view == otherView) {
            // When the given view is the wrapped view itself, no offset is applied and the rect
            // stays at the origin.
            return true;
        }

        // Go up the hierarchy until we find the parent.
        do {
            // Position the rect in the parent's coordinate frame.
            freshEmptyRect.offset(otherView.getLeft(), otherView.getTop());

            // The top of the hierarchy was reached without meeting the specified view, so it isn't an ancestor.
            if (!(otherView.getParent() instanceof View)) {
                // When the given view is not an ancestor, the rect also gets the given view's own
                // ancestor offsets added, not subtracted. The rect then does not hold bounds
                // relative to the given view, and callers should only trust it when the result is
                // true.
                ViewParent parent = view.getParent();

                while (parent instanceof View) {
                    final View parentAsView = (View) parent;
                    freshEmptyRect.offset(parentAsView.getLeft(), parentAsView.getTop());

                    parent = parentAsView.getParent();
                }

                return false;
            }

            // Go up the hierarchy one level.
            otherView = (View) otherView.getParent();
        } while (otherView != view);

        return true;
    }

    /**
     * Finds and returns all of the descendant subviews in this wrapped view with the specified {@code tag}.
     * A view's tag may hold several tags separated by spaces, commas or semicolons.
     * @param tag The tag to search for in the hierarchy of this wrapped view.
     * @return The subviews tagged with the specified {@code tag} or an empty list if none are found.
     */
    public ImmutableList<View> subviewsTagged(final String tag) {
        final ImmutableList.Builder<View> viewsToFind = ImmutableList.builder();

        // Only children and their descendants are checked. The wrapped view's own tag is never
        // matched.
        for (View child : this.children()) {
            final Object childTag = child.getTag();

            // If there's a tag and it contains the specified one,
            // add it.
            if (childTag != null) {
                final String childTagString = childTag.toString();

                // Separators are a single space, comma or semicolon with any spaces around them,
                // so "a, b;c" yields a, b and c. Two separators in a row, like ",,", produce an
                // empty token, which only matches an empty tag.
                final Iterable<String> tags = Splitter.onPattern(" *[;, ] *").split(childTagString);
                if (Iterables.contains(tags, tag)) {
                    viewsToFind.add(child);
                }
            }

            // Search the child's descendants as well.
            viewsToFind.addAll(ViewUtils.viewop(child).subviewsTagged(tag));
        }

        return viewsToFind.build();
    }
}
