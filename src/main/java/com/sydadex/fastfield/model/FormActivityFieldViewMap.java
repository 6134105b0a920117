package com.sydadex.fastfield.model;

import android.view.View;

import java.util.LinkedHashMap;

/**
 * The field views of a form screen by field key, in the order they were added.
 */
public class FormActivityFieldViewMap extends LinkedHashMap<String, View> {
}
