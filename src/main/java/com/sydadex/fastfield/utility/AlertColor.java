/*
 * Names a fixed set of alert styles, each holding a font and a background color string, and maps a
 * text name to one of them.
 */
package com.sydadex.fastfield.utility;

public enum AlertColor {
    NONE("",""),
    SUCCESS("#468847","#dff0d8"),
    INFO("#3a87ad","#d9edf7"),
    WARNING("#c09853","#fcf8e3"),
    ERROR("#b94a48","#f2dede");

    AlertColor(String fontColor, String bgColor){
        this.bgColor = bgColor;
        this.fontColor = fontColor;
    }

    public static AlertColor getColor(String color){
        // Compares against each constant's name (toString is not overridden), trimmed and ignoring
        // case, so " warning " gives WARNING; blank or unknown text returns null, not NONE.
        if(!Utilities.stringIsBlank(color)){
            if(color.trim().equalsIgnoreCase(SUCCESS.toString()))
                return SUCCESS;
            if(color.trim().equalsIgnoreCase(INFO.toString()))
                return INFO;
            if(color.trim().equalsIgnoreCase(WARNING.toString()))
                return WARNING;
            if(color.trim().equalsIgnoreCase(ERROR.toString()))
                return ERROR;
            if(color.trim().equalsIgnoreCase(NONE.toString()))
                return NONE;
        }
        return null;
    }

    private String bgColor; //hex color
    private String fontColor; //hex color

    public String getFontColor() {
        return fontColor;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the color for every user
     * of the constant.
     */
    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }
}
