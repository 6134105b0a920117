package com.sydadex.fastfield.fields;

/**
 * The screen hosting a repeatable section: told when a section is added or removed, and asked
 * whether a section's names are unique.
 */
public interface SectionListener {

    void addSection(String sectionKey, Object section);

    void removeSection(String sectionKey, Object section);

    boolean namesUnique(Object section);
}
