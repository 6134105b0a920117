package com.sydadex.fastfield.model;

/**
 * One pin of the locations map: where it is and the text under its title.
 */
public class MapDetail {

    private Location location;
    private String snippet;

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }

    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
}
