/*
 * Builds one Theme object for this app skin from nested immutable maps when the class is first
 * loaded, and returns it on request. The static font fields are created first. The static block
 * then fills one builder per themed element with named states. Each state is a FlaggedThemable
 * holding a Themable, which combines optional text styling, a string-to-int colour map and a
 * string-to-int drawable-resource map. Each element's state map becomes a Theme.Field stored under
 * the element's name, and that outer map is wrapped in a root Theme.Field and passed to the Theme
 * constructor. getCurrentTheme hands out that instance, and nothing in this class replaces it
 * afterwards.
 */
package com.brisalio.soltatix.theme;

import android.graphics.Color;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;

/**
 * The class is abstract and has only static members, so callers reach the theme through
 * getCurrentTheme rather than through an instance. The first use of the class triggers class
 * initialization. That runs the font field initializers and then the static block, in the order
 * they appear in the file. An exception anywhere in that work surfaces as
 * ExceptionInInitializerError on first use, and as NoClassDefFoundError on later attempts.
 */
public abstract class AMTheme {

    /**
     * The font descriptors sit above the static block because Java runs static initializers in
     * textual order; a declaration moved below the block would still be null when the block reads
     * it. The five asset paths are positional arguments, so swapping two of them changes which
     * file fills which slot of Theme.Font. The same Font reference is shared by every Text that
     * names this field.
     */
    private static Theme.Font font_proximanova_light = new Theme.Font(
            "fonts/Proxima Nova Light.otf",
            "fonts/Proxima Nova Reg.otf",
            "fonts/Proxima Nova Light It.otf",
            "fonts/Proxima Nova Reg It.otf",
            "fonts/Proxima Nova Reg.otf");

    /**
     * Differs from font_proximanova_light in its first and fifth paths. It is the font passed to
     * the Text of dialog_new_title, keypad_number, keypad_button, tour_title,
     * home_item_title_card, home_item_title_alt, quiz_title, dialog_new_subtitle, dialog_text and
     * dialog_title's quiz_detail state. A change to a path here reaches all of those entries at
     * once, because they hold the same object.
     */
    private static Theme.Font font_proximanova_thin = new Theme.Font(
            "fonts/Proxima Nova Thin.otf",
            "fonts/Proxima Nova Reg.otf",
            "fonts/Proxima Nova Light It.otf",
            "fonts/Proxima Nova Reg It.otf",
            "fonts/Proxima Nova Thin.otf");

    /**
     * Null is passed for the second, fourth and fifth slots, so only the first and third paths are
     * set on this descriptor. It is the font of quiz_result, quiz_score's default state,
     * already_purchase, info_button_header, info_button_title, camera_save_button and both
     * menu_item_index states. A new null slot needs checking against whatever reads Theme.Font
     * before it is relied on.
     */
    private static Theme.Font font_proximanova_bold = new Theme.Font(
            "fonts/Proxima Nova Bold.otf",
            null,
            "fonts/Proxima Nova Bold It.otf",
            null,
            null);

    /**
     * The fifth path repeats the first, and the second and fourth slots name the semibold files.
     * It serves many body-text entries, such as the stop_detail_* states of stop_text,
     * info_item_value, error_message and the header button labels set at 12.
     */
    private static Theme.Font font_proximanova_regular = new Theme.Font(
            "fonts/Proxima Nova Reg.otf",
            "fonts/Proxima Nova Sbold.otf",
            "fonts/Proxima Nova Reg It.otf",
            "fonts/Proxima Nova Sbold It.otf",
            "fonts/Proxima Nova Reg.otf");

    private static Theme.Font font_newbaskerville_bold = new Theme.Font(
            "fonts/NewBaskervilleStd-Bold.otf",
            null,
            null,
            null,
            null);

    /**
     * The fifth slot is null, while the second and fourth name the bold files. It is the font of
     * the footer tour buttons, dialog_button, the quiz_points states, map_pin and many label
     * entries set at 12 or 16 in the numeric Text argument.
     */
    private static Theme.Font font_proximanova_semibold = new Theme.Font(
            "fonts/Proxima Nova Sbold.otf",
            "fonts/Proxima Nova Bold.otf",
            "fonts/Proxima Nova Sbold It.otf",
            "fonts/Proxima Nova Bold It.otf",
            null);

    private static Theme.Font font_newbaskerville_regular = new Theme.Font(
            "fonts/NewBaskervilleStd-Roman.otf",
            "fonts/NewBaskervilleStd-Bold.otf",
            "fonts/NewBaskervilleStd-Italic.otf",
            "fonts/NewBaskervilleStd-BoldIt.otf",
            "fonts/NewBaskervilleStd-Roman.otf");

    /**
     * Assigned once, in the last statement of the static block; nothing in this class reassigns
     * it. Class initialization finishes before any static method of the class can return. So a
     * caller of getCurrentTheme, on any thread, sees the fully built object and never a partly
     * filled one.
     */
    private static Theme theme;

