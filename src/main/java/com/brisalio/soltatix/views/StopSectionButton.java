/*
 * Builds one row of a stop's section menu, choosing a right-hand icon from the section's media
 * type and a left-hand marker and title style from whether the row is selected. The constructor
 * stores the stop, tour and index before calling setSelected, which reads them to redraw the left
 * icon and title. The constructor then sets the divider and the type icon. An image from the
 * current theme under "stop_detail" replaces each built-in drawable when one is present.
 */
package com.brisalio.soltatix.views;

import android.content.Context;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.autour.db.LocalizedModel;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.StringUtils;

public class StopSectionButton extends MenuItem
{
    private Stop stop;
    private Tour tour;
    private int sectionIndex;

    /**
     * A button that displays a stop section.
     * @param context The context.
     * @param tour The tour associated with the stop.
     * @param stop The stop associated with the section.
     * @param sectionIndex The 0-indexed index of the section in the stop's sections for the current language.
     * @param selectedIndex The 0-indexed index of the selected section.
     */
    public StopSectionButton(Context context, Tour tour, Stop stop, int sectionIndex, int selectedIndex)
    {
        super(context);
        
        this.stop = stop;
        this.tour = tour;
        this.sectionIndex = sectionIndex;
        // The fields are assigned above first because setSelected reads stop, tour and
        // sectionIndex; the row counts as selected only when both indices match.
        setSelected(sectionIndex == selectedIndex);
        
        if (stop != null) {
            Stop.StopByLanguage stopByLanguage = stop.byLanguage();
            if (stopByLanguage != null) {
                // An index outside the current language's sections leaves the row with no type
                // icon and no divider change; with four sections, index 3 is the last and hides
                // its divider.
                if (sectionIndex >= 0 && sectionIndex < stopByLanguage.sections.size()) {
                    Stop.StopSectionByLanguage section = stopByLanguage.sections.get(sectionIndex);

                    // Don't show a divider below the last item.
                    setDividerVisible(sectionIndex != (stopByLanguage.sections.size() - 1));
                    
                    int defaultId = 0;
                    String identifier = "";
                    // Type 0 maps to the image icon, 1 to audio and 2 to video; any other type
                    // keeps drawable id 0 unless the theme supplies an image.
                    switch (section.type)
                    {
                        case 0:
                            defaultId = R.drawable.footer_icon_image;
                            identifier = "section_icon_image";
                            break;
                        case 1:
                            defaultId = R.drawable.footer_icon_audio;
                            identifier = "section_icon_audio";
                            break;
                        case 2:
                            defaultId = R.drawable.footer_icon_video;
                            identifier = "section_icon_video";
                            break;
                    }
                    
                    int drawableId = defaultId;
                    // The themed image is used only when the themable exists and its image id is
                    // non-null; otherwise the built-in drawable stays.
                    Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("stop_detail", identifier);
                    if ((themable != null) && (themable.image.get() != null))
                        drawableId = themable.image.get();
                    
                    setIconRight(drawableId, 0);
                }
            }
        }
    }

    @Override
    public void setSelected(boolean selected)
    {
        // Selected rows get a left icon; other rows get their 1-based number as a text icon, so
        // index 2 shows "3".
        if (selected) {
            int defaultId = R.drawable.footer_icon_current;
            int drawableId = defaultId;
            Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("stop_detail", "menu_item_selected");
            if ((themable != null) && (themable.image.get() != null))
                drawableId = themable.image.get();
            
            setIconLeft(drawableId, 0);
        } else {
            // Display the section number, instead of an icon.
            setTextIcon((this.sectionIndex + 1) + "", "stop_detail");
        }
        
        // The title is set again on every selection change and is skipped when the stop, its
        // language data or a valid index is missing.
        if (stop != null) {
            Stop.StopByLanguage stopByLanguage = stop.byLanguage();
            if (stopByLanguage != null) {
                if (sectionIndex >= 0 && sectionIndex < stopByLanguage.sections.size()) {
                    Stop.StopSectionByLanguage section = stopByLanguage.sections.get(sectionIndex);
                    // Selected rows pass a null colour, while unselected rows use the tour's
                    // colour; the title first goes through stringWithDirectionalMark.
                    setText(StringUtils.stringWithDirectionalMark(section.title).toString(), selected ? null : Integer.valueOf(TourData.tourColorByTour(tour)), selected, "stop_detail");
                }
            }
        }
    }
}
