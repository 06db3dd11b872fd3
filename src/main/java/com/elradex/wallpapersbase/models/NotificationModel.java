/*
 * Carries a notification's image, text and next_time value, with Gson mapping the key next_time to
 * nextTime.
 */
package com.elradex.wallpapersbase.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class NotificationModel {
    public NotificationModel(int nextTime, String image, String text) {
        this.nextTime = nextTime;
        this.image = image;
        this.text = text;
    }

    @SerializedName("next_time")
    public int nextTime;
    public String image;
    public String text;
}
