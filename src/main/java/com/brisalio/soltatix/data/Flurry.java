/*
 * Declares string constants named as events and as parameter keys for those events, grouped by
 * screen or action, plus a small enum of media types whose text is used as a value. All members
 * are static and hold no state beyond their literal values. Constants that take parameter keys
 * share a name prefix with their event, and many groups reuse the same key strings, so a key's
 * value does not by itself show which event it belongs to.
 */
package com.brisalio.soltatix.data;

/**
 * All members are static, so callers read them straight off the class, e.g.
 * Flurry.FLURRY_EVENT_SEARCH, without creating an instance.
 */
public class Flurry {

    // Events
    public static String FLURRY_EVENT_SEARCH = "Search";
    public static String FLURRY_EVENT_CAMERA_QR = "Camera_QR";
    /**
     * Parameter key whose value starts with the Camera_QR event name above, though its constant
     * name lacks the CAMERA_QR prefix that the other groups use.
     */
    public static String FLURRY_EVENT_QR_CODE_PARAM_STRING = "Camera_QR_Query";

    public static String FLURRY_EVENT_KEYPAD = "Keypad";
    public static String FLURRY_EVENT_KEYPAD_PARAM_QUERY = "Keypad_Query";

    /**
     * This query key belongs with the Search event at the top of the file, although the camera and
     * keypad groups sit between them.
     */
    public static String FLURRY_EVENT_SEARCH_PARAM_QUERY = "Search_Query";
    /**
     * Generic page event whose only key here is Page_Title; the per-screen events below each have
     * their own name.
     */
    public static String FLURRY_EVENT_PAGE_VIEWED = "Page_Viewed";
    public static String FLURRY_EVENT_PAGE_VIEWED_PARAM_TITLE = "Page_Title";

    // Page Events
    public static String FLURRY_EVENT_CAMERA_QR_VIEWED = "Camera_QR_Viewed";
    /**
     * Each event in this block ends in "_Viewed" and has no parameter keys of its own in this
     * file.
     */
    public static String FLURRY_EVENT_CAMERA_IR_VIEWED = "Camera_IR_Viewed";
    public static String FLURRY_EVENT_SEARCH_VIEWED = "Search_Viewed";
    public static String FLURRY_EVENT_KEYPAD_VIEWED = "Keypad_Viewed";
    public static String FLURRY_EVENT_FAVOURITES_VIEWED = "Favourites_Viewed";
    public static String FLURRY_EVENT_ABOUT_VIEWED = "About_Viewed";
    public static String FLURRY_EVENT_REGISTER_VIEWED = "Register_Viewed";

    public static String FLURRY_EVENT_STOP_LIST_VIEWED = "StopList_Viewed";
    /**
     * These three values are repeated by the grid, map, carousel, no-cards, near-me, download and
     * unlock groups, so, for example, STOP_LIST_VIEWED_PARAM_TOUR_ID and DOWNLOAD_TOUR_PARAM_ID
     * are both "Tour_ID" and cannot be told apart by value.
     */
    public static String FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_NAME = "Tour_Name";
    public static String FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_ID = "Tour_ID";
    public static String FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_LANGUAGE = "Tour_Language";

    public static String FLURRY_EVENT_STOP_GRID_VIEWED = "StopGrid_Viewed";
    public static String FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_NAME = "Tour_Name";
    public static String FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_ID = "Tour_ID";
    public static String FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_LANGUAGE = "Tour_Language";

    public static String FLURRY_EVENT_STOP_MAP_VIEWED = "StopMap_Viewed";
    public static String FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_NAME = "Tour_Name";
    public static String FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_ID = "Tour_ID";
    public static String FLURRY_EVENT_STOP_MAP_VIEWED_PARAM_TOUR_LANGUAGE = "Tour_Language";

    public static String FLURRY_EVENT_STOP_VIEWED = "Stop_Viewed";
    /**
     * The Stop_Name, Stop_ID and Stop_Language values are shared with the zoom and locate groups
     * below.
     */
    public static String FLURRY_EVENT_STOP_VIEWED_PARAM_NAME = "Stop_Name";
    public static String FLURRY_EVENT_STOP_VIEWED_PARAM_ID = "Stop_ID";
    public static String FLURRY_EVENT_STOP_VIEWED_PARAM_LANGUAGE = "Stop_Language";

    public static String FLURRY_EVENT_ZOOM_VIEWED = "Zoom_Viewed";
    public static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_NAME = "Stop_Name";
    public static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_ID = "Stop_ID";
    public static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_LANGUAGE = "Stop_Language";
    /**
     * The zoom group adds these two index keys on top of the three stop keys it shares with the
     * stop event.
     */
    public static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_SECTION_INDEX = "Section_Index";
    public static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_IMAGE_INDEX = "Image_Index";

    public static String FLURRY_EVENT_LOCATE_VIEWED = "Locate_Viewed";
    public static String FLURRY_EVENT_LOCATE_VIEWED_PARAM_NAME = "Stop_Name";
    public static String FLURRY_EVENT_LOCATE_VIEWED_PARAM_ID = "Stop_ID";
    public static String FLURRY_EVENT_LOCATE_VIEWED_PARAM_LANGUAGE = "Stop_Language";