    static {
        // Outer map from element name to that element's Theme.Field. ImmutableMap.Builder rejects
        // a null key or value with NullPointerException, and its build() fails on a repeated key.
        // So a second fields.put with a name already used, such as another "header", would abort
        // class initialization. The built map keeps insertion order, so iteration follows the
        // order of the puts below.
        ImmutableMap.Builder<String, Theme.Field> fields = new ImmutableMap.Builder<>();

        // Content
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sContentBackgroundStates = new ImmutableMap.Builder<>();
        // The colour map and the drawable map are separate, so "background" can mean Color.WHITE
        // in one and R.drawable.amtheme_background in the other at the same time. Both maps are
        // typed Integer, and resource ids are ints too, so the compiler cannot catch a drawable id
        // placed in the colour map, or a colour placed in the drawable map. The second
        // FlaggedThemable argument is null here. Only three entries supply one:
        // quiz_question_text_disabled, keypad_button and empty_content's scrapbook state.
        sContentBackgroundStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                .put("background", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                .put("background", R.drawable.amtheme_background)
                        .build()),
                        null
        ));
        // Non-default states such as this one pass a Text with a null font and zero numbers,
        // rather than the null Text that "default" uses, so this Themable receives a non-null Text
        // object. Its "background" drawable is amtheme_footer_bg, which differs from the default
        // state; the colour stays Color.WHITE.
        sContentBackgroundStates.put("rental_splash", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("background", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_footer_bg)
                        .build()),
                        null
        ));
        // Each element ends with one Theme.Field wrapping its built state map. build() returns an
        // immutable map separate from the builder, so a later put on sContentBackgroundStates
        // would not reach the Field stored here.
        fields.put("content_background", new Theme.Field(sContentBackgroundStates.build()));

        ImmutableMap.Builder<String, Theme.FlaggedThemable> sTourButtonListStates = new ImmutableMap.Builder<>();
        // The "default" colour 0xA5444444 is the RGB of Color.DKGRAY (0xFF444444) with alpha 0xA5,
        // which is 165 of 255, about 65% opaque. "on" is Color.DKGRAY at full opacity. The
        // drawable map adds an "alt" key beside "default" and "on". tour_button_near_me,
        // tour_button_grid and tour_button_map repeat this Text and these colours, with their own
        // three drawables.
        sTourButtonListStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xA5444444)
                        .put("on", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_icon_list_off)
                        .put("on", R.drawable.amtheme_footer_icon_list_on)
                        .put("alt", R.drawable.amtheme_footer_icon_list_active)
                        .build()),
                        null
        ));
        fields.put("tour_button_list", new Theme.Field(sTourButtonListStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sSearchBackgroundStates = new ImmutableMap.Builder<>();
        // The colour map comes from a fresh builder with no puts, so a get on it returns null for
        // every key. Only the drawable map carries a value, under "default".
        sSearchBackgroundStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_search_bar)
                        .build()),
                        null
        ));
        fields.put("search_background", new Theme.Field(sSearchBackgroundStates.build()));

        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStopTextStates = new ImmutableMap.Builder<>();
        // This state is put before "default", so iterating this state map yields it first; a
        // lookup by key is unaffected by that order. The six stop_detail_* states of stop_text all
        // hold font_proximanova_regular, 16 and colour 0xFF666666. They differ from "default" only
        // in using the regular font instead of the light one.
        sStopTextStates.put("stop_detail_zh", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same numeric Text argument and colour (0xFF666666, an opaque grey of 102 per channel) as
        // the stop_detail_* states, but with font_proximanova_light.
        sStopTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Matches the default state except for the colour: Color.WHITE replaces 0xFF666666.
        sStopTextStates.put("zoom", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same values as stop_detail_zh. Each state key must still be a distinct string, or
        // build() for this field fails during class initialization.
        sStopTextStates.put("stop_detail_hk", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Another copy of the stop_detail_zh values. Each copy is built with its own builders, so
        // editing one state does not change the others.
        sStopTextStates.put("stop_detail_ko", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same font, number and colour as the other stop_detail_* states of stop_text.
        sStopTextStates.put("stop_detail_tw", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same font, number and colour as the other stop_detail_* states of stop_text.
        sStopTextStates.put("stop_detail_zt", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Last of the six identical stop_detail_* states; stop_text ends up with nine states in
        // all.
        sStopTextStates.put("stop_detail_ja", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("stop_text", new Theme.Field(sStopTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sTourImagePlaceholderStates = new ImmutableMap.Builder<>();
        // Colour only: 0xFF989898 is an opaque grey of 152 per channel, and the Text is null while
        // the drawable map is empty. quiz_question_countdown uses the same grey for its text.
        sTourImagePlaceholderStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF989898)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("tour_image_placeholder", new Theme.Field(sTourImagePlaceholderStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sPagingDotStates = new ImmutableMap.Builder<>();
        // A drawable-only element with a "default" image and an "alt" image; its colour map is
        // empty.
        sPagingDotStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_tour_card_pagination)
                        .put("alt", R.drawable.amtheme_tour_card_pagination_active)
                        .build()),
                        null
        ));
        fields.put("paging_dot", new Theme.Field(sPagingDotStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeItemCardStates = new ImmutableMap.Builder<>();
        // The colour map holds a "default" of Color.WHITE next to a "background" of Color.DKGRAY.
        // Colour keys are free-form strings, so a misspelt key still compiles and just adds an
        // extra entry that no lookup by the intended name will find.
        sHomeItemCardStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .put("background", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("home_item_card", new Theme.Field(sHomeItemCardStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sFavButtonEditStates = new ImmutableMap.Builder<>();
        // "on" is 0x4C444444, Color.DKGRAY's RGB at alpha 0x4C, which is 76 of 255, about 30%
        // opaque. fav_button_done and fav_button_clear use the same Text and the same two colours.
        // manage_tours_button uses that value for both "on" and "disabled".
        sFavButtonEditStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0x4C444444)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("fav_button_edit", new Theme.Field(sFavButtonEditStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogButtonStates = new ImmutableMap.Builder<>();
        // White semibold text at 17, with drawables under "background" and "background_on" and no
        // background colour. share_button_post uses the same Text and colour with a different
        // "background" drawable.
        sDialogButtonStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 17, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background_on", R.drawable.amtheme_btn_grey_on)
                        .put("background", R.drawable.amtheme_btn_grey)
                        .build()),
                        null
        ));
        // Same as "default" plus a colour "background_disabled" of 0xFF999999, an opaque grey of
        // 153 per channel. The drawable map still has no "background_disabled" key, so that name
        // resolves only in the colour map.
        sDialogButtonStates.put("scrapbook", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 17, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .put("background_disabled", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background_on", R.drawable.amtheme_btn_grey_on)
                        .put("background", R.drawable.amtheme_btn_grey)
                        .build()),
                        null
        ));
        fields.put("dialog_button", new Theme.Field(sDialogButtonStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraResultStates = new ImmutableMap.Builder<>();
        // Drawable-only, with amtheme_footer_bg under "background". The same resource id also
        // backs footer, general_message and content_background's rental_splash state, and it sits
        // under "default" in menu_background's tour_nav state.
        sCameraResultStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_footer_bg)
                        .build()),
                        null
        ));
        fields.put("camera_result", new Theme.Field(sCameraResultStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sTourButtonNearMeStates = new ImmutableMap.Builder<>();
        // Same Text and colours as tour_button_list; only the three drawable ids differ.
        sTourButtonNearMeStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xA5444444)
                        .put("on", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_icon_near_me_off)
                        .put("on", R.drawable.amtheme_footer_icon_near_me_on)
                        .put("alt", R.drawable.amtheme_footer_icon_near_me)
                        .build()),
                        null
        ));
        fields.put("tour_button_near_me", new Theme.Field(sTourButtonNearMeStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuTextSizeMediumStates = new ImmutableMap.Builder<>();
        // The boolean Text argument is false here. The same holds for menu_text_size_small,
        // menu_text_size_large and camera_filter_text; the other Text entries in this file pass
        // true. The three menu_text_size_* entries differ only in the number: 16 for small, 20
        // here, 24 for large. "default" is 0xFF939393 (147 per channel) and "on" is Color.DKGRAY.
        sMenuTextSizeMediumStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 20, false, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF939393)
                        .put("on", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("menu_text_size_medium", new Theme.Field(sMenuTextSizeMediumStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDownloadCircularProgressStates = new ImmutableMap.Builder<>();
        // Colour only: Color.DKGRAY under "default" and 0xFFE6E6E6 (230 per channel) under
        // "background". download_progress holds the same two values in a separate map.
        sDownloadCircularProgressStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("background", 0xFFE6E6E6)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same colours as "default"; it differs only in passing a Text with a null font and zeros
        // instead of a null Text.
        sDownloadCircularProgressStates.put("tour_list", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("background", 0xFFE6E6E6)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("download_circular_progress", new Theme.Field(sDownloadCircularProgressStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sNearMeErrorStates = new ImmutableMap.Builder<>();
        // Colour 0xFF848484 (132 per channel) under "default" together with a "default" drawable.
        // The same key therefore names one entry in each of the two maps.
        sNearMeErrorStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF848484)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_near_me_error)
                        .build()),
                        null
        ));
        fields.put("near_me_error", new Theme.Field(sNearMeErrorStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sInfoItemValueStates = new ImmutableMap.Builder<>();
        // Regular font at 16 with 0xFF666666. info_item_name has the same Text but Color.DKGRAY,
        // and info_item_header uses semibold 14 with 0xFF999999.
        sInfoItemValueStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("info_item_value", new Theme.Field(sInfoItemValueStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sProfileBgEmptyStates = new ImmutableMap.Builder<>();
        // Drawable-only: a single "default" image with no Text and an empty colour map.
        sProfileBgEmptyStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_profile_bg_empty)
                        .build()),
                        null
        ));
        fields.put("profile_bg_empty", new Theme.Field(sProfileBgEmptyStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookEmailIconStates = new ImmutableMap.Builder<>();
        // Drawable-only icon under "default". scrapbook_name_icon, scrapbook_location_icon and
        // scrapbook_edit_error_icon have the same shape with their own resource ids.
        sScrapbookEmailIconStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_register_icon_email)
                        .build()),
                        null
        ));
        fields.put("scrapbook_email_icon", new Theme.Field(sScrapbookEmailIconStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sShareWarningTextStates = new ImmutableMap.Builder<>();
        // Combines text and a background drawable: Color.DKGRAY text in the regular font at 16,
        // with amtheme_header_bg_with_gradient under "background". share_warning_title uses the
        // same background with the semibold font.
        sShareWarningTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_header_bg_with_gradient)
                        .build()),
                        null
        ));
        fields.put("share_warning_text", new Theme.Field(sShareWarningTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sFavButtonDoneStates = new ImmutableMap.Builder<>();
        // Same Text and the same DKGRAY / 0x4C444444 pair as fav_button_edit and fav_button_clear.
        sFavButtonDoneStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0x4C444444)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("fav_button_done", new Theme.Field(sFavButtonDoneStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sNearMeErrorTitleStates = new ImmutableMap.Builder<>();
        // Semibold at 12 in Color.DKGRAY, identical to near_me_error_text; near_me_error itself
        // carries the colour and image instead.
        sNearMeErrorTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("near_me_error_title", new Theme.Field(sNearMeErrorTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogNewTitleStates = new ImmutableMap.Builder<>();
        // Thin font at 22 in Color.DKGRAY. tour_title's default state uses the same font and
        // number in white.
        sDialogNewTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 22, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("dialog_new_title", new Theme.Field(sDialogNewTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sKeypadNumberStates = new ImmutableMap.Builder<>();
        // Uses font_proximanova_thin with 45, the same pair found in keypad_button's second
        // Themable. The colours are a white "default" and a Color.DKGRAY "background".
        sKeypadNumberStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 45, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .put("background", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("keypad_number", new Theme.Field(sKeypadNumberStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAdvertisementAltStates = new ImmutableMap.Builder<>();
        // White semibold text at 10. advertisement uses the same Text with 0xFF666666, so the two
        // elements differ only in colour.
        sAdvertisementAltStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("advertisement_alt", new Theme.Field(sAdvertisementAltStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogSubtitleStates = new ImmutableMap.Builder<>();
        // Regular font at 16 in Color.DKGRAY, the same values as info_item_name and share_text's
        // Text, with its own colour map.
        sDialogSubtitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("dialog_subtitle", new Theme.Field(sDialogSubtitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookNameIconStates = new ImmutableMap.Builder<>();
        sScrapbookNameIconStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_register_icon_name)
                        .build()),
                        null
        ));
        fields.put("scrapbook_name_icon", new Theme.Field(sScrapbookNameIconStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMapPinStates = new ImmutableMap.Builder<>();
        // White semibold text at 12. map_cluster_pin has the same Text but empty colour and
        // drawable maps.
        sMapPinStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("map_pin", new Theme.Field(sMapPinStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sButtonZoomStates = new ImmutableMap.Builder<>();
        // Semibold at 12 in Color.DKGRAY; button_transcript and button_credit are built with
        // identical values.
        sButtonZoomStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("button_zoom", new Theme.Field(sButtonZoomStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizResultStates = new ImmutableMap.Builder<>();
        // "default" and "disabled" both map to 0xFF999999. This map spells the key "disabled",
        // while the five-colour quiz sets use "disable". They are distinct strings, so a lookup
        // with one does not find the other.
        sQuizResultStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_bold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .put("disabled", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_result", new Theme.Field(sQuizResultStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAudioProgressStates = new ImmutableMap.Builder<>();
        // Only a "background" colour, 0xFFE6E6E6, the same light grey that download_progress uses
        // under "background".
        sAudioProgressStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("background", 0xFFE6E6E6)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("audio_progress", new Theme.Field(sAudioProgressStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sSectionIconImageStates = new ImmutableMap.Builder<>();
        // Drawable-only, under "default". section_icon_video and section_icon_audio follow the
        // same shape.
        sSectionIconImageStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_icon_image)
                        .build()),
                        null
        ));
        fields.put("section_icon_image", new Theme.Field(sSectionIconImageStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeScrollerBackgroundStates = new ImmutableMap.Builder<>();
        sHomeScrollerBackgroundStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_test)
                        .build()),
                        null
        ));
        fields.put("home_scroller_background", new Theme.Field(sHomeScrollerBackgroundStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonFacebookStates = new ImmutableMap.Builder<>();
        // This header button layout has the regular font at 12, Color.DKGRAY text, and "default"
        // and "on" drawables. It repeats for the share, email, more, find and other header
        // buttons, each with its own resource ids.
        sHeaderButtonFacebookStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_facebook)
                        .put("on", R.drawable.amtheme_icon_facebook_on)
                        .build()),
                        null
        ));
        fields.put("header_button_facebook", new Theme.Field(sHeaderButtonFacebookStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizResultNumberStates = new ImmutableMap.Builder<>();
        // Three colour keys. "default" is Color.DKGRAY, "disable" is 0xFF999999, and "success" is
        // 0xFF819E4A, an opaque colour with red 0x81 = 129, green 0x9E = 158 and blue 0x4A = 74.
        sQuizResultNumberStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 24, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_result_number", new Theme.Field(sQuizResultNumberStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionTextEnabledStates = new ImmutableMap.Builder<>();
        // Holds the five-key quiz colour set: default 0xFF666666, ready 0xFF438486, fail
        // 0xFFDC1900, disable 0xFF999999, success 0xFF819E4A. The set is rebuilt with its own
        // builder at each use, so changing a value here does not change the copies in quiz_points,
        // quiz_score, quiz_answer_text and the rest.
        sQuizQuestionTextEnabledStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_question_text_enabled", new Theme.Field(sQuizQuestionTextEnabledStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuTitleStates = new ImmutableMap.Builder<>();
        // Semibold at 14 in Color.DKGRAY for "default"; the "developer" state keeps the font and
        // colour and raises the number to 22.
        sMenuTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same as the default state except for the numeric Text argument, 22 instead of 14.
        sMenuTitleStates.put("developer", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 22, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("menu_title", new Theme.Field(sMenuTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAutotriggerBlurStates = new ImmutableMap.Builder<>();
        // Drawable-only, with its image under "background" rather than "default".
        sAutotriggerBlurStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_auto_trigger_bg_blur)
                        .build()),
                        null
        ));
        fields.put("autotrigger_blur", new Theme.Field(sAutotriggerBlurStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAutotriggerEdgeStates = new ImmutableMap.Builder<>();
        // Drawable-only, under "default"; autotrigger_button_close has the same shape.
        sAutotriggerEdgeStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_map_auto_trigger_edge)
                        .build()),
                        null
        ));
        fields.put("autotrigger_edge", new Theme.Field(sAutotriggerEdgeStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDownloadInfoTextDownloadingKbMbStates = new ImmutableMap.Builder<>();
        // Semibold at 12 in 0xFF999999. download_info_text_downloading keeps the same font and
        // colour at 16.
        sDownloadInfoTextDownloadingKbMbStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("download_info_text_downloading_kbmb", new Theme.Field(sDownloadInfoTextDownloadingKbMbStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sSearchClearStates = new ImmutableMap.Builder<>();
        // A drawable pair under "default" and "on"; no Text and no colours.
        sSearchClearStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_search_icon_clear)
                        .put("on", R.drawable.amtheme_search_icon_clear_on)
                        .build()),
                        null
        ));
        fields.put("search_clear", new Theme.Field(sSearchClearStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogNewSubtitleStates = new ImmutableMap.Builder<>();
        // Thin font at 18 with 0xFF666666, value for value the same as dialog_text.
        sDialogNewSubtitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 18, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("dialog_new_subtitle", new Theme.Field(sDialogNewSubtitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogTextStates = new ImmutableMap.Builder<>();
        // Identical to dialog_new_subtitle, though built separately, so the two can be changed
        // independently.
        sDialogTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 18, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("dialog_text", new Theme.Field(sDialogTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sErrorMessageStates = new ImmutableMap.Builder<>();
        // Regular at 16 in 0xFFDC1900, the same value as the quiz "fail" colour and
        // scrapbook_edit_text's "error" entry.
        sErrorMessageStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFFDC1900)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("error_message", new Theme.Field(sErrorMessageStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonShareStates = new ImmutableMap.Builder<>();
        // Header button with the regular font at 12, DKGRAY text, and "default"/"on" share images.
        // The scrapbook state below adds a tint.
        sHeaderButtonShareStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_share)
                        .put("on", R.drawable.amtheme_icon_share_on)
                        .build()),
                        null
        ));
        // Matches "default" apart from a "tint" colour equal to the text colour, Color.DKGRAY.
        sHeaderButtonShareStates.put("scrapbook", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("tint", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_share)
                        .put("on", R.drawable.amtheme_icon_share_on)
                        .build()),
                        null
        ));
        fields.put("header_button_share", new Theme.Field(sHeaderButtonShareStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookShareEmailStates = new ImmutableMap.Builder<>();
        // "background" is 0x80CDCDCD: alpha 0x80 = 128, about 50% opaque, over 205 per channel.
        // "placeholder" is Color.WHITE and "default" is Color.DKGRAY. scrapbook_edit_text has the
        // same background and placeholder but a white "default" and an extra "error" key.
        sScrapbookShareEmailStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("placeholder", Color.WHITE)
                        .put("background", 0x80CDCDCD)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("scrapbook_share_email", new Theme.Field(sScrapbookShareEmailStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeItemTitleStates = new ImmutableMap.Builder<>();
        // Regular at 16 in 0xFF353535, a dark grey of 53 per channel. home_item_title_alt uses the
        // same colour with the thin font at 26.
        sHomeItemTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF353535)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("home_item_title", new Theme.Field(sHomeItemTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonBackStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on", with no Text. camera_button_back has the same
        // shape with other images.
        sHeaderButtonBackStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_back)
                        .put("on", R.drawable.amtheme_header_icon_back_on)
                        .build()),
                        null
        ));
        fields.put("header_button_back", new Theme.Field(sHeaderButtonBackStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sButtonTranscriptStates = new ImmutableMap.Builder<>();
        // Same font, number and colour as button_zoom and button_credit.
        sButtonTranscriptStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("button_transcript", new Theme.Field(sButtonTranscriptStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonKeypadStates = new ImmutableMap.Builder<>();
        // Drawable-only pair, "default" and "on".
        sHeaderButtonKeypadStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_keypad)
                        .put("on", R.drawable.amtheme_header_icon_keypad_on)
                        .build()),
                        null
        ));
        fields.put("header_button_keypad", new Theme.Field(sHeaderButtonKeypadStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonMapStates = new ImmutableMap.Builder<>();
        // Drawable-only pair, "default" and "on".
        sHeaderButtonMapStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_map)
                        .put("on", R.drawable.amtheme_header_icon_map_on)
                        .build()),
                        null
        ));
        fields.put("header_button_map", new Theme.Field(sHeaderButtonMapStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sNextButtonAltStates = new ImmutableMap.Builder<>();
        // One drawable under "default". next_button's map state uses the same resource under
        // "alt".
        sNextButtonAltStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_map_chevron_right)
                        .build()),
                        null
        ));
        fields.put("next_button_alt", new Theme.Field(sNextButtonAltStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sContentBackgroundAltStates = new ImmutableMap.Builder<>();
        // Background colour 0xFFE2E2E2 (226 per channel) for "default". The camera and
        // camera_saved states switch to the darker 0xFFCBCBCB (203 per channel).
        sContentBackgroundAltStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("background", 0xFFE2E2E2)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Background 0xFFCBCBCB; its Text has a null font and zeros, not a null Text.
        sContentBackgroundAltStates.put("camera", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("background", 0xFFCBCBCB)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Value for value the same as the camera state above, under a different key.
        sContentBackgroundAltStates.put("camera_saved", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("background", 0xFFCBCBCB)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("content_background_alt", new Theme.Field(sContentBackgroundAltStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sGridCellStates = new ImmutableMap.Builder<>();
        // Drawables under "background_on" and "background", and none under "default". A lookup of
        // "default" in this drawable map returns null.
        sGridCellStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background_on", R.drawable.amtheme_stop_grid_img_bg_on)
                        .put("background", R.drawable.amtheme_stop_grid_img_bg)
                        .build()),
                        null
        ));
        fields.put("grid_cell", new Theme.Field(sGridCellStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonEmailStates = new ImmutableMap.Builder<>();
        // Another header button with the regular font at 12, Color.DKGRAY, and an image pair under
        // "default" and "on".
        sHeaderButtonEmailStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_email)
                        .put("on", R.drawable.amtheme_icon_email_on)
                        .build()),
                        null
        ));
        fields.put("header_button_email", new Theme.Field(sHeaderButtonEmailStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAutotriggerButtonCloseStates = new ImmutableMap.Builder<>();
        // Drawable-only, under "default".
        sAutotriggerButtonCloseStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_map_auto_trigger_close)
                        .build()),
                        null
        ));
        fields.put("autotrigger_button_close", new Theme.Field(sAutotriggerButtonCloseStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAutotriggerBackgroundStates = new ImmutableMap.Builder<>();
        // Drawable-only, under "background".
        sAutotriggerBackgroundStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_map_auto_trigger_bg)
                        .build()),
                        null
        ));
        fields.put("autotrigger_background", new Theme.Field(sAutotriggerBackgroundStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizResultNumberAltStates = new ImmutableMap.Builder<>();
        // Semibold at 12, with "default" and "disabled" both 0xFF999999; the tour_nav state lowers
        // the number to 10.
        sQuizResultNumberAltStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .put("disabled", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same as "default" except for the numeric Text argument, 10 instead of 12.
        sQuizResultNumberAltStates.put("tour_nav", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .put("disabled", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_result_number_alt", new Theme.Field(sQuizResultNumberAltStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionTextDisabledStates = new ImmutableMap.Builder<>();
        // One of the three entries that give FlaggedThemable a second Themable. Both Themables
        // carry the semibold font, the five quiz colours and empty drawable maps. They differ only
        // in the numeric Text argument: 16 in the first, 22 in the second.
        sQuizQuestionTextDisabledStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 22, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build())
        ));
        fields.put("quiz_question_text_disabled", new Theme.Field(sQuizQuestionTextDisabledStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogOverlayStates = new ImmutableMap.Builder<>();
        // Drawable-only, with the overlay image under "background".
        sDialogOverlayStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_dialog_overlay)
                        .build()),
                        null
        ));
        fields.put("dialog_overlay", new Theme.Field(sDialogOverlayStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizPointsStates = new ImmutableMap.Builder<>();
        // The five quiz colour keys with 0xFF999999 under "default", where
        // quiz_question_text_enabled has 0xFF666666. tour_nav lowers the number to 10, and
        // quiz_detail also switches to font_proximanova_light.
        sQuizPointsStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same colours as the default state; the numeric Text argument drops from 12 to 10.
        sQuizPointsStates.put("tour_nav", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Light font at 10 with the same colours. quiz_points_alt has the same Text but 0xFF666666
        // for "default".
        sQuizPointsStates.put("quiz_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 10, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_points", new Theme.Field(sQuizPointsStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuExpandStates = new ImmutableMap.Builder<>();
        // Four drawable keys in two pairs, default/on and alt/alt_on. In this state the
        // chevron-down images sit under default/on and the chevron-up images under alt/alt_on. The
        // text colour is white.
        sMenuExpandStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_chevron_down)
                        .put("on", R.drawable.amtheme_icon_chevron_down_on)
                        .put("alt", R.drawable.amtheme_icon_chevron_up)
                        .put("alt_on", R.drawable.amtheme_icon_chevron_up_on)
                        .build()),
                        null
        ));
        // The map state reverses the pairing of the default state: the grey chevron-up images sit
        // under default/on and chevron-down under alt/alt_on. The text colour is Color.DKGRAY.
        sMenuExpandStates.put("map", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_chevron_up_grey)
                        .put("on", R.drawable.amtheme_icon_chevron_up_grey_on)
                        .put("alt", R.drawable.amtheme_icon_chevron_down_grey)
                        .put("alt_on", R.drawable.amtheme_icon_chevron_down_grey_on)
                        .build()),
                        null
        ));
        fields.put("menu_expand", new Theme.Field(sMenuExpandStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sTourTitleStates = new ImmutableMap.Builder<>();
        // Thin font at 22 in white. tour_list raises the number to 26, and manage_tours switches
        // to semibold 16 in Color.DKGRAY with an "on" colour of 0xFF999999.
        sTourTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 22, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same as "default" except for the numeric Text argument, 26 instead of 22.
        sTourTitleStates.put("tour_list", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 26, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Semibold at 16, with DKGRAY under "default" and 0xFF999999 under "on". These are the
        // same values as download_info_text's manage_tours state.
        sTourTitleStates.put("manage_tours", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("tour_title", new Theme.Field(sTourTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonCloseStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on".
        sHeaderButtonCloseStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_x)
                        .put("on", R.drawable.amtheme_header_icon_x_on)
                        .build()),
                        null
        ));
        fields.put("header_button_close", new Theme.Field(sHeaderButtonCloseStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sGeneralMessageStates = new ImmutableMap.Builder<>();
        // Regular at 16 in 0xFF666666 over the amtheme_footer_bg background drawable.
        sGeneralMessageStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_footer_bg)
                        .build()),
                        null
        ));
        fields.put("general_message", new Theme.Field(sGeneralMessageStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeItemSubtitleStates = new ImmutableMap.Builder<>();
        // Regular at 14 in 0xFF8D8D8D (141 per channel). home_item_subtitle_alt holds the same
        // values, and home_item_subtitle_card swaps in Color.WHITE.
        sHomeItemSubtitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF8D8D8D)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("home_item_subtitle", new Theme.Field(sHomeItemSubtitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraButtonCaptureLrgStates = new ImmutableMap.Builder<>();
        // A single "default" drawable. camera_button_capture uses a different resource in the same
        // shape.
        sCameraButtonCaptureLrgStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_capture_lrg)
                        .build()),
                        null
        ));
        fields.put("camera_button_capture_lrg", new Theme.Field(sCameraButtonCaptureLrgStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeItemSubtitleAltStates = new ImmutableMap.Builder<>();
        // Same values as home_item_subtitle, kept as a separate element name.
        sHomeItemSubtitleAltStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF8D8D8D)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("home_item_subtitle_alt", new Theme.Field(sHomeItemSubtitleAltStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderCharCountStates = new ImmutableMap.Builder<>();
        // Regular at 14 in 0xFF999999.
        sHeaderCharCountStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("header_char_count", new Theme.Field(sHeaderCharCountStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sNearMeErrorTextStates = new ImmutableMap.Builder<>();
        // Same as near_me_error_title: semibold at 12 in Color.DKGRAY.
        sNearMeErrorTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("near_me_error_text", new Theme.Field(sNearMeErrorTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeItemSubtitleCardStates = new ImmutableMap.Builder<>();
        // Regular at 14 in white; otherwise it matches home_item_subtitle.
        sHomeItemSubtitleCardStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("home_item_subtitle_card", new Theme.Field(sHomeItemSubtitleCardStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonPlusStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on".
        sHeaderButtonPlusStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_plus)
                        .put("on", R.drawable.amtheme_header_icon_plus_on)
                        .build()),
                        null
        ));
        fields.put("header_button_plus", new Theme.Field(sHeaderButtonPlusStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderTitleStates = new ImmutableMap.Builder<>();
        // Semibold at 14 in Color.DKGRAY. The share and tour_list states match it value for value,
        // zoom changes the colour to white, and quiz_questions raises the number to 16.
        sHeaderTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same values as the default state.
        sHeaderTitleStates.put("share", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same values as the default state.
        sHeaderTitleStates.put("tour_list", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Differs from "default" only in its Color.WHITE text colour.
        sHeaderTitleStates.put("zoom", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Differs from "default" only in the numeric Text argument, 16 instead of 14.
        sHeaderTitleStates.put("quiz_questions", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("header_title", new Theme.Field(sHeaderTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sButtonCreditStates = new ImmutableMap.Builder<>();
        // Same font, number and colour as button_zoom and button_transcript.
        sButtonCreditStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("button_credit", new Theme.Field(sButtonCreditStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuItemCollapsedStates = new ImmutableMap.Builder<>();
        // Semibold at 14 in Color.DKGRAY, the same as header_title's default state.
        sMenuItemCollapsedStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("menu_item_collapsed", new Theme.Field(sMenuItemCollapsedStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStopCreditExpandStates = new ImmutableMap.Builder<>();
        // Only a background colour, 0xFFF7F7F7 (247 per channel).
        sStopCreditExpandStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("background", 0xFFF7F7F7)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("stop_credit_expand", new Theme.Field(sStopCreditExpandStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sNextButtonStates = new ImmutableMap.Builder<>();
        // The "default" drawable is the arrow_right_on resource and "alt" is the plain arrow_right
        // resource. The map and tour_list states below keep these two keys with different images.
        // tour_list reuses this "alt" resource.
        sNextButtonStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_keypad_arrow_right_on)
                        .put("alt", R.drawable.amtheme_keypad_arrow_right)
                        .build()),
                        null
        ));
        // Map-specific chevrons: a dim image under "default" and the full image under "alt".
        // next_button_alt's only "default" drawable is this "alt" resource.
        sNextButtonStates.put("map", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_map_chevron_right_dim)
                        .put("alt", R.drawable.amtheme_map_chevron_right)
                        .build()),
                        null
        ));
        // Uses a separate "default" image but the same "alt" resource as the default state.
        sNextButtonStates.put("tour_list", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_next)
                        .put("alt", R.drawable.amtheme_keypad_arrow_right)
                        .build()),
                        null
        ));
        fields.put("next_button", new Theme.Field(sNextButtonStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sBasicModeTextTitleStates = new ImmutableMap.Builder<>();
        // Light font at 22 in Color.DKGRAY. basic_mode_text_subtitle keeps the font and colour at
        // 16.
        sBasicModeTextTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 22, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("basic_mode_text_title", new Theme.Field(sBasicModeTextTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderSubtitleStates = new ImmutableMap.Builder<>();
        // Regular at 12 in Color.DKGRAY.
        sHeaderSubtitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("header_subtitle", new Theme.Field(sHeaderSubtitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraButtonRotateStates = new ImmutableMap.Builder<>();
        // A single drawable under "default".
        sCameraButtonRotateStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_camera_rotate)
                        .build()),
                        null
        ));
        fields.put("camera_button_rotate", new Theme.Field(sCameraButtonRotateStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sTourButtonGridStates = new ImmutableMap.Builder<>();
        // Same Text and colours as tour_button_list, with its own three drawables under default,
        // on and alt.
        sTourButtonGridStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xA5444444)
                        .put("on", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_icon_grid_off)
                        .put("on", R.drawable.amtheme_footer_icon_grid_on)
                        .put("alt", R.drawable.amtheme_footer_icon_grid_active)
                        .build()),
                        null
        ));
        fields.put("tour_button_grid", new Theme.Field(sTourButtonGridStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookLocationTextStates = new ImmutableMap.Builder<>();
        // Light font at 16 in white.
        sScrapbookLocationTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("scrapbook_location_text", new Theme.Field(sScrapbookLocationTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMapClusterPinStates = new ImmutableMap.Builder<>();
        // A Text is set, but both maps come from builders with no puts, so this state holds no
        // colour or drawable.
        sMapClusterPinStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("map_cluster_pin", new Theme.Field(sMapClusterPinStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonTwitterStates = new ImmutableMap.Builder<>();
        // Another header button with the regular font at 12, Color.DKGRAY, and a default/on image
        // pair.
        sHeaderButtonTwitterStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_twitter)
                        .put("on", R.drawable.amtheme_icon_twitter_on)
                        .build()),
                        null
        ));
        fields.put("header_button_twitter", new Theme.Field(sHeaderButtonTwitterStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAudioTimeStates = new ImmutableMap.Builder<>();
        // 0x99444444 is Color.DKGRAY's RGB at alpha 0x99, which is 153 of 255, 60% opaque.
        sAudioTimeStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0x99444444)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("audio_time", new Theme.Field(sAudioTimeStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sSearchStates = new ImmutableMap.Builder<>();
        // Light font at 18 in Color.DKGRAY with a search icon under "default". The tour_nav state
        // keeps the Text and colour and swaps only the drawable.
        sSearchStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 18, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_search_icon_search)
                        .build()),
                        null
        ));
        // Same Text and colour as "default"; only the "default" drawable id differs.
        sSearchStates.put("tour_nav", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 18, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_search_magnifineglass)
                        .build()),
                        null
        ));
        fields.put("search", new Theme.Field(sSearchStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStopCodeStates = new ImmutableMap.Builder<>();
        // Semibold at 12 in 0xFFCCCCCC (204 per channel).
        sStopCodeStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFFCCCCCC)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("stop_code", new Theme.Field(sStopCodeStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonCameraStates = new ImmutableMap.Builder<>();
        // "shadow" is 0x20000000, black at alpha 32, about 12.5% opaque. "background" is white and
        // "tint" repeats the DKGRAY text colour. The "default" and "on" drawable keys hold the
        // same resource id, so switching between them yields the same image.
        sHeaderButtonCameraStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("shadow", 0x20000000)
                        .put("tint", Color.DKGRAY)
                        .put("background", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_camera)
                        .put("on", R.drawable.amtheme_icon_camera)
                        .build()),
                        null
        ));
        fields.put("header_button_camera", new Theme.Field(sHeaderButtonCameraStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraButtonFlashStates = new ImmutableMap.Builder<>();
        // Two images, under "default" and "alt", with no "on" key.
        sCameraButtonFlashStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_flash_off)
                        .put("alt", R.drawable.amtheme_icon_flash_on)
                        .build()),
                        null
        ));
        fields.put("camera_button_flash", new Theme.Field(sCameraButtonFlashStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sFilterNoneStates = new ImmutableMap.Builder<>();
        // A single drawable under "default".
        sFilterNoneStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_filter_none)
                        .build()),
                        null
        ));
        fields.put("filter_none", new Theme.Field(sFilterNoneStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDownloadInfoTextStates = new ImmutableMap.Builder<>();
        // Semibold at 16 in Color.DKGRAY. The tour_detail and manage_tours states add an "on"
        // colour of 0xFF999999, and tour_list equals "default". download_button_text repeats these
        // four states value for value.
        sDownloadInfoTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Adds "on" 0xFF999999 to the default state's values.
        sDownloadInfoTextStates.put("tour_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Value for value the same as "default".
        sDownloadInfoTextStates.put("tour_list", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same as the tour_detail state.
        sDownloadInfoTextStates.put("manage_tours", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("download_info_text", new Theme.Field(sDownloadInfoTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogStates = new ImmutableMap.Builder<>();
        // Only a white "background" colour.
        sDialogStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("background", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("dialog", new Theme.Field(sDialogStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sKeypadButtonClearStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on".
        sKeypadButtonClearStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_keypad_icon_clear)
                        .put("on", R.drawable.amtheme_keypad_icon_clear_on)
                        .build()),
                        null
        ));
        fields.put("keypad_button_clear", new Theme.Field(sKeypadButtonClearStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sNearMeSearchingStates = new ImmutableMap.Builder<>();
        // Semibold at 18 in 0xFF999999.
        sNearMeSearchingStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 18, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("near_me_searching", new Theme.Field(sNearMeSearchingStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sPhotoPointTitleStates = new ImmutableMap.Builder<>();
        // Semibold at 14 in 0xFF666666.
        sPhotoPointTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("photo_point_title", new Theme.Field(sPhotoPointTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuBackgroundStates = new ImmutableMap.Builder<>();
        // The numeric Text argument is 0 while a real font is given, and the text colour is
        // Color.DKGRAY. The only drawable is the keyline header image under "background". The
        // tour_nav and stop_detail states add a "default" drawable alongside it.
        sMenuBackgroundStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_header_bg_with_keyline)
                        .build()),
                        null
        ));
        // Adds amtheme_footer_bg under "default" and keeps the same "background" drawable as the
        // default state.
        sMenuBackgroundStates.put("tour_nav", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_bg)
                        .put("background", R.drawable.amtheme_header_bg_with_keyline)
                        .build()),
                        null
        ));
        // Adds amtheme_menu_bg under "default"; the rest matches the default state.
        sMenuBackgroundStates.put("stop_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_menu_bg)
                        .put("background", R.drawable.amtheme_header_bg_with_keyline)
                        .build()),
                        null
        ));
        fields.put("menu_background", new Theme.Field(sMenuBackgroundStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sKeypadResultStates = new ImmutableMap.Builder<>();
        // Drawable-only, under "background".
        sKeypadResultStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_keypad_result_bg)
                        .build()),
                        null
        ));
        fields.put("keypad_result", new Theme.Field(sKeypadResultStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderStates = new ImmutableMap.Builder<>();
        // The default state has a gradient header image under "background". The camera state has
        // no colour or drawable at all, and tour_list uses the keyline image.
        sHeaderStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_header_bg_with_gradient)
                        .build()),
                        null
        ));
        // Both maps are built with no puts, so this state carries only a Text with a null font and
        // zeros.
        sHeaderStates.put("camera", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>().build(),
                        new ImmutableMap.Builder<String, Integer>().build()),
                        null
        ));
        // The only entry is the keyline header drawable under "background", the same resource
        // menu_background puts under that key.
        sHeaderStates.put("tour_list", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>().build(),
                        new ImmutableMap.Builder<String, Integer>().put("background", R.drawable.amtheme_header_bg_with_keyline).build()),
                        null
        ));
        fields.put("header", new Theme.Field(sHeaderStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeItemTitleCardStates = new ImmutableMap.Builder<>();
        // Thin font at 26 in white. home_item_title_alt uses the same font and number in
        // 0xFF353535.
        sHomeItemTitleCardStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 26, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("home_item_title_card", new Theme.Field(sHomeItemTitleCardStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonQrStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on".
        sHeaderButtonQrStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_qr)
                        .put("on", R.drawable.amtheme_header_icon_qr_on)
                        .build()),
                        null
        ));
        fields.put("header_button_qr", new Theme.Field(sHeaderButtonQrStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizResultTitleStates = new ImmutableMap.Builder<>();
        // Semibold at 12 in 0xFF999999.
        sQuizResultTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_result_title", new Theme.Field(sQuizResultTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraButtonBackStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on"; it has the same shape as header_button_back, with
        // white images.
        sCameraButtonBackStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_back_white)
                        .put("on", R.drawable.amtheme_header_icon_back_white_on)
                        .build()),
                        null
        ));
        fields.put("camera_button_back", new Theme.Field(sCameraButtonBackStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDownloadInfoDisconnectedStates = new ImmutableMap.Builder<>();
        // Five colour keys. "shadow" and "background" are 0x00000000, which has alpha zero and is
        // fully transparent. "default" and "icon" are Color.GRAY, and "download_text" is
        // 0xFF999999. Compared with download_info's default state, the shadow and background are
        // transparent and Color.GRAY replaces DKGRAY.
        sDownloadInfoDisconnectedStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.GRAY)
                        .put("shadow", 0x00000000)
                        .put("download_text", 0xFF999999)
                        .put("background", 0x00000000)
                        .put("icon", Color.GRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("download_info_disconnected", new Theme.Field(sDownloadInfoDisconnectedStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraButtonCloseStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on".
        sCameraButtonCloseStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_x_white)
                        .put("on", R.drawable.amtheme_icon_x_white_on)
                        .build()),
                        null
        ));
        fields.put("camera_button_close", new Theme.Field(sCameraButtonCloseStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizAnswerTextStates = new ImmutableMap.Builder<>();
        // Regular at 18, with the five-key quiz colour set starting at 0xFF666666.
        sQuizAnswerTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 18, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_answer_text", new Theme.Field(sQuizAnswerTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonInfoStates = new ImmutableMap.Builder<>();
        // The "default" and "on" keys hold the same drawable id.
        sHeaderButtonInfoStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_about)
                        .put("on", R.drawable.amtheme_header_icon_about)
                        .build()),
                        null
        ));
        fields.put("header_button_info", new Theme.Field(sHeaderButtonInfoStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionTextStates = new ImmutableMap.Builder<>();
        // Regular at 24 in Color.DKGRAY, with a single colour rather than the quiz set.
        sQuizQuestionTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 24, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_question_text", new Theme.Field(sQuizQuestionTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sTourButtonMapStates = new ImmutableMap.Builder<>();
        // Same Text and colours as tour_button_list, with three map-icon drawables.
        sTourButtonMapStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xA5444444)
                        .put("on", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_icon_map_off)
                        .put("on", R.drawable.amtheme_footer_icon_map)
                        .put("alt", R.drawable.amtheme_footer_icon_map_active)
                        .build()),
                        null
        ));
        fields.put("tour_button_map", new Theme.Field(sTourButtonMapStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMapBubbleStates = new ImmutableMap.Builder<>();
        // An arrow image under "default", plus "background" and "background_on" images.
        // map_bubble_quiz keeps the same arrow and swaps in quiz variants of both backgrounds.
        sMapBubbleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_map_popup_arrow)
                        .put("background_on", R.drawable.amtheme_map_popup_bg_on)
                        .put("background", R.drawable.amtheme_map_popup_bg)
                        .build()),
                        null
        ));
        fields.put("map_bubble", new Theme.Field(sMapBubbleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonMenuStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on".
        sHeaderButtonMenuStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_header_icon_menu)
                        .put("on", R.drawable.amtheme_header_icon_menu_on)
                        .build()),
                        null
        ));
        fields.put("header_button_menu", new Theme.Field(sHeaderButtonMenuStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraFilterTextStates = new ImmutableMap.Builder<>();
        // The boolean Text argument is false. The colour 0x80FFFFFF is white at alpha 0x80 = 128,
        // about 50% opaque.
        sCameraFilterTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 10, false, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0x80FFFFFF)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("camera_filter_text", new Theme.Field(sCameraFilterTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookAddPhotoStates = new ImmutableMap.Builder<>();
        // Semibold at 16 in white, with amtheme_icon_camera under "default". header_button_camera
        // uses the same resource id for its "default" and "on" keys.
        sScrapbookAddPhotoStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_camera)
                        .build()),
                        null
        ));
        fields.put("scrapbook_add_photo", new Theme.Field(sScrapbookAddPhotoStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeItemTitleAltStates = new ImmutableMap.Builder<>();
        // Thin font at 26 in 0xFF353535, the colour of home_item_title.
        sHomeItemTitleAltStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 26, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF353535)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("home_item_title_alt", new Theme.Field(sHomeItemTitleAltStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sFavIconStates = new ImmutableMap.Builder<>();
        // A single drawable under "default".
        sFavIconStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_favorites_heart)
                        .build()),
                        null
        ));
        fields.put("fav_icon", new Theme.Field(sFavIconStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizScoreStates = new ImmutableMap.Builder<>();
        // Bold at 18 with the five-key quiz colours. The quiz_detail state switches to semibold 14
        // and keeps the colours.
        sQuizScoreStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_bold, 18, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same colour set as "default", with the semibold font at 14.
        sQuizScoreStates.put("quiz_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_score", new Theme.Field(sQuizScoreStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookEditTextStates = new ImmutableMap.Builder<>();
        // "default" is white, "placeholder" white, "background" 0x80CDCDCD (about 50% opaque), and
        // "error" 0xFFDC1900.
        sScrapbookEditTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .put("placeholder", Color.WHITE)
                        .put("background", 0x80CDCDCD)
                        .put("error", 0xFFDC1900)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("scrapbook_edit_text", new Theme.Field(sScrapbookEditTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionColoursStates = new ImmutableMap.Builder<>();
        // No Text and no drawables; the state exists only to hold the five quiz colours under
        // their keys.
        sQuizQuestionColoursStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_question_colours", new Theme.Field(sQuizQuestionColoursStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sTourSubtitleStates = new ImmutableMap.Builder<>();
        // 0x99000000 is black at alpha 0x99 = 153, 60% opaque.
        sTourSubtitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0x99000000)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("tour_subtitle", new Theme.Field(sTourSubtitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuDividerStates = new ImmutableMap.Builder<>();
        // "default" and "background" colours are both 0xFFCBCBCB. The "default" drawable is
        // amtheme_divider, the resource that divider puts under both "default" and "background".
        sMenuDividerStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFFCBCBCB)
                        .put("background", 0xFFCBCBCB)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_divider)
                        .build()),
                        null
        ));
        fields.put("menu_divider", new Theme.Field(sMenuDividerStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sFooterButtonRefreshStates = new ImmutableMap.Builder<>();
        // Drawable pair for "default" and "on".
        sFooterButtonRefreshStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_browser_refresh)
                        .put("on", R.drawable.amtheme_icon_browser_refresh_on)
                        .build()),
                        null
        ));
        fields.put("footer_button_refresh", new Theme.Field(sFooterButtonRefreshStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMapBubbleQuizStates = new ImmutableMap.Builder<>();
        // Same arrow under "default" as map_bubble, with the quiz variants of the two background
        // images.
        sMapBubbleQuizStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_map_popup_arrow)
                        .put("background_on", R.drawable.amtheme_map_popup_bg_on_quiz)
                        .put("background", R.drawable.amtheme_map_popup_bg_quiz)
                        .build()),
                        null
        ));
        fields.put("map_bubble_quiz", new Theme.Field(sMapBubbleQuizStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuTextSizeLargeStates = new ImmutableMap.Builder<>();
        // The boolean is false and the number is 24, the largest of the three menu_text_size_*
        // entries. The colours match those of menu_text_size_medium.
        sMenuTextSizeLargeStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 24, false, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF939393)
                        .put("on", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("menu_text_size_large", new Theme.Field(sMenuTextSizeLargeStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sNearMeSearchStates = new ImmutableMap.Builder<>();
        // Semibold at 35 with an empty colour map, and the spinner image under "background".
        sNearMeSearchStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 35, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_near_me_spinner)
                        .build()),
                        null
        ));
        fields.put("near_me_search", new Theme.Field(sNearMeSearchStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuItemSelectedStates = new ImmutableMap.Builder<>();
        // Semibold at 16 in Color.DKGRAY, with one "default" drawable.
        sMenuItemSelectedStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_icon_current)
                        .build()),
                        null
        ));
        fields.put("menu_item_selected", new Theme.Field(sMenuItemSelectedStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sManageToursButtonStates = new ImmutableMap.Builder<>();
        // "on" and "disabled" both hold 0x4C444444, about 30% opaque DKGRAY, and "default" is the
        // opaque Color.DKGRAY.
        sManageToursButtonStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0x4C444444)
                        .put("disabled", 0x4C444444)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("manage_tours_button", new Theme.Field(sManageToursButtonStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuItemAltStates = new ImmutableMap.Builder<>();
        // Regular at 16 in Color.DKGRAY on 0xFFE2E2E2, the background of content_background_alt's
        // default state. The developer state uses 15 and 0xFF666666 and keeps the background.
        sMenuItemAltStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("background", 0xFFE2E2E2)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Numeric argument 15 and text colour 0xFF666666; the "background" colour is unchanged.
        sMenuItemAltStates.put("developer", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 15, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("background", 0xFFE2E2E2)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("menu_item_alt", new Theme.Field(sMenuItemAltStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sPrevButtonStates = new ImmutableMap.Builder<>();
        // Mirrors next_button: the "_on" arrow image under "default" and the plain arrow under
        // "alt". The map state below uses the left chevrons.
        sPrevButtonStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_keypad_arrow_left_on)
                        .put("alt", R.drawable.amtheme_keypad_arrow_left)
                        .build()),
                        null
        ));
        // A dim chevron under "default" and the full chevron under "alt", as in next_button's map
        // state.
        sPrevButtonStates.put("map", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_map_chevron_left_dim)
                        .put("alt", R.drawable.amtheme_map_chevron_left)
                        .build()),
                        null
        ));
        fields.put("prev_button", new Theme.Field(sPrevButtonStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAlreadyPurchaseStates = new ImmutableMap.Builder<>();
        // Bold at 14, with "default" Color.DKGRAY and "on" 0xFF999999.
        sAlreadyPurchaseStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_bold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("already_purchase", new Theme.Field(sAlreadyPurchaseStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionInterstitialTitleStates = new ImmutableMap.Builder<>();
        // Semibold at 14 in 0xFF666666.
        sQuizQuestionInterstitialTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_question_interstitial_title", new Theme.Field(sQuizQuestionInterstitialTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAboutTextStates = new ImmutableMap.Builder<>();
        // Light font at 16 in Color.DKGRAY. about_text_small uses semibold 12 in the same colour.
        sAboutTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("about_text", new Theme.Field(sAboutTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuTextSizeSmallStates = new ImmutableMap.Builder<>();
        // The boolean is false and the number is 16, the smallest of the menu_text_size_* entries.
        sMenuTextSizeSmallStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, false, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF939393)
                        .put("on", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("menu_text_size_small", new Theme.Field(sMenuTextSizeSmallStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionGetReadyStates = new ImmutableMap.Builder<>();
        // Light font at 26 in Color.DKGRAY.
        sQuizQuestionGetReadyStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 26, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_question_get_ready", new Theme.Field(sQuizQuestionGetReadyStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookEditErrorIconStates = new ImmutableMap.Builder<>();
        // A single drawable under "default".
        sScrapbookEditErrorIconStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_register_icon_error)
                        .build()),
                        null
        ));
        fields.put("scrapbook_edit_error_icon", new Theme.Field(sScrapbookEditErrorIconStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sInfoButtonHeaderStates = new ImmutableMap.Builder<>();
        // Bold at 10, with "default" and "disabled" both 0xFF999999.
        sInfoButtonHeaderStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_bold, 10, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .put("disabled", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("info_button_header", new Theme.Field(sInfoButtonHeaderStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDownloadInfoTextDownloadingStates = new ImmutableMap.Builder<>();
        // Semibold at 16 in 0xFF999999.
        sDownloadInfoTextDownloadingStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("download_info_text_downloading", new Theme.Field(sDownloadInfoTextDownloadingStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sShareWarningTitleStates = new ImmutableMap.Builder<>();
        // Semibold at 16 in Color.DKGRAY, over the same gradient "background" drawable as
        // share_warning_text.
        sShareWarningTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_header_bg_with_gradient)
                        .build()),
                        null
        ));
        fields.put("share_warning_title", new Theme.Field(sShareWarningTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonMoreStates = new ImmutableMap.Builder<>();
        // Another header button with the regular font at 12, Color.DKGRAY, and "default"/"on"
        // images.
        sHeaderButtonMoreStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_more)
                        .put("on", R.drawable.amtheme_icon_more_on)
                        .build()),
                        null
        ));
        fields.put("header_button_more", new Theme.Field(sHeaderButtonMoreStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sShareButtonPostStates = new ImmutableMap.Builder<>();
        // Semibold at 17 in white, like dialog_button, but with a single "background" drawable and
        // no "background_on".
        sShareButtonPostStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 17, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_dialog_bg)
                        .build()),
                        null
        ));
        fields.put("share_button_post", new Theme.Field(sShareButtonPostStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCheckboxEditStates = new ImmutableMap.Builder<>();
        // An empty image under "default" and a checked image under "alt".
        sCheckboxEditStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_terms_empty)
                        .put("alt", R.drawable.amtheme_terms_checked)
                        .build()),
                        null
        ));
        fields.put("checkbox_edit", new Theme.Field(sCheckboxEditStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraSaveButtonStates = new ImmutableMap.Builder<>();
        // Bold at 14, with white under both "default" and "on".
        sCameraSaveButtonStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_bold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .put("on", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("camera_save_button", new Theme.Field(sCameraSaveButtonStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookLocationIconStates = new ImmutableMap.Builder<>();
        // A single drawable under "default".
        sScrapbookLocationIconStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_register_icon_country)
                        .build()),
                        null
        ));
        fields.put("scrapbook_location_icon", new Theme.Field(sScrapbookLocationIconStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDownloadInfoStates = new ImmutableMap.Builder<>();
        // Five colour keys. "shadow" is 0x30000000, black at alpha 48, about 19% opaque. The
        // background is white. The tour_detail and manage_tours states make "background"
        // 0x00000000, fully transparent, and tour_list keeps white. The states put the keys in
        // different orders; map lookups do not depend on that order.
        sDownloadInfoStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("shadow", 0x30000000)
                        .put("download_text", 0xFF999999)
                        .put("background", Color.WHITE)
                        .put("icon", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same colours as "default", except that "background" is fully transparent (0x00000000).
        sDownloadInfoStates.put("tour_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("shadow", 0x30000000)
                        .put("icon", Color.DKGRAY)
                        .put("background", 0x00000000)
                        .put("download_text", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same five values as the default state, in a different put order.
        sDownloadInfoStates.put("tour_list", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("shadow", 0x30000000)
                        .put("icon", Color.DKGRAY)
                        .put("background", Color.WHITE)
                        .put("download_text", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // The same values as the tour_detail state.
        sDownloadInfoStates.put("manage_tours", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("shadow", 0x30000000)
                        .put("icon", Color.DKGRAY)
                        .put("background", 0x00000000)
                        .put("download_text", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("download_info", new Theme.Field(sDownloadInfoStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuItemStates = new ImmutableMap.Builder<>();
        // Regular at 16 in Color.DKGRAY, with the gradient image under "background". tour_nav
        // swaps in the keyline image, and developer drops the drawable and uses 15.
        sMenuItemStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_header_bg_with_gradient)
                        .build()),
                        null
        ));
        // Same Text and colour as "default"; the "background" drawable is the keyline image.
        sMenuItemStates.put("tour_nav", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_header_bg_with_keyline)
                        .build()),
                        null
        ));
        // Numeric argument 15 and an empty drawable map.
        sMenuItemStates.put("developer", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 15, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("menu_item", new Theme.Field(sMenuItemStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sInfoButtonTitleStates = new ImmutableMap.Builder<>();
        // Bold at 16, with "default" Color.DKGRAY and "disabled" 0xFF999999.
        sInfoButtonTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_bold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("disabled", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("info_button_title", new Theme.Field(sInfoButtonTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sTourTextStates = new ImmutableMap.Builder<>();
        // Regular at 14 in 0xFF666666, the same as stop_transcript.
        sTourTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("tour_text", new Theme.Field(sTourTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAboutTextSmallStates = new ImmutableMap.Builder<>();
        // Semibold at 12 in Color.DKGRAY.
        sAboutTextSmallStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("about_text_small", new Theme.Field(sAboutTextSmallStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sKeypadButtonStates = new ImmutableMap.Builder<>();
        // Second of the three entries with a second Themable. Both use font_proximanova_thin in
        // Color.DKGRAY with empty drawable maps, and differ only in the number: 35 in the first,
        // 45 in the second.
        sKeypadButtonStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 35, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        new Theme.Themable(new Theme.Text(font_proximanova_thin, 45, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build())
        ));
        fields.put("keypad_button", new Theme.Field(sKeypadButtonStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookVisitingTextStates = new ImmutableMap.Builder<>();
        // Semibold at 10 in white.
        sScrapbookVisitingTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("scrapbook_visiting_text", new Theme.Field(sScrapbookVisitingTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sInfoItemNameStates = new ImmutableMap.Builder<>();
        // Regular at 16 in Color.DKGRAY.
        sInfoItemNameStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("info_item_name", new Theme.Field(sInfoItemNameStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHomeItemStates = new ImmutableMap.Builder<>();
        // Both "default" and "background" are Color.WHITE.
        sHomeItemStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .put("background", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("home_item", new Theme.Field(sHomeItemStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStopCreditStates = new ImmutableMap.Builder<>();
        // Regular at 14 in Color.DKGRAY.
        sStopCreditStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("stop_credit", new Theme.Field(sStopCreditStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionInterstitialTextStates = new ImmutableMap.Builder<>();
        // Regular at 22 in Color.DKGRAY.
        sQuizQuestionInterstitialTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 22, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_question_interstitial_text", new Theme.Field(sQuizQuestionInterstitialTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraButtonCaptureStates = new ImmutableMap.Builder<>();
        // A single drawable under "default", the smaller counterpart of
        // camera_button_capture_lrg's image id.
        sCameraButtonCaptureStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_capture_sml)
                        .build()),
                        null
        ));
        fields.put("camera_button_capture", new Theme.Field(sCameraButtonCaptureStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sScrapbookNameTextStates = new ImmutableMap.Builder<>();
        // Semibold at 16 in white.
        sScrapbookNameTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("scrapbook_name_text", new Theme.Field(sScrapbookNameTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizPointsAltStates = new ImmutableMap.Builder<>();
        // Light font at 10 with the five quiz colours, with "default" 0xFF666666. quiz_points'
        // quiz_detail state is identical apart from its 0xFF999999 default.
        sQuizPointsAltStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 10, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_points_alt", new Theme.Field(sQuizPointsAltStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogTitleStates = new ImmutableMap.Builder<>();
        // Semibold at 14 in Color.DKGRAY. quiz_detail switches to thin 22 with the five quiz
        // colours, and loader keeps semibold 14 in 0xFF666666.
        sDialogTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Thin font at 22 with the five-key quiz colour set starting at 0xFF666666.
        sDialogTitleStates.put("quiz_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 22, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same font and number as "default"; the colour is 0xFF666666 instead of Color.DKGRAY.
        sDialogTitleStates.put("loader", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("dialog_title", new Theme.Field(sDialogTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sEmptyContentStates = new ImmutableMap.Builder<>();
        // Light font at 16 in Color.DKGRAY.
        sEmptyContentStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Third entry with a second Themable. The first matches the default state above, and the
        // second raises the numeric Text argument from 16 to 20.
        sEmptyContentStates.put("scrapbook", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                new Theme.Themable(new Theme.Text(font_proximanova_light, 20, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build())
        ));
        fields.put("empty_content", new Theme.Field(sEmptyContentStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStopSubtitleStates = new ImmutableMap.Builder<>();
        // All three states use 0xFF999999. default is semibold 12, map is regular 12, and
        // stop_detail is light 16.
        sStopSubtitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same number and colour as "default", with the regular font in place of semibold.
        sStopSubtitleStates.put("map", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Light font at 16, larger than the default's 12.
        sStopSubtitleStates.put("stop_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("stop_subtitle", new Theme.Field(sStopSubtitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonScrapbookStates = new ImmutableMap.Builder<>();
        // Regular at 12, with a "tint" equal to the DKGRAY text colour and a single "default"
        // image with no "on" key.
        sHeaderButtonScrapbookStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("tint", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_profile)
                        .build()),
                        null
        ));
        fields.put("header_button_scrapbook", new Theme.Field(sHeaderButtonScrapbookStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStopImageBackgroundStates = new ImmutableMap.Builder<>();
        // The image background is under "background". The favourites state adds a colour
        // "background" of 0xFFF0F0F0 (240 per channel) and keeps the same drawable.
        sStopImageBackgroundStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_stop_img_bg)
                        .build()),
                        null
        ));
        // Carries a colour and a drawable under the same "background" key, one in each map.
        sStopImageBackgroundStates.put("favourites", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("background", 0xFFF0F0F0)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_stop_img_bg)
                        .build()),
                        null
        ));
        fields.put("stop_image_background", new Theme.Field(sStopImageBackgroundStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonFavouriteStates = new ImmutableMap.Builder<>();
        // Four drawables in two pairs, default/on and alt/alt_on, with the empty heart images in
        // the first pair and the full heart images in the second.
        sHeaderButtonFavouriteStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_fav_empty)
                        .put("on", R.drawable.amtheme_icon_fav_empty_on)
                        .put("alt", R.drawable.amtheme_icon_fav_full)
                        .put("alt_on", R.drawable.amtheme_icon_fav_full_on)
                        .build()),
                        null
        ));
        fields.put("header_button_favourite", new Theme.Field(sHeaderButtonFavouriteStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionTimerStates = new ImmutableMap.Builder<>();
        // Light font at 16 with the five quiz colours.
        sQuizQuestionTimerStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .put("ready", 0xFF438486)
                        .put("fail", 0xFFDC1900)
                        .put("disable", 0xFF999999)
                        .put("success", 0xFF819E4A)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_question_timer", new Theme.Field(sQuizQuestionTimerStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDividerStates = new ImmutableMap.Builder<>();
        // The "default" and "background" drawable keys both hold amtheme_divider. The camera state
        // keeps them and adds a "tint" colour of 0x80FFFFFF, white at about 50% opacity.
        sDividerStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_divider)
                        .put("background", R.drawable.amtheme_divider)
                        .build()),
                        null
        ));
        // Same drawables as "default", plus the "tint" colour.
        sDividerStates.put("camera", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(null, 0, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("tint", 0x80FFFFFF)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_divider)
                        .put("background", R.drawable.amtheme_divider)
                        .build()),
                        null
        ));
        fields.put("divider", new Theme.Field(sDividerStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDownloadButtonTextStates = new ImmutableMap.Builder<>();
        // Repeats download_info_text state for state: tour_detail and manage_tours add "on"
        // 0xFF999999, and tour_list equals "default".
        sDownloadButtonTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Adds "on" 0xFF999999 to the default values.
        sDownloadButtonTextStates.put("tour_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Value for value the same as "default".
        sDownloadButtonTextStates.put("tour_list", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same as the tour_detail state.
        sDownloadButtonTextStates.put("manage_tours", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("download_button_text", new Theme.Field(sDownloadButtonTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizQuestionCountdownStates = new ImmutableMap.Builder<>();
        // Semibold with a numeric Text argument of 130, far above the 10 to 45 used elsewhere. The
        // colour 0xFF989898 is the grey of tour_image_placeholder.
        sQuizQuestionCountdownStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 130, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF989898)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_question_countdown", new Theme.Field(sQuizQuestionCountdownStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sBasicModeTextSubtitleStates = new ImmutableMap.Builder<>();
        // Light font at 16 in Color.DKGRAY.
        sBasicModeTextSubtitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("basic_mode_text_subtitle", new Theme.Field(sBasicModeTextSubtitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sCameraButtonFilterStates = new ImmutableMap.Builder<>();
        // Only a "background" colour, 0x33000000: black at alpha 51, 20% opaque.
        sCameraButtonFilterStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("background", 0x33000000)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("camera_button_filter", new Theme.Field(sCameraButtonFilterStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonEditStates = new ImmutableMap.Builder<>();
        // Semibold at 14 in DKGRAY, where the other header buttons with text use regular 12. Its
        // "default" and "on" drawables are the same resource id.
        sHeaderButtonEditStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("tint", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_edit)
                        .put("on", R.drawable.amtheme_icon_edit)
                        .build()),
                        null
        ));
        fields.put("header_button_edit", new Theme.Field(sHeaderButtonEditStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sAdvertisementStates = new ImmutableMap.Builder<>();
        // Same Text as advertisement_alt, with 0xFF666666 instead of white.
        sAdvertisementStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 10, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("advertisement", new Theme.Field(sAdvertisementStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStopTitleStates = new ImmutableMap.Builder<>();
        // Light font at 16 in Color.DKGRAY. tour_nav lowers the number to 12, and stop_detail
        // switches to regular 22.
        sStopTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Same font and colour as "default", with the number 12.
        sStopTitleStates.put("tour_nav", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_light, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        // Regular font at 22; the colour stays Color.DKGRAY.
        sStopTitleStates.put("stop_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 22, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("stop_title", new Theme.Field(sStopTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sFavButtonClearStates = new ImmutableMap.Builder<>();
        // Same Text and colour pair as fav_button_edit and fav_button_done.
        sFavButtonClearStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("on", 0x4C444444)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("fav_button_clear", new Theme.Field(sFavButtonClearStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sQuizTitleStates = new ImmutableMap.Builder<>();
        // Thin font at 20 in white.
        sQuizTitleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_thin, 20, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("quiz_title", new Theme.Field(sQuizTitleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sSectionIconVideoStates = new ImmutableMap.Builder<>();
        // A single drawable under "default".
        sSectionIconVideoStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_icon_video)
                        .build()),
                        null
        ));
        fields.put("section_icon_video", new Theme.Field(sSectionIconVideoStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sHeaderButtonFindStates = new ImmutableMap.Builder<>();
        // Another header button with the regular font at 12, Color.DKGRAY, and "default"/"on"
        // images.
        sHeaderButtonFindStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_icon_find)
                        .put("on", R.drawable.amtheme_icon_find_on)
                        .build()),
                        null
        ));
        fields.put("header_button_find", new Theme.Field(sHeaderButtonFindStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sShareTextStates = new ImmutableMap.Builder<>();
        // Regular at 16 in 0xFF666666.
        sShareTextStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 16, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("share_text", new Theme.Field(sShareTextStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStopTranscriptStates = new ImmutableMap.Builder<>();
        // Regular at 14 in 0xFF666666, the same as tour_text.
        sStopTranscriptStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF666666)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("stop_transcript", new Theme.Field(sStopTranscriptStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sFooterStates = new ImmutableMap.Builder<>();
        // Drawable-only, with amtheme_footer_bg under "background".
        sFooterStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("background", R.drawable.amtheme_footer_bg)
                        .build()),
                        null
        ));
        fields.put("footer", new Theme.Field(sFooterStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sInfoItemHeaderStates = new ImmutableMap.Builder<>();
        // Semibold at 14 in 0xFF999999.
        sInfoItemHeaderStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_semibold, 14, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF999999)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("info_item_header", new Theme.Field(sInfoItemHeaderStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDownloadProgressStates = new ImmutableMap.Builder<>();
        // Color.DKGRAY under "default" and 0xFFE6E6E6 under "background", the same as
        // download_circular_progress' default state.
        sDownloadProgressStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .put("background", 0xFFE6E6E6)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("download_progress", new Theme.Field(sDownloadProgressStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sStatusBarStates = new ImmutableMap.Builder<>();
        // Only a "default" colour, 0xFFF9F9F9 (249 per channel).
        sStatusBarStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFFF9F9F9)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("status_bar", new Theme.Field(sStatusBarStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMenuItemIndexStates = new ImmutableMap.Builder<>();
        // Bold at 12 in Color.DKGRAY. The stop_detail state changes only the colour, to 0xFF9C9C9C
        // (156 per channel).
        sMenuItemIndexStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_bold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.DKGRAY)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        sMenuItemIndexStates.put("stop_detail", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_bold, 12, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", 0xFF9C9C9C)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("menu_item_index", new Theme.Field(sMenuItemIndexStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sSectionIconAudioStates = new ImmutableMap.Builder<>();
        // A single drawable under "default".
        sSectionIconAudioStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .put("default", R.drawable.amtheme_footer_icon_audio)
                        .build()),
                        null
        ));
        fields.put("section_icon_audio", new Theme.Field(sSectionIconAudioStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sMapClusterBubbleStates = new ImmutableMap.Builder<>();
        // Only a "background" colour, 0xB3000000: black at alpha 179, about 70% opaque.
        sMapClusterBubbleStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable((Theme.Text) null, new ImmutableMap.Builder<String, Integer>()
                        .put("background", 0xB3000000)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("map_cluster_bubble", new Theme.Field(sMapClusterBubbleStates.build()));
        ImmutableMap.Builder<String, Theme.FlaggedThemable> sDialogNewButtonStates = new ImmutableMap.Builder<>();
        // Button colours in the colour map rather than as drawables. "button_background_pressed"
        // is 0xFF343434 (52 per channel), darker than "button_background" at 0xFF424242 (66 per
        // channel), and the text is white.
        sDialogNewButtonStates.put("default", new Theme.FlaggedThemable(
                new Theme.Themable(new Theme.Text(font_proximanova_regular, 18, true, 0, 0, 0, 0), new ImmutableMap.Builder<String, Integer>()
                        .put("default", Color.WHITE)
                        .put("button_background_pressed", 0xFF343434)
                        .put("button_background", 0xFF424242)
                        .build(), new ImmutableMap.Builder<String, Integer>()
                        .build()),
                        null
        ));
        fields.put("dialog_new_button", new Theme.Field(sDialogNewButtonStates.build()));

        // Runs after all the elements have been added. The name-to-Field map is wrapped in a
        // further Theme.Field, so the nesting is root Field, then element Field, then state
        // FlaggedThemable. If any build() above throws, this assignment never happens, class
        // initialization fails, and getCurrentTheme cannot be reached.
        theme = new Theme(new Theme.Field(fields.build()));
    }

    /**
     * Returns the instance built by the static block. The same object comes back on every call, so
     * all callers share it rather than receiving separate copies.
     */
    public static Theme getCurrentTheme() {
        return theme;
    }

}
