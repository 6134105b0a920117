package com.sydadex.fastfield.model;

import android.view.View;

import java.util.LinkedHashMap;

/**
 * The rendered field views of a form screen, by field key, in render order.
 */
public class FormActivityFieldViewMap extends LinkedHashMap<String, View> {
}
