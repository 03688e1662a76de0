/*
 * Writes an INI descriptor named info.iad into the directory given at construction. The
 * constructor only checks that the path exists. persistInfoIad fills the presentation, publisher
 * and versioning sections with quoted values and writes them out once.
 */
package com.telteno.backweb.util;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.IniFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoIadGenerator {

    private static final String INFO_IAD_FILENAME = "info.iad";
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final File updateDir;

    public InfoIadGenerator(Path sourceDirPath) {
        Objects.requireNonNull(sourceDirPath);

        final File sourceDir = sourceDirPath.toFile();
        if (!sourceDir.exists()) {
            throw new IllegalArgumentException("Invalid channel directory");
        }

        this.updateDir = sourceDir;
    }

    public boolean persistInfoIad(String updateName, String seriesName, long version) {
        Objects.requireNonNull(updateName);
        Objects.requireNonNull(seriesName);

        final File infoIad = new File(updateDir, INFO_IAD_FILENAME);
        // An existing descriptor is never overwritten; false tells the caller nothing was written.
        if (infoIad.exists()) {
            return false;
        }

        final IniFile iniFile = new IniFile(false, System.lineSeparator());

        iniFile.setString("presentation", "name", "\"" + updateName + "\"");
        iniFile.setString("presentation", "method", "\"DataPak\"");
        // The version is stored as a quoted decimal string in the publisher comment.
        iniFile.setString("publisher", "comment", "\"" + version + "\"");
        iniFile.setString("versioning", "series_name", "\"" + seriesName + "\"");
        iniFile.setString("versioning", "update_method", "\"replace_previous\"");

        try (FileOutputStream outputStream = new FileOutputStream(infoIad)) {
            iniFile.writeTo(outputStream);
        }
        catch (IOException e) {
            logger.error("Cannot create {} file at {}", INFO_IAD_FILENAME, infoIad.getAbsolutePath());
            throw new UncheckedIOException(e);
        }

        return true;
    }
}
