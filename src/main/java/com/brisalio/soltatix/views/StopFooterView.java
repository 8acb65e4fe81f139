/*
 * Runs a bottom slide-out footer that shows a stop's current section number and title and lets the
 * user open a list of all sections to pick one. setTourAndStop stores the tour and stop, resets to
 * section 0, tints the controls with the tour's color and shows the section switcher only when the
 * stop has more than one section. Tapping "more" builds one StopSectionButton per section and
 * expands the panel; picking a button updates the selection, notifies listeners and retracts the
 * panel, which then clears the buttons. sectionIndex and sectionListShowing are shared by these
 * paths, and onBack uses the latter.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;

import java.util.ArrayList;
import java.util.List;

public class StopFooterView extends SlideoutLayout {
    // Listener Interface
    public interface ISectionListener {
        /**
         * Called with the zero-based index the user tapped in the section list; setSection on its
         * own does not call it.
         */
        void onStopSectionChanged(int sectionIndex);
    }

    /**
     * stop, tour, sectionIndex
     * 要显示的stop, 及当前选中的section的index.
     */
    private Stop stop = null;
    private Tour tour = null;
    private int sectionIndex = 0;
    /** 当前是否显示所有section标题的列表. */
    private boolean sectionListShowing = false;

    /**
     * Plain list, so adding a listener twice makes it fire twice and remove drops one occurrence.
     */
    private List<ISectionListener> listeners = new ArrayList<ISectionListener>();
    public void addSectionListener(ISectionListener listener) {
        listeners.add(listener);
    }
    public void removeSectionListener(ISectionListener listener) {
        listeners.remove(listener);
    }


    /** 在构造过程中添加若干子节点视图进所属的容器, 并绑定事件监听器. */
    public StopFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this as root attaches the layout's views as children, which every
        // findViewById below depends on.
        inflate(context, R.layout.stop_footer, this);

        findViewById(R.id.footer_section_more).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showHideSectionList(true);
            }
        });

        findViewById(R.id.footer_section_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showHideSectionList(false);
            }
        });

        setGravity(Gravity.BOTTOM);
    }
    public StopFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public StopFooterView(Context context) {
        this(context, null, 0);
    }

    public void setTourAndStop(Tour tour, Stop stop) {
        this.tour = tour;
        this.stop = stop;
        int tourColor = TourData.tourColorByTour(tour);

        // Runs before the null check so the selection and labels are reset to section 0 even when
        // stop is null.
        setSection(0);
        if (stop != null) {
            Stop.StopByLanguage sl = stop.byLanguage();
            // The switcher is hidden when language data is missing or the stop has zero or one
            // section.
            showHideSectionDetail(sl != null && sl.sections.size() > 1);
            int tourColor1 = TourData.tourColorByTour(tour);
            ViewUtils.viewop(this, R.id.footer_section_more_chevron).colorImage(tourColor1);
            ViewUtils.viewop(this, R.id.footer_section_close_chevron).colorImage(tourColor1);
            ((ThemedImageView) findViewById(R.id.footer_section_close_chevron)).setChecked(true);
            ViewUtils.viewop(this, R.id.footer_section_more_text).colorText(tourColor1);
            ViewUtils.viewop(this, R.id.footer_section_close_text).colorText(tourColor1);
            ViewUtils.viewop(this, R.id.next_label).colorText(tourColor);
        }
    }

    /**
     * 指定要显示的section序号, 重取其标题和序号这两个section的文案信息.
     */
    public void setSection(int sectionIdx) {
        // The list only has buttons while it is open, because hiding removes them, so both guards
        // skip selection changes when it is closed.
        ViewGroup sectionList = (ViewGroup) findViewById(R.id.footer_section_list);
        if (sectionList.getChildCount() > 0)
            ((StopSectionButton) sectionList.getChildAt(sectionIndex)).setSelected(false);
        sectionIndex = sectionIdx;
        if (sectionList.getChildCount() > 0)
            ((StopSectionButton)sectionList.getChildAt(sectionIndex)).setSelected(true);

        // Default: no section number, and the generic multimedia menu label as title
        ViewUtils.viewop(this, R.id.footer_section_number).setTextOrHide("");
        ViewUtils.viewop(this, R.id.footer_section_title).setTextOrHide(S.LABEL_MULTIMEDIA_MENU());

        // Unless the "Show section title" option is enabled, show the section number and its title
        if (!AMConfig.isShowSectionTitleEnabled() && stop != null) {
            Stop.StopByLanguage sl = stop.byLanguage();
            if (sl == null) return;
            // Out-of-range indexes keep the defaults; for index 1 of 3 sections the format
            // receives 2 and 3.
            if (sectionIdx >= 0 && sectionIdx < sl.sections.size()) {
                Stop.StopSectionByLanguage section = sl.sections.get(sectionIdx);
                if (section == null) return;

                String sectionNo = StringUtils.strf(S.LABEL_SECTION_X_OF_Y(), sectionIdx+1,
                        sl.sections.size());
                ViewUtils.viewop(this, R.id.footer_section_number).setTextOrHide(sectionNo);
                ((ThemedTextView)findViewById(R.id.footer_section_title)).setHtml(
                        StringUtils.stringWithDirectionalMark(section.title).toString());
            }
        }
    }

    /**
     * Returns true when Back was consumed by closing an open section list, otherwise false so the
     * caller handles it.
     */
    public boolean onBack() {
        if (this.sectionListShowing) {
            showHideSectionList(false);
            return true;
        }
        return false;
    }

    private void showHideSectionDetail(boolean show) {
        findViewById(R.id.footer_section_detail).setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Child 1 of the animator is the list state and child 0 the collapsed state; show picks
     * between them.
     */
    private void showHideSectionList(boolean show) {
        ((ViewAnimator)findViewById(R.id.footer_section_detail)).setDisplayedChild(show ? 1 : 0);

        final ViewGroup sectionList = (ViewGroup) findViewById(R.id.footer_section_list);
        if (show) {
            // The buttons are rebuilt on each open so each is created with the current
            // sectionIndex.
            sectionList.removeAllViews();
            if (stop != null) {
                Stop.StopByLanguage sl = stop.byLanguage();
                if (sl != null) for (int i=0;i<sl.sections.size();++i) {
                    StopSectionButton sectionButton = new StopSectionButton(getContext(),
                            tour, stop, i, sectionIndex);
                    final int sectionIndexFinal = i;
                    sectionButton.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View view) {
                            // The footer updates itself first, then listeners are called over a
                            // copy of the list so one can unregister during the callback.
                            setSection(sectionIndexFinal);
                            for (ISectionListener listener : new ArrayList<ISectionListener>(listeners))
                                if (listener != null) listener.onStopSectionChanged(sectionIndexFinal);
                            showHideSectionList(false);
                        }
                    });
                    sectionList.addView(sectionButton);
                }
            }
            sectionList.setVisibility(VISIBLE);
            triggerExpand();
        } else { // hide
            // Clearing and hiding the list are deferred until the retract animation ends; the cast
            // requires the parent to be a TranslucentHeaderLayout.
            triggerRetract(new Runnable() {
                @Override public void run() {
                    sectionList.removeAllViews();
                    sectionList.setVisibility(GONE);
                    // After sliding down the detail panel, override the bottom inset
                    ((TranslucentHeaderLayout)getParent()).oneshotInsetUpdate(false, false, false, true);
                }
            });
        }

        // Set at once, so during the retract animation the list already counts as closed and
        // onBack returns false.
        sectionListShowing = show;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 从可用高度中扣除标题栏高度.
        int minHeight = (int) getResources().getDimension(R.dimen.header_bar_height);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: with an 800 px exact height and a 56 px header bar the child gets 744 px;
        // unspecified specs or heights not above the bar are passed unchanged.
        if (heightSpecMode != MeasureSpec.UNSPECIFIED && heightSpecSize > minHeight)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize - minHeight, heightSpecMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