    public static String FLURRY_EVENT_MAP_VIEWED = "Map_Viewed";
    public static String FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_NAME = "Map_Name";
    public static String FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_ID = "Map_ID";
    /**
     * The external-page event and its URL and title keys follow the map group with no blank line
     * between them, but they are a separate event.
     */
    public static String FLURRY_EVENT_EXTERNAL_PAGE_VIEWED = "External_Page_Viewed";
    public static String FLURRY_EVENT_EXTERNAL_PAGE_PARAM_URL = "External_Page_Url";
    public static String FLURRY_EVENT_EXTERNAL_PAGE_PARAM_TITLE = "External_Page_Title";

    public static String FLURRY_EVENT_TOUR_CAROUSEL_VIEWED = "Tour_Viewed";
    public static String FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_NAME = "Tour_Name";
    public static String FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_ID = "Tour_ID";
    public static String FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_LANGUAGE = "Tour_Language";

    /**
     * A separate event value from the carousel's "Tour_Viewed", with the same three tour keys.
     */
    public static String FLURRY_EVENT_TOUR_NO_CARDS_VIEWED = "Tour_Viewed_NoCards";
    public static String FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_NAME = "Tour_Name";
    public static String FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_ID = "Tour_ID";
    public static String FLURRY_EVENT_TOUR_NO_CARDS_VIEWED_PARAM_LANGUAGE = "Tour_Language";

    public static String FLURRY_EVENT_NEAR_ME_VIEWED = "NearMe_Viewed";
    public static String FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_NAME = "Tour_Name";
    public static String FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_ID = "Tour_ID";
    public static String FLURRY_EVENT_NEAR_ME_VIEWED_PARAM_TOUR_LANGUAGE = "Tour_Language";

    public static String FLURRY_EVENT_DOWNLOAD_TOUR = "Download_Tour";
    public static String FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_NAME = "Tour_Name";
    public static String FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_ID = "Tour_ID";
    public static String FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_LANGUAGE = "Tour_Language";

    public static String FLURRY_EVENT_UNLOCK_TOUR = "Unlock_Tour";
    public static String FLURRY_EVENT_UNLOCK_PARAM_TOUR_NAME = "Tour_Name";
    public static String FLURRY_EVENT_UNLOCK_PARAM_TOUR_ID = "Tour_ID";
    public static String FLURRY_EVENT_UNLOCK_PARAM_TOUR_LANGUAGE = "Tour_Language";
    /**
     * Price key found only in the unlock group; the tour keys before it repeat the shared tour
     * values.
     */
    public static String FLURRY_EVENT_UNLOCK_PARAM_PRODUCT_PRICE = "Product_Price";

    /**
     * Has no parameter keys declared in this file.
     */
    public static String FLURRY_EVENT_UNLOCK_ALL = "Unlock_All";

    /**
     * These media keys come before the event they describe; Play_Media_File below is the only
     * event in the file with "Media" in its name.
     */
    public static String FLURRY_EVENT_MEDIA_FILE_PARAM_NAME = "Media_File_Name";
    public static String FLURRY_EVENT_MEDIA_FILE_PARAM_ID = "Media_File_ID";
    public static String FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE = "Media_File_Language";
    public static String FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION = "Media_File_Duration";
    public static String FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE = "Media_File_Type";
    public static String FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME = "Media_File_Play_Time";
    public static String FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE = "Media_File_Reached_Percentage";
    /**
     * Holds a separate key from the reached-percentage key above, so both can be sent in the same
     * event.
     */
    public static String FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT = "Media_File_Reached_Increment";

    public static String FLURRY_EVENT_PLAY_MEDIA_FILE = "Play_Media_File";

    public static String FLURRY_EVENT_QUIZ_VIEWED = "Quiz_Viewed";
    public static String FLURRY_EVENT_QUIZ_VIEWED_PARAM_NAME = "Quiz_Name";
    public static String FLURRY_EVENT_QUIZ_VIEWED_PARAM_ID = "Quiz_ID";
    public static String FLURRY_EVENT_QUIZ_VIEWED_PARAM_LANGUAGE = "Quiz_Language";

    public static String FLURRY_EVENT_QUESTION_VIEWED = "Question_Viewed";
    public static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_INDEX = "Question_Index";
    public static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUESTION = "Question_Text";
    public static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_VISIT_TYPE = "Question_Visit_Type";

    /**
     * These two keys reuse the quiz values "Quiz_Language" and "Quiz_ID", so a question view
     * reports its quiz's ID, while the result event below uses "Question_ID" instead.
     */
    public static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_LANGUAGE = "Quiz_Language";
    public static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_ID = "Quiz_ID";

    public static String FLURRY_EVENT_QUESTION_RESULT = "Question_Result";
    public static String FLURRY_EVENT_QUESTION_RESULT_PARAM_ID = "Question_ID";
    public static String FLURRY_EVENT_QUESTION_RESULT_PARAM_TIME = "Question_TimeElapsed";
    public static String FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER = "Question_Answer";
    public static String FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_INDEX = "Question_AnswerIndex";
    public static String FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_RESULT = "Question_Answer_Result";

    // Enums
    public enum MediaTypes {
        /**
         * Each constant's text equals its own name, so toString() and name() both give "Audio" for
         * Audio.
         */
        Audio("Audio"),
        Video("Video");

        /**
         * The text returned by toString(), set once in the constructor.
         */
        private final String text;

        MediaTypes(String text) {
            this.text = text;
        }

        /**
         * Returns the stored text instead of relying on Enum's default, so the value stays fixed
         * even if a constant is renamed.
         */
        @Override
        public String toString() {
            return text;
        }
    }
}
