package com.sydadex.fastfield.model;

import java.util.List;

/**
 * A list that can give the map pins of its entries.
 */
public interface MapDetailContainer {

    List<MapDetail> getMapDetailList();
}
