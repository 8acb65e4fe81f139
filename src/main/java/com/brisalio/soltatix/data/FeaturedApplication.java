package com.brisalio.soltatix.data;

/**
 * An app featured on the home page: its store page, title and icon, as the featured-apps list
 * from the server gives them.
 */
public class FeaturedApplication {
    /**
     * Public fields, filled in by the JSON parser. title is the name shown.
     */
    public String url;
    public String title;
    /**
     * The URL of the icon; the built-in defaults have none.
     */
    public String icon;

    /**
     * For the JSON parser.
     */
    public FeaturedApplication() {
    }

    /**
     * Used for the built-in defaults, which carry no icon.
     */
    public FeaturedApplication(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
