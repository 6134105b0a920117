/*
 * Holds one menu entry as public mutable fields: an id, its display text, a description, two
 * counters and a section number, with no validation.
 */
package com.sydadex.fastfield.data;

public class LibraryMenuItem
    {
    /**
     * The two defined values for section; the field itself accepts any int.
     */
    public static final int SECTION_MAIN = 0;
    public static final int SECTION_BUILDER_TOOLS = 1;

    public int id;
    public String content;
    
    // Description
    public String description;

    public long primaryCount;
    public long secondaryCount;

    // Menu section grouping.
    public int section;

    /**
     * Delegates to the six-argument constructor with SECTION_MAIN, so items built this way land in
     * section 0.
     */
    public LibraryMenuItem ( int id, String content, String description,
                             long primaryCount, long secondaryCount )
        {
        this ( id, content, description, primaryCount, secondaryCount,
               SECTION_MAIN );
        }

    public LibraryMenuItem ( int id, String content, String description,
                             long primaryCount, long secondaryCount, int section )
        {
        this.id              = id;
        this.content         = content;
        this.description     = description;
        this.primaryCount    = primaryCount;
        this.secondaryCount  = secondaryCount;
        this.section         = section;
        }

    /**
     * Returns content as it is, so a null content gives null wherever the item is shown through
     * toString.
     */
    @Override
    public String toString ()
        { return this.content; }
    
    }
