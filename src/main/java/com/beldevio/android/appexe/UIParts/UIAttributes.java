package com.beldevio.android.appexe.UIParts;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;

public class UIAttributes {

    /**
     * Position and size of a UI part. applyAttributes only sets width, height, left and top.
     */
    public static class Frame {
        public int width, height, x, y;
        public boolean visible, enabled;
        public String tag;

        public void applyAttributes(NSDictionary attributes) {
            // A missing width or height falls back to WRAP_CONTENT. A missing x or y falls back to
            // 0.
            width = attributes.containsKey("width")?((NSNumber) attributes.get("width")).intValue():WRAP_CONTENT;
            height = attributes.containsKey("height")?((NSNumber) attributes.get("height")).intValue():WRAP_CONTENT;
            x = attributes.containsKey("x")?((NSNumber) attributes.get("x")).intValue():0;
            y = attributes.containsKey("y")?((NSNumber) attributes.get("y")).intValue():0;
            // z is read but not stored
            if(attributes.containsKey("z"))((NSNumber) attributes.get("z")).intValue();
        }
    }

    public static class Point {

    }

    public static class Font {
        public float size;
        public String family, color;
        public int alignment;
        public int weight;
    }

    /**
     * Rotation of a UI part: the angle in degrees, the pivot it turns about, and how many rotate
     * actions have been applied.
     */
    public static class RotateSettings {
        public int rotationCount;
        public float angle,pivotX,pivotY;
        public float getAngle() {
            return angle;
        }
    }
}
