/*
 * Data migration that moves each stored file from the path built by get_path_old to the path
 * FileVersion.get_path now builds, visiting every FileVersion the Datastore yields.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Platform;

import java.io.File;

import org.codehaus.jackson.type.TypeReference;

public class FileVersionExtensionsDatastorePatch implements DatastorePatch {

    @Override
    public boolean apply() {
        for (FileVersion fv : Datastore.iterate(new TypeReference<FileVersion>() {})) {
            File old_file = Platform.getFile(get_path_old(fv));
            File new_file = Platform.getFile(fv.get_path());

            // Renames only when the two paths differ, the old file exists and the new one does
            // not, so rerunning the patch skips files already moved and never overwrites one.
            if (!new_file.equals(old_file) && old_file.exists() && !new_file.exists()) {
                old_file.renameTo(new_file);
            }
        }
        return true;
    }

    public String get_path_old(FileVersion file_version) {
        // The old extension is everything from the first dot. For example, name "a.b.png" with uid
        // 12 and version 3 gives "files/12_3.b.png", and a name without a dot gives no extension
        // at all.
        int offset = file_version.name.indexOf(".");
        String extension = offset > -1 ? file_version.name.substring(offset) : "";
        return "files/" + file_version.uid + "_" + file_version.version_id + extension;
    }
}
