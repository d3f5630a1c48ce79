package com.beldevio.android.appexe.UIParts.keyboard;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One pen stroke: its points in drawing order. In JSON the points are stored under "eachPoints".
 */
public class Stroke {
    @SerializedName("eachPoints")
    public ArrayList<StrokePoint> points = new ArrayList<>();
}
