package com.telteno.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * An INI file built in memory: [section] headers and key=value lines, in the order first set.
 */
public class IniFile {
    private final boolean caseSensitive;
    private final String lineSeparator;
    // Sections and their entries are keyed by the name as compared, and keep the name as written.
    private final Map<String, Section> sections = new LinkedHashMap<>();

    private record Section(String name, Map<String, Map.Entry<String, String>> entries) {
    }

    /**
     * Without caseSensitive, a section or key set again in another case replaces the first.
     */
    public IniFile(boolean caseSensitive, String lineSeparator) {
        this.caseSensitive = caseSensitive;
        this.lineSeparator = lineSeparator;
    }

    public void setString(String section, String key, String value) {
        // A repeated section keeps its first spelling, while a repeated key takes its latest
        // spelling and value, both in their first position. Without case sensitivity, setting
        // ("A","k","1") then ("a","K","2") writes "[A]" then "K=2".
        sections.computeIfAbsent(compared(section), name -> new Section(section, new LinkedHashMap<>()))
                .entries()
                .put(compared(key), Map.entry(key, value));
    }

    /**
     * Writes the file as UTF-8, each line ended by the line separator; the stream is left open.
     */
    public void writeTo(OutputStream outputStream) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Section section : sections.values()) {
            // Every section holds at least one entry, because only setString creates sections.
            text.append('[').append(section.name()).append(']').append(lineSeparator);
            for (Map.Entry<String, String> entry : section.entries().values()) {
                // Names and values are written exactly as given, so any quotes must come from the
                // caller.
                text.append(entry.getKey()).append('=').append(entry.getValue()).append(lineSeparator);
            }
        }
        // The whole text is built first and then written in one call.
        outputStream.write(text.toString().getBytes(UTF_8));
    }

    private String compared(String name) {
        // Locale.ROOT keeps lowercasing independent of the default locale, in which "I" may not
        // become "i".
        return caseSensitive ? name : name.toLowerCase(Locale.ROOT);
    }
}
