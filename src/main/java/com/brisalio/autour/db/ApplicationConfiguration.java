/*
 * Application configuration record: phone and tablet home links, and the supported language list
 * read from "supported_languages".
 */
package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ApplicationConfiguration extends VersionedModel {
    public String home_link;
    public String home_link_tablet;
    @JsonProperty("supported_languages")
    public List<String> languages = new ArrayList<String>();
}
