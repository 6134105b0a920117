/*
 * Holds the content of one page: a heading, styled bullet text in a SpannableStringBuilder, and
 * Integer resource ids for a screenshot image and a background color. It has no logic; values come
 * from the four-argument constructor or the setters, and any field not set stays null.
 */
package com.sydadex.fastfield.model;

import android.text.SpannableStringBuilder;

public class WhatsNewPage {

    private SpannableStringBuilder bulletPointItems;
    private String pageHeading;
    private Integer screenShotResourceId; // a resource id of the page screenshot image.
    /**
     * Boxed, so null means no background color was given.
     */
    private Integer pageBackgroundColorId;



    public WhatsNewPage() {
    }

    /**
     * Arguments come in a different order than the fields: heading first, then the bullet text,
     * then the two resource ids.
     */
    public WhatsNewPage(String pageHeading, SpannableStringBuilder bulletPointItems, Integer screenShotResourceId, Integer pageBackgroundColorId) {
        this.bulletPointItems = bulletPointItems;
        this.pageHeading = pageHeading;
        this.screenShotResourceId = screenShotResourceId;
        this.pageBackgroundColorId = pageBackgroundColorId;
    }

    public SpannableStringBuilder getBulletPointItems() {
        return bulletPointItems;
    }

    public void setBulletPointItems(SpannableStringBuilder bulletPointItems) {
        this.bulletPointItems = bulletPointItems;
    }

    public String getPageHeading() {
        return pageHeading;
    }

    public void setPageHeading(String pageHeading) {
        this.pageHeading = pageHeading;
    }

    public Integer getScreenShotResourceId() {
        return screenShotResourceId;
    }

    public void setScreenShotResourceId(Integer screenShotResourceId) {
        this.screenShotResourceId = screenShotResourceId;
    }

    public Integer getPageBackgroundColorId() {
        return pageBackgroundColorId;
    }

    public void setPageBackgroundColorId(Integer pageBackgroundColorId) {
        this.pageBackgroundColorId = pageBackgroundColorId;
    }
}
