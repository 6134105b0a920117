package com.sydadex.fastfield.utility

// ──────────────────────────────────────────────────────────────────────────────
// Configuration
// ──────────────────────────────────────────────────────────────────────────────

/** Behavior when a single word is wider than the text box. */
internal enum class PdfTextOverflow {
    /** Truncate the word to fit the box width. */
    CLIP,
    /** Truncate and append "..." to the word. */
    ELLIPSIZE
}
