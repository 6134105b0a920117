/*
 * Lists the eleven drawing tools a caller can choose from.
 */
package com.sydadex.fastfield.enums;

public enum DrawingTool {
    ARROW,
    CIRCLE,
    ERASER,
    HIGHLIGHTER,
    LINE,
    PANZOOM,
    PEN,
    RECTANGLE,
    SQUARE,
    TEXT,
    TRIANGLE
}
