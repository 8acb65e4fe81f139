/*
 * Describes one stored file version, with the JSON field content mapped to key. Its location on
 * disk is derived from uid, version_id and the extension string of its name: get_path builds that
 * relative path and getFile resolves it through Platform.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;

import java.io.File;

import org.codehaus.jackson.annotate.JsonProperty;

public class FileVersion extends VersionedModel {
    @JsonProperty("content") public String key = "";
    public String content_type;
    public String content_language = "";
    public boolean mandatory;
    public String transcript;

    public static String get_path(String name, long uid, long version_id) {
        return "files/" + uid + "_" + version_id + StringUtils.getExtensionString(name);
    }

    public String get_path() {
        return FileVersion.get_path(name, uid, version_id);
    }

    public File getFile()
    {
        return Platform.getFile(get_path());
    }
}
