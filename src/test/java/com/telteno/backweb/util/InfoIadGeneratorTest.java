/*
 * Checks that InfoIadGenerator writes info.iad into an existing channel folder once, from the
 * given file name, series and number. A second call must return false and leave the file as it
 * was, and a missing folder must be refused by the constructor.
 */
package com.telteno.backweb.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InfoIadGeneratorTest {

    @TempDir
    Path channelDir;

    @Test
    void writesInfoIadOnceAndNeverOverwrites() throws IOException {
        InfoIadGenerator generator = new InfoIadGenerator(channelDir);
        Path infoIad = channelDir.resolve("info.iad");

        assertTrue(generator.persistInfoIad("update.txt", "news", 42L));
        // Lines end with the platform separator, and the trailing empty string makes the text end
        // with one too; the number 42 appears as the quoted publisher comment.
        String expected = String.join(System.lineSeparator(),
                "[presentation]", "name=\"update.txt\"", "method=\"DataPak\"",
                "[publisher]", "comment=\"42\"",
                "[versioning]", "series_name=\"news\"", "update_method=\"replace_previous\"", "");
        assertEquals(expected, Files.readString(infoIad));

        assertFalse(generator.persistInfoIad("other.txt", "other", 43L));
        assertEquals(expected, Files.readString(infoIad));
    }

    @Test
    void refusesAChannelDirectoryThatDoesNotExist() {
        assertThrows(IllegalArgumentException.class, () -> new InfoIadGenerator(channelDir.resolve("missing")));
    }
}
