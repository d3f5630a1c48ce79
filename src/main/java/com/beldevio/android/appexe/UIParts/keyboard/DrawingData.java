package com.beldevio.android.appexe.UIParts.keyboard;

import java.util.ArrayList;

/**
 * A drawing: its strokes in drawing order, read from and written as {"strokes":[{"eachPoints":[...]}]}.
 */
public class DrawingData {
    public ArrayList<Stroke> strokes = new ArrayList<>();
}
