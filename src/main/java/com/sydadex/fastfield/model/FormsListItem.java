package com.sydadex.fastfield.model;

/**
 * A row of the forms lists (form, dispatch or instance) that can have a location to navigate to.
 */
public interface FormsListItem {
    Location getLocation();
}
