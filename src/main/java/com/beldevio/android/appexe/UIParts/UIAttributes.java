package com.beldevio.android.appexe.UIParts;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import c.b.a.NumberValue;
import c.b.a.PropertyMap;

public class UIAttributes {

    /**
     * Position and size of a UI part. applyAttributes only sets width, height, left and top.
     */
    public static class Frame {
        public int width, height, left, top;
        public boolean visible, enabled;
        public String tag;

        public void applyAttributes(PropertyMap attributes) {
            // A missing width or height falls back to WRAP_CONTENT. A missing x or y falls back to
            // 0.
            width = attributes.hasKey("width")?((NumberValue) attributes.get("width")).intValue():WRAP_CONTENT;
            height = attributes.hasKey("height")?((NumberValue) attributes.get("height")).intValue():WRAP_CONTENT;
            left = attributes.hasKey("x")?((NumberValue) attributes.get("x")).intValue():0;
            top = attributes.hasKey("y")?((NumberValue) attributes.get("y")).intValue():0;
            // z is read but not stored
            if(attributes.hasKey("z"))((NumberValue) attributes.get("z")).intValue();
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

    public static class RotateSettings {
        public int axis;
        public float xAngle,yAngle,zAngle;
        public int getAxis() {
            return axis;
        }
    }
}
