/*
 * Carries out one page action against a named view of a DataPageLayout. The constructor resolves
 * placeholders in the target name and looks up the view once; callers then invoke one apply
 * method, which reads its settings from the attributes dictionary. Position, rotation and frame
 * changes are written back into the view's BaseProperties before the layout or animator is
 * touched, so later actions start from the updated state. Image loading branches on srcLocation,
 * corrects EXIF orientation through rotateBitmap, caps bitmap size and records the shown image in
 * page data. Every apply method returns 1 on success and -1 otherwise, and applyValue passes its
 * data on through the static lastValue.
 */
package com.beldevio.android.appexe.Actions;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.ListFactory.CellListView;
import com.beldevio.android.appexe.UIParts.ListFactory.ListBaseView;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobCamera;
import com.beldevio.android.appexe.UIParts.MobCamera2;
import com.beldevio.android.appexe.UIParts.MobCheckboxButton;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.UIParts.MobToggleButton;
import com.beldevio.android.appexe.UIParts.MobUIProperty;
import com.beldevio.android.appexe.UIParts.RecyclerView.MObDBRecyclerView;
import com.beldevio.android.appexe.UIParts.RecyclerView.MyRecyclerViewAdapter;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.config.AppSettings;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.core.screen.ScreenMetrics;
import com.beldevio.android.appexe.utils.GlideHelper;
import com.beldevio.android.appexe.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Applies element actions (position, rotation, colors, formats, frame, image
 * and value) to a target view of a page.
 */

@SuppressLint("NewApi")
public class ElementAction {

    /**
     * Settings of the action, read by every apply method. Only applyColors checks it for null; the
     * other methods dereference it directly.
     */
    NSDictionary attributes;
    /**
     * Target view found by the constructor, or null when no view of that name exists in the page.
     * applyImage and applyValue may later fill it from the "Dialog_0" overlay.
     */
    public View view;
    /**
     * Holds the name after placeholder resolution. applyImage and applyValue use it again as the
     * page-data key and for later view lookups.
     */
    String targetName;
    DataPageLayout page;
    /**
     * Shared by all instances and rebuilt on every applyValue call, so it only ever holds the data
     * of the most recent value action.
     */
    public static NSDictionary lastValue;
    /**
     * Working image of applyImage. Each branch may replace it, and the common tail wraps or scales
     * whatever is left in it.
     */
    Drawable imageDrawable = null;

    /**
     * The view lookup uses the resolved name. When nothing matches, the instance is still built,
     * and the apply methods report -1 through their own null checks.
     */
    public ElementAction(DataPageLayout page, NSDictionary attributes, String targetName) {
        this.page = page;

        // Placeholders are resolved against this page's data, not the current page's, before the
        // name is used for the lookup.
        if (PageUtils.containsPlaceholder(targetName))
            targetName = PageUtils.resolveExpression(
                    this.page.getPageData(), targetName, null);
        view = PageUtils.findViewInPage(targetName, this.page);
        this.attributes = attributes;
        this.targetName = targetName;
    }

    /**
     * Builds a new bitmap through a rotation matrix with filtering on. For 90 or 270 degrees the
     * result swaps width and height, so a 400x300 source becomes 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap src, float degrees) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degrees);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                matrix, true);
    }

    /**
     * Decodes an image file and turns it upright according to its EXIF orientation tag. It returns
     * null only when decoding fails, and the caller then wraps that null in a drawable.
     */
    Bitmap loadBitmap(String filename) {

        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        bitmap = BitmapFactory.decodeFile(filename, options);
        // A file that cannot be decoded stops here, before any EXIF work.
        if (bitmap == null) {
            return null;
        }
        File ima = null;
        try {
            ima = new File(filename);
        } catch (Exception ex) {
            if (((bitmap.getByteCount() / 1024.0) / 1024.0) > 4) {
                return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 3,
                        bitmap.getHeight() / 3, false);
            } else {
                return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),
                        bitmap.getHeight(), false);
            }
        }
        // Orientation is read from the same path that was decoded. The fallback value 0 equals
        // ORIENTATION_UNDEFINED, so a file without the tag takes the first case.
        try {
            ExifInterface exif = new ExifInterface(ima.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            switch (orientation) {
                // Without an orientation tag, devices whose manufacturer reports "LGE" get a 180
                // degree turn; all others go through a 0 degree rotation, which leaves the picture
                // as it is.
                case ExifInterface.ORIENTATION_UNDEFINED:
                    if (Build.MANUFACTURER.equalsIgnoreCase("LGE")) {
                        bitmap = rotateBitmap(bitmap, 180);
                    } else {
                        bitmap = rotateBitmap(bitmap, 0);
                    }
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
                // Normal, flipped and transposed orientations keep the bitmap as decoded.
                default:
                    break;

            }
        } catch (Exception ex) {

        }
        // When reading the EXIF data throws, the exception is swallowed and the unrotated bitmap
        // is returned.
        return bitmap;
    }

    /**
     * Moves the view by an x/y offset relative to its stored frame, either at once or as an
     * animation. Any missing key or unparsable number ends in the catch block and returns -1
     * without moving anything.
     */
    public int applyPosition() {
        if (view == null) {
            return -1;
        }

        // A view without registered BaseProperties cannot be moved, because the stored frame is
        // the base of the offset.
        BaseProperties bs = MobUIProperty.getViewProperties(view);
        if (bs == null) {
            return -1;
        }

        UIAttributes.Frame frm = bs.getFrame();
        int deltaW = 0, deltaH = 0;
        String x = "";
        String y = "";
        int duration = 0;
        String srt = "";
        try {
            // "x" and "y" are required. A missing key makes toString throw, which is caught below
            // as -1.
            x = attributes.objectForKey("x").toString();
            y = attributes.objectForKey("y").toString();
            if (attributes.containsKey("duration")) {
                String durationStr = attributes.objectForKey("duration").toString();

                if (attributes.containsKey("animation"))
                    srt = attributes.objectForKey("animation").toString();
                if (durationStr != null) {
                    // Duration is given in seconds and turned into milliseconds, so "2" becomes
                    // 2000. A non-integer such as "1.5" fails the parse and the whole action
                    // returns -1.
                    duration = Integer.parseInt(durationStr) * 1000;
                }
            }

            if (PageUtils.containsPlaceholder(x))
                x = PageUtils.resolveExpression(this.page.getPageData(), x,
                        null);
            if (PageUtils.containsPlaceholder(y))
                y = PageUtils.resolveExpression(this.page.getPageData(), y,
                        null);

            deltaW = Integer.parseInt(x);
            deltaH = Integer.parseInt(y);
            // Database pages scale the offsets against the page frame. Other pages use the
            // tag-based scalers, and the vertical one also takes the tab bar and nav bar
            // visibility into account.
            if (page.isDataBasePage()) {
                deltaW = (int) ScreenMetrics.getInstance().scaleWidthToFrameOrientation(deltaW, page.getFrame());
                deltaH = (int) ScreenMetrics.getInstance().scaleHeightToFrame(deltaH, page.getFrame());
            } else {
                deltaW = (int) ScreenMetrics.getInstance().scaleHeight(deltaW, page.getFrame().tag);
                deltaH = (int) ScreenMetrics.getInstance().scaleHeightWithBarsAlt(deltaH, page.getFrame().tag, page.tabBarVisibility, page.navBarVisibility);
            }


        } catch (Exception e) {
            return -1;
        }

        // Offsets accumulate on the stored frame: frame x 10 plus a scaled offset of 20 stores 30.
        // Later moves and rotations start from this stored value.
        frm.x += deltaW;
        frm.y += deltaH;
        bs.setFrame(frm);

        // The new layout keeps the view's current measured size and changes only the margins.
        RelativeLayout.LayoutParams lMargins = new RelativeLayout.LayoutParams(
                view.getWidth(), view.getHeight());
        lMargins.leftMargin = frm.x;
        int ma = PageUtils.floatToInt(frm.y);

        // With the nav bar hidden, the page margin is added to the top margin. Only the
        // non-animated path uses these margins.
        if (!page.navBarVisibility) {
            lMargins.topMargin = ma + page.pageMargin;
        } else {
            lMargins.topMargin = ma;
        }

        ObjectAnimator mover = null;
        ObjectAnimator mover1 = null;
        AnimatorSet animatorSet = null;
        // Only the exact text "true", in any case, animates. The animator moves the view's x/y
        // properties to the raw frame coordinates and never sets layout params, so the page margin
        // is not applied on this path.
        if (srt.equalsIgnoreCase("true")) {
            mover = ObjectAnimator.ofFloat(view, "x", frm.x);
            mover1 = ObjectAnimator.ofFloat(view, "y", frm.y);
            animatorSet = new AnimatorSet();
            animatorSet.setDuration(duration);
            animatorSet.playTogether(mover, mover1);
            animatorSet.start();
        } else {
            view.setLayoutParams(lMargins);
        }
        return 1;
    }

    /**
     * Rotates the view to an angle built from the stored rotation settings. It needs centerX,
     * centerY and degree in the attributes, and any parse failure or missing properties gives -1.
     */
    public int applyRotation() {
        if (view == null) {
            return -1;
        }
        BaseProperties bs = MobUIProperty.getViewProperties(view);
        int deltaW = 0, deltaH = 0;
        int myCenterX = 0, myCenterY = 0;
        // A view without BaseProperties fails here silently; the later call to getRotateSettings
        // then throws inside the outer try, and the method returns -1.
        try {
            myCenterX = bs.getFrame().x;
            myCenterY = bs.getFrame().y;
            deltaW = bs.getFrame().width / 2;
            deltaH = bs.getFrame().height / 2;
        } catch (Exception e) {

        }
        String centreX = "";
        String centreY = "";
        String degrees = "";
        int duration = 0;

        // All three keys must be present; otherwise nothing is parsed and the method returns -1.
        if ((attributes.containsKey("centerX")) && (attributes.containsKey("centerY")) && (attributes.containsKey("degree"))) {
            try {

                centreX = PageUtils.getStringValue(attributes, "centerX");
                centreY = PageUtils.getStringValue(attributes, "centerY");
                degrees = PageUtils.getStringValue(attributes, "degree");

                String durationStr = null;
                String srt = "";
                // Duration and animation are optional. If "duration" is missing, the exception
                // also skips reading "animation", srt stays empty, and the rotation happens at
                // once.
                try {
                    durationStr = attributes.objectForKey("duration").toString();
                    srt = attributes.objectForKey("animation").toString();
                } catch (Exception e) {

                }

                if (durationStr != null) {
                    duration = Integer.parseInt(durationStr) * 1000;
                }

                // replace placeholder with actual value
                if (PageUtils.containsPlaceholder(centreX))
                    centreX = PageUtils.resolveExpression(page.getPageData(),
                            centreX, null);
                if (PageUtils.containsPlaceholder(centreY)) {

                    centreY = PageUtils.resolveExpression(page.getPageData(),
                            centreY, null);
                }
                if (PageUtils.containsPlaceholder(degrees)) {
                    degrees = PageUtils.resolveExpression(page.getPageData(),
                            degrees, null);
                }

                Logger.debug("joven", "rotate centreX : " + centreX);
                Logger.debug("joven", "rotate centreY : " + centreY);
                Logger.debug("joven", "rotate degrees : " + degrees);

                // Empty centre strings count as 0. An empty degree string reaches parseFloat,
                // throws and ends in -1.
                if ((centreX != null) && (centreY != null) && (degrees != null)) {
                    if (centreX.equalsIgnoreCase("")) {
                        centreX = "0";
                    }
                    if (centreY.equalsIgnoreCase("")) {
                        centreY = "0";
                    }
                    float degree = 0.0f;
                    float centerX = Float.parseFloat(centreX);
                    float centerY = Float.parseFloat(centreY);
                    degree = Float.parseFloat(degrees);

                    ObjectAnimator objectAnimator = null;
                    // The centre values are scaled to the page frame the same way applyPosition
                    // scales offsets on database pages.
                    centerX = (int) ScreenMetrics.getInstance().scaleWidthToFrameOrientation((int) centerX, page.getFrame());
                    centerY = (int) ScreenMetrics.getInstance().scaleHeightToFrame((int) centerY, page.getFrame());
                    float hi = 0;
                    // A non-zero stored angle is added to; a zero one is replaced
                    // by the new degree. For example, stored 30 plus degree 45.5 gives 75 after
                    // the int cast.
                    if (bs.getRotateSettings().getAngle() != 0) {
                        hi = (int) (degree + bs.getRotateSettings().angle);
                    } else {
                        hi = degree;
                    }
                    RelativeLayout.LayoutParams lMargins = new RelativeLayout.LayoutParams(
                            view.getWidth(), view.getHeight());
                    lMargins.leftMargin = (int) (bs.getFrame().x + centerX);
                    lMargins.topMargin = (int) (bs.getFrame().y + centerY);
                    // The stored angle and count are updated before the animator starts, so the
                    // next rotation action adds to this angle even while the animation is still
                    // running.
                    bs.getRotateSettings().angle = hi;
                    bs.getRotateSettings().rotationCount++;
                    // The "rotation" property is an absolute angle, so the view is turned to the
                    // accumulated value, not by the new degree alone.
                    objectAnimator = ObjectAnimator.ofFloat(view, "rotation", bs.getRotateSettings().angle);

                    // Unless animation is "true", the duration is forced to 0 and the view snaps
                    // to the angle.
                    if (!srt.equalsIgnoreCase("true"))
                        duration = 0;
                    objectAnimator.setDuration(duration);
                    objectAnimator.start();

                    return 1;
                }
            } catch (Exception err) {
            }
        }

        return -1;
    }

    /**
     * Applies one parsed color to each view part named in the "uiproperty" array, such as font,
     * "BG Color" or "Border Color". It returns -1 when the view, the attributes, the property list
     * or the color is missing.
     */
    public int applyColors() {
        if (view == null) {
            return -1;
        }
        if (this.attributes == null) {
            return -1;
        }
        NSArray aval = (NSArray) attributes.objectForKey("uiproperty");
        if (aval == null) {
            return -1;
        }
        NSObject[] prop = aval.getArray();
        if (prop.length == 0) {
            return -1;
        }

        NSDictionary clrDict = (NSDictionary) attributes.objectForKey("color");
        // -999 marks "no color parsed". An empty or missing color dictionary keeps it, and the
        // method then returns -1 before touching the view.
        int colorId = -999;
        if (clrDict != null && clrDict.count() > 0)
            colorId = PageUtils.parseColor(clrDict, colorId);
        if (colorId == -999)
            return -1;

        int ret = 1;
        // Each tag is handled on its own. Tags other than the three known ones are ignored without
        // changing ret.
        for (NSObject p : prop) {

            String tag = ((NSString) p).toString();
            // Dispatch goes by simple class name and matches exact names only, so a subclass with
            // another name falls into the -1 branches.
            String viewType = view.getClass().getSimpleName();
            if (tag.equalsIgnoreCase("font")) {
                if (viewType.equalsIgnoreCase("MobButton")) {
                    ((MobButton) view).setFontColor(colorId);
                } else if (viewType.equalsIgnoreCase("MobLabelView")) {
                    ((MobLabelView) view).setFontColor(colorId);
                } else if (viewType.equalsIgnoreCase("MobCheckboxButton")) {
                    ((MobCheckboxButton) view).setFontColor(colorId);
                } else if (viewType.equalsIgnoreCase("MobToggleButton")) {
                    ((MobToggleButton) view).setFontColor(colorId);
                } else if (viewType.equalsIgnoreCase("MobEditText")) {
                    ((MobEditText) view).setFontColor(colorId);
                } else {
                    // ret becomes -1 as soon as one tag does not fit the view type, but changes
                    // already made for earlier tags stay. For example, tags font and "BG Color" on
                    // a MobToggleButton set the font color and then return -1.
                    ret = -1;
                }
            } else if (tag.equalsIgnoreCase("BG Color")) {
                if (viewType.equalsIgnoreCase("MobButton")) {
                    ((MobButton) view).setRoundBackgroundColor(colorId);
                } else if (viewType.equalsIgnoreCase("MobSeekBar")) {
                    ((MobSeekBar) view).changeBackgroundColor(colorId);
                } else if (viewType.equalsIgnoreCase("MobCheckboxButton")) {
                    ((MobCheckboxButton) view).setBackgroundColorValue(colorId);
                } else if (viewType.equalsIgnoreCase("MobEditText")) {
                    ((MobEditText) view).setBackgroundColorInt(colorId);
                } else if (viewType.equalsIgnoreCase("MobLabelView")) {
                    ((MobLabelView) view).updateBackgroundColor(colorId);
                } else {
                    ret = -1;
                }

            } else if (tag.equalsIgnoreCase("Border Color")) {
                if (viewType.equalsIgnoreCase("MobEditText")) {
                    ((MobEditText) view).setBorderColor(colorId);
                } else if (viewType.equalsIgnoreCase("MobLabelView")) {
                    ((MobLabelView) view).updateBorderColor(colorId);
                } else if (viewType.equalsIgnoreCase("MobButton")) {
                    ((MobButton) view).setBorderColor(colorId);
                } else {
                    ret = -1;
                }
            }
        }
        return ret;
    }

    public int applyDateFormat() {
        if (view == null) {
            return -1;
        }

        // The view must be a TextView or a label. An empty format or empty text returns -1 without changing
        // the text.
        View view = this.view instanceof MobLabelView ? ((MobLabelView) this.view).textView : this.view;
        // The format comes from "dateFormatText". The date itself is the text already shown in the
        // view, so the value must be set before this action runs.
        String dateFormatStr = PageUtils.getStringValue(attributes, "dateFormatText");
        if (dateFormatStr == null || dateFormatStr.length() <= 0) {
            return -1;
        }

        // get date out of the TextView
        String dValue = ((TextView) view).getText().toString();
        if (dValue == null || dValue.length() <= 0) {
            return -1;
        }

        // A date that PageUtils.formatDate cannot turn into a non-empty string leaves the text
        // unchanged and returns -1.
        String str = PageUtils.formatDate(dValue, dateFormatStr);
        if (str == null || str.length() <= 0) {
            return -1;
        }

        ((TextView) view).setText(str);

        return 1;
    }


    /**
     * Sets an absolute frame from width, height, x and y, unlike applyPosition, which adds
     * offsets. All four values must resolve and parse as integers; otherwise it returns -1 before
     * the view is checked.
     */
    public int applyFrame() {

        String strW = PageUtils.getStringValue(attributes, "width");
        String strH = PageUtils.getStringValue(attributes, "height");
        String strX = PageUtils.getStringValue(attributes, "x");
        String strY = PageUtils.getStringValue(attributes, "y");

        // Placeholders in each of the four values are resolved against this page's data.
        if (PageUtils.containsPlaceholder(strW))
            strW = PageUtils.resolveExpression(this.page.getPageData(), strW,
                    null);
        if (PageUtils.containsPlaceholder(strH))
            strH = PageUtils.resolveExpression(this.page.getPageData(), strH,
                    null);
        if (PageUtils.containsPlaceholder(strX))
            strX = PageUtils.resolveExpression(this.page.getPageData(), strX,
                    null);
        if (PageUtils.containsPlaceholder(strY))
            strY = PageUtils.resolveExpression(this.page.getPageData(), strY,
                    null);

        if ((strW == null) || (strH == null)) return -1;
        if ((strX == null) || (strY == null)) return -1;

        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        try {
            // Decimals such as "10.5" fail parseInt, so the action gives up as a whole and no
            // partial frame is stored.
            w = Integer.parseInt(strW);
            h = Integer.parseInt(strH);
            x = Integer.parseInt(strX);
            y = Integer.parseInt(strY);
        } catch (NumberFormatException e) {
            return -1;
        }

        UIAttributes.Frame frm = new UIAttributes.Frame();
        frm.width = w;
        frm.height = h;
        frm.x = x;
        frm.y = y;

        if (view == null) {
            return -1;
        }
        // The frame is wrapped as {"frame": {...}}, the same shape applyBaseProperties reads, so
        // the new frame passes through the same property handling as a frame from the page
        // definition.
        NSDictionary dict = new NSDictionary();
        dict.put("width", new NSNumber(frm.width));
        dict.put("height", new NSNumber(frm.height));
        dict.put("x", new NSNumber(frm.x));
        dict.put("y", new NSNumber(frm.y));

        NSDictionary dictFrm = new NSDictionary();
        dictFrm.put("frame", dict);


        BaseProperties bs = MobUIProperty.getViewProperties(view);
        MobUIProperty.applyBaseProperties(bs, dictFrm, 1);
        RelativeLayout.LayoutParams params;
        // The properties are read again after applyBaseProperties, so the layout uses the frame as
        // that method stored it, not the raw parsed numbers.
        BaseProperties props = MobUIProperty.getViewProperties(view);

        params = new RelativeLayout.LayoutParams(
                props.getFrame().width, props.getFrame().height);
        params.leftMargin = props.getFrame().x;
        // No page-margin adjustment is made here, unlike the non-animated branch of applyPosition.
        params.topMargin = props.getFrame().y;

        view.setLayoutParams(params);

        return 1;
    }

    /**
     * Loads an image for the target view according to srcLocation (bundle, local, gallery,
     * library, remoteFile or url), then puts it on the view and records it in page data. It
     * returns 1 after a successful display and -1 when no view or no image results.
     */
    public int applyImage() {
        // The image settings may sit under "image" or directly in the attributes.
        NSDictionary dict = (NSDictionary) attributes.objectForKey("image");
        if (dict == null) {
            dict = attributes;
        }

        String filename = PageUtils.getStringValue(dict, "filename");
        String source = PageUtils.getStringValue(dict, "srcLocation");
        Logger.debug("joven", "setImageV2 filename : " + filename);
        Logger.debug("joven", "setImageV2 source : " + source);
        Logger.debug("joven", "setImageV2 imagedict : " + dict.toXMLPropertyList());

        // The url branch writes the resolved filename and url into this clone, so the action's own
        // dictionary keeps its original entries.
        NSDictionary imgURLDict = dict.clone();

        // A dynamic template filename clears the background and counts as success, without loading
        // anything.
        if (TemplateResolver.isDynamic(filename)) {
            ImageLoader.setViewBackground(this.view, null);
            return 1;
        }

        boolean isRefenceImage = false;
        // For reference images, a non-empty refTargetObject replaces the filename. The flag is set
        // even when refTargetObject is empty, and only the bundle branch reads it.
        if (attributes.containsKey("reference")) {
            if (attributes.objectForKey("reference").toString().equalsIgnoreCase("true")) {
                if (attributes.containsKey("refTargetObject")) {

                    String refTargetObject = attributes.objectForKey("refTargetObject").toString();
                    if (refTargetObject != null && !refTargetObject.equalsIgnoreCase("")) {
                        filename = refTargetObject;
                    }
                    isRefenceImage = true;

                }
            }
        }

        if (source.equalsIgnoreCase("bundle")
                || source.equalsIgnoreCase("local")
                || source.equalsIgnoreCase("gallery")
                || source.equalsIgnoreCase("library")) {
            if (filename == null)
                return -1;
            MobCamera cam = null;

            try {

                // Camera shortcut: if the filename names a view that is a MobCamera, and it
                // contains the camera's configured name while a media path exists, the photo file
                // is loaded with Glide straight into the image view. A failed cast or lookup is
                // swallowed and normal loading continues.
                cam = (MobCamera) PageUtils.findViewInPage(filename, page);

                if (filename.contains(MobCamera.cameraProperties.objectForKey("name").toString())) {
                    if (!MobCamera2.getMediaPath().equalsIgnoreCase("")) {

                        // When the action targets another page, the media path is stored in that
                        // page's data under the image view's component id.
                        if (attributes.containsKey("targetPage") && !attributes.objectForKey("targetPage").toString().equalsIgnoreCase(PageUtils.getCurrentPage().getPageID())) {
                            PageUtils.putPageValue(PageUtils.getPageByKey(attributes.objectForKey("targetPage").toString()), ((MobImageView) view).componentId, new NSString(((MobCamera2.getMediaPath()))));
                        }
                        GlideHelper.withActivity(AppExeMain.getInstance()).load(new File(MobCamera2.getMediaPath())).apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).into(((MobImageView) view).imageView);

                        return 1;
                    }

                }
            } catch (Exception ee) {

            }

            // Resolution tries the current page first and falls back to this page when the result
            // is empty.
            if (PageUtils.containsPlaceholder(filename)) {
                String fltr = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), filename, null);
                if (fltr.equalsIgnoreCase("")) {
                    fltr = PageUtils.resolveExpression(this.page.getPageData(), filename, null);
                }
                filename = fltr;
            }
            // The base drawable comes from ImageLoader for every local-type source. The steps
            // below only replace or rotate it.
            this.imageDrawable = ImageLoader.getInstance().getImage(dict);

            // For bundle images only reference images are decoded from the resolved file and
            // applied directly to a MobImageView. Otherwise the ImageLoader drawable goes on
            // unchanged to the common display step.
            if (source.equalsIgnoreCase("bundle")) {
                if (isRefenceImage) {
                    Bitmap test = loadBitmap(filename);
                    this.imageDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), test);

                    if (view != null && this.imageDrawable != null && view.getClass().getSimpleName().equalsIgnoreCase("MobImageView")) {
                        ((MobImageView) this.view).applyDrawable(filename, this.imageDrawable, this.page, true);
                        return 1;
                    }
                }
            } else {

                Bitmap myBitmap = null;
                // If the EXIF read fails, the loaded bitmap is kept; without one the wrapper holds no
                // bitmap; the scaling step later skips a null bitmap.
                try {
                    ExifInterface exif = new ExifInterface(filename);
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, 0);

                    // EXIF data is read from the resolved filename. Orientations other than
                    // undefined or a plain 90/180/270 rotation keep the bitmap as loaded.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_UNDEFINED:
                            myBitmap = rotateBitmap(
                                    ((BitmapDrawable) this.imageDrawable)
                                            .getBitmap(), 0);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            myBitmap = rotateBitmap(
                                    ((BitmapDrawable) this.imageDrawable)
                                            .getBitmap(), 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            myBitmap = rotateBitmap(
                                    ((BitmapDrawable) this.imageDrawable)
                                            .getBitmap(), 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            myBitmap = rotateBitmap(
                                    ((BitmapDrawable) this.imageDrawable)
                                            .getBitmap(), 270);
                            break;
                        default:

                            myBitmap = ((BitmapDrawable) this.imageDrawable)
                                    .getBitmap();
                            break;

                    }
                } catch (Exception ex) {
                    if (this.imageDrawable instanceof BitmapDrawable) {
                        myBitmap = ((BitmapDrawable) this.imageDrawable).getBitmap();
                    }
                }

                this.imageDrawable = new BitmapDrawable(AppExeMain.getInstance()
                        .getResources(), myBitmap);
            }
        } else if (source.equalsIgnoreCase("remoteFile")) {
            if (PageUtils.containsPlaceholder(targetName))
                targetName = PageUtils.resolveExpression(
                        this.page.getPageData(), targetName, null);
            // The lookup uses the view id derived from the resolved target name within the page's
            // view tree.
            View v = page
                    .getPageView()
                    .findViewById(PageUtils.getViewId(targetName));
            if (v != null) {
                if (v.getClass().getSimpleName()
                        .equalsIgnoreCase("MobCamera")) {
                    dict = ((MobCamera) v)
                            .getLastTakenPictureDict();
                    imageDrawable = ImageLoader.getInstance()
                            .getImage(dict);
                }
            }
            // The camera name is the filename with brackets stripped, so "[cam1]" becomes "cam1".
            // Without a placeholder the name stays empty.
            if (imageDrawable == null) {
                String targ = "";

                if (PageUtils.containsPlaceholder(filename)) {
                    targ = filename.replace("[", "");
                    targ = targ.replace("]", "");
                }

                View vv = page.getPageView().findViewById(
                        PageUtils.getViewId(targ));
                if (vv == null) {
                    try {
                        // A failed lookup in the page view is retried on the page itself;
                        // exceptions there count as not found.
                        vv = page.findViewById(PageUtils.getViewId(targ));
                    } catch (Exception err) {

                    }
                }
                if (vv != null) {
                    if (vv.getClass().getSimpleName()
                            .equalsIgnoreCase("MobCamera")) {
                        dict = ((MobCamera) vv)
                                .getLastTakenPictureDict();
                        this.imageDrawable = ImageLoader
                                .getInstance().getImage(dict);
                    }
                } else {

                    String targ1 = targ;
                    if (PageUtils.containsPlaceholder(filename)) {
                        targ1 = filename.replace("[", "");
                        targ1 = targ1.replace("]", "");
                    }
                    vv = PageUtils.getCurrentPage().getPageView()
                            .findViewById(PageUtils.getViewId(targ1));

                    if (vv != null) {
                        if (vv.getClass().getSimpleName()
                                .equalsIgnoreCase("MobCamera")) {
                            dict = ((MobCamera) vv)
                                    .getLastTakenPictureDict();
                            this.imageDrawable = ImageLoader
                                    .getInstance().getImage(dict);
                        }
                    }

                }
            }

            // With no camera picture, a filename that resolves to "0" or "empty" means no image.
            // Anything else is loaded from the dictionary, and a missing file is only logged,
            // leaving the drawable null.
            if (this.imageDrawable == null) {
                String resolvedName = PageUtils.resolveExpression(
                        this.page.getPageData(), filename, null);

                if (resolvedName.equalsIgnoreCase("0")
                        || resolvedName.equalsIgnoreCase("empty")) {
                    this.imageDrawable = null;
                } else {
                    try {
                        this.imageDrawable = PageUtils
                                .loadImageDrawable(AppMgr.getInstance().getContext(),
                                        dict, false, this.page);
                    } catch (FileNotFoundException e) {
                        Logger.logException(e);
                    }
                }
            }


            String rotatedImageValue = null;

            // When isImageRotated is "true", the picture is taken as already upright and EXIF is
            // skipped.
            if (attributes != null && attributes.containsKey("isImageRotated")) {
                rotatedImageValue = PageUtils.getStringValue(attributes, "isImageRotated");
            }
            Bitmap myBitmap = null;
            try {
                try {

                    if (rotatedImageValue != null && rotatedImageValue.equalsIgnoreCase("true")) {


                        myBitmap = ((BitmapDrawable) this.imageDrawable)
                                .getBitmap();

                    } else {
                        // The orientation comes from MobCamera2.lastUploadPath, the last uploaded
                        // file, not from the filename of this action.
                        ExifInterface exif = new ExifInterface(MobCamera2.lastUploadPath);
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, 0);

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_UNDEFINED:
                                myBitmap = rotateBitmap(
                                        ((BitmapDrawable) this.imageDrawable)
                                                .getBitmap(), 0);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                myBitmap = rotateBitmap(
                                        ((BitmapDrawable) this.imageDrawable)
                                                .getBitmap(), 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                myBitmap = rotateBitmap(
                                        ((BitmapDrawable) this.imageDrawable)
                                                .getBitmap(), 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                myBitmap = rotateBitmap(
                                        ((BitmapDrawable) this.imageDrawable)
                                                .getBitmap(), 270);
                                break;
                            default:

                                myBitmap = ((BitmapDrawable) this.imageDrawable)
                                        .getBitmap();
                                break;

                        }
                    }
                } catch (Exception ee) {
                    if (this.imageDrawable != null) {
                        myBitmap = rotateBitmap(
                                ((BitmapDrawable) this.imageDrawable).getBitmap(), 0);
                    } else {
                        myBitmap = null;
                    }
                }
            } catch (Exception ee) {
                myBitmap = null;
            }

            // An image button with no image is still given the null drawable through setImage
            // before -1 is returned.
            if (this.imageDrawable == null && this.view != null && this.view.getClass().equals(MobImageButton.class)) {
                ((MobImageButton) this.view).setImage(filename, this.imageDrawable, PageUtils.getCurrentPage());
                return -1;
            }
            if (this.imageDrawable != null)
                this.imageDrawable = new BitmapDrawable(AppExeMain.getInstance()
                        .getResources(), myBitmap);

        } else if (source.equalsIgnoreCase("url")) {
            // The resolved filename is stored in the clone for ImageLoader; a null filename
            // becomes "notused".
            if (PageUtils.containsPlaceholder(filename))
                filename = PageUtils.resolveExpression(this.page.getPageData(), filename, null);

            if (filename == null)
                filename = "notused";
            imgURLDict.put("filename", new NSString(filename));
            String url = PageUtils.getStringValue(imgURLDict, "url");
            // With relative URL resolution on, placeholders in the URL are resolved against the
            // current page, and any URL without "http" is prefixed with the base URL, so
            // "img/a.png" becomes the base URL followed by "/img/a.png".
            if (AppSettings.resolveRelativeUrls) {
                if (PageUtils.containsPlaceholder(url)) {
                    String temp = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), url, null);
                    if (temp != null) {
                        url = temp;
                    }
                }
                if (url != null && !url.contains("http")) {
                    url = AppMgr.getInstance().getBaseURL() + "/" + url;
                }
            }

            if (url != null)
                imgURLDict.put("url", new NSString(url));
            this.imageDrawable = ImageLoader
                    .getInstance().loadRemoteDrawable(
                            imgURLDict, ImageLoader.SOURCE_URL);

        }

        // A target missing from the page is looked for in the "Dialog_0" overlay, but only when
        // overlays exist.
        if (this.view == null) {
            if (page.pageOverlays != null && page.pageOverlays.size() > 0) {
                View v = page.pageOverlays.get("Dialog_0").findViewById(
                        PageUtils.getViewId(targetName));
                this.view = v;
            }
        }

        if (view == null) {
            return -1;
        }

        // When there is no image, the background is cleared and set to white, and the method
        // returns -1.
        if (this.imageDrawable == null) {
            ImageLoader.setViewBackground(view, imageDrawable);
            view.setBackgroundColor(AppExeMain.getInstance().getResources().getColor(android.R.color.white));
            return -1;

        } else if (view.getClass().getSimpleName().equalsIgnoreCase("MobImageView") || view.getClass().getSimpleName().equalsIgnoreCase("MobImageButton") || view.getClass().getSimpleName().equalsIgnoreCase("MobButton")) {
            Bitmap bitmap = ((BitmapDrawable) this.imageDrawable).getBitmap();
            if (bitmap != null) {
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                // Width and height are capped separately at 1080 and 1920, so the aspect ratio can
                // change: a 2160x1440 bitmap becomes 1080x1440.
                if (width > 1080) width = 1080;
                if (height > 1920) height = 1920;
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                this.imageDrawable = new BitmapDrawable(AppMgr.getInstance().getContext().getResources(), bitmap);
            }

            ImageLoader.setViewBackground(this.view, this.imageDrawable);
            // When no picture has been taken, the page value under targetName is the imageid, or
            // else the filename, and "empty" values are skipped. Bundle images with an extension
            // store name.ext, such as "logo" and "png" giving "logo.png".
            if (!MobCamera.isPictureTaken) {
                if (dict.containsKey("imageid")
                        && !PageUtils.getStringValue(dict, "imageid")
                        .equalsIgnoreCase("empty")) {
                    PageUtils.putPageValue(this.page, targetName,
                            dict.objectForKey("imageid"));
                } else if (dict.containsKey("filename")
                        && !PageUtils.getStringValue(dict, "filename")
                        .equalsIgnoreCase("empty")) {
                    if (dict.containsKey("fileext")
                            && !((dict.objectForKey("fileext").toString()).equalsIgnoreCase("")) && source.equalsIgnoreCase("bundle")) {
                        String filenameStr = dict.objectForKey("filename").toString();
                        String fileExt = dict.objectForKey("fileext").toString();
                        String targetImage = filenameStr + "." + fileExt;
                        PageUtils.putPageValue(this.page, targetName,
                                new NSString(targetImage));
                    } else {
                        PageUtils.putPageValue(this.page, targetName,
                                dict.objectForKey("filename"));
                    }
                }
            } else {
                // After a camera picture, the resolved filename string is stored instead of the
                // dictionary entries.
                PageUtils.putPageValue(this.page, targetName,
                        new NSString(filename));
            }

            return 1;

        } else {
            return -1;
        }

    }

    /**
     * Rewrites the displayed text with the "numberFormatText" pattern, using
     * PageUtils.formatNumber.
     */
    public int applyNumberFormat() {
        if (view == null) {
            return -1;
        }

        // The view must be a TextView or a label. Unlike dates, empty text is still passed to formatNumber.
        View view = this.view instanceof MobLabelView ? ((MobLabelView) this.view).textView : this.view;
        String numberFormatStr = PageUtils.getStringValue(attributes, "numberFormatText");
        if (numberFormatStr == null || numberFormatStr.length() <= 0) {
            return -1;
        }

        // get text out of the TextView
        String strValue = ((TextView) view).getText().toString();

        // Only a null result counts as failure. An empty formatted string is still written to the
        // view.
        String str = PageUtils.formatNumber(strValue, numberFormatStr);
        if (str == null) {
            return -1;
        }

        ((TextView) view).setText(str);

        return 1;
    }

    /**
     * Sets a property value on the target and records it in lastValue. Special paths rebuild a
     * list section or update the field definitions of a database list; otherwise the value goes
     * through MobUIProperty.applyProperty. An empty or missing value or key returns -1 at once.
     */
    public int applyValue() {
        String val = PageUtils.getStringValue(attributes, "value");
        String key = PageUtils.getStringValue(attributes, "key");
        String cellId=PageUtils.getStringValue(attributes,"cellId");
        String groupId=PageUtils.getStringValue(attributes,"groupId");
        String textName=PageUtils.getStringValue(attributes,"textName");
        if (val == null || key == null || val.length() <= 0 || key.length() <= 0)
            return -1;


        // For "loadchart", the value names a key of the current page's data in brackets: "[sales]"
        // becomes the stored value of "sales", read without expression evaluation.
        if (key.equalsIgnoreCase("loadchart")) {
            val = PageUtils.getStringValue(PageUtils.getCurrentPage()
                    .getPageData(), val.replaceAll("\\[", "").replaceAll(
                    "\\]", ""));
        } else if (PageUtils.containsPlaceholder(val) && !val.contains("@@REGEXP_LIKE")) {

            val = PageUtils.resolveExpression(PageUtils.getCurrentPage()
                    .getPageData(), val, null);

        }else if(TemplateResolver.isDynamic(val)&& !val.contains("@@REGEXP_LIKE")){

            val = TemplateResolver.resolve(val,this.page.getPageData());
        }


        Logger.debug("joven", "setValue V2 target : " + targetName);
        Logger.debug("joven", "setValue V2 : key " + key);
        Logger.debug("joven", "setValue V2 : value " + val);


        // lastValue is replaced on every call. Resolution may have produced null, and then no
        // entry for the key is added yet.
        lastValue = new NSDictionary();
        if (val != null)
            lastValue.put(key, new NSString(val));

        try {

            // When cellId, groupId and textName are all given, the current page's views are
            // removed and replaced by a freshly built section for groupId, and the method returns
            // without touching the target view. A non-numeric groupId throws, is swallowed, and
            // the method goes on to the general path.
            if(cellId!=null && groupId!=null && textName!=null){
                lastValue.put("cellId", new NSString(cellId));
                lastValue.put("groupId", new NSString(groupId));
                lastValue.put("textName", new NSString(textName));
                int section = Integer.parseInt(groupId);
                PageUtils.getCurrentPage().getPageView().removeAllViews();
                CellListView list=new CellListView(AppExeMain.getInstance(), ListBaseView.viewProps, PageUtils.getCurrentPage(), 0);
                PageUtils.getCurrentPage().getPageView().addView(list.createSection(section));
                return 1;


            }
            else if (page != null && page.getPageType().equalsIgnoreCase("DbTableViewList") && view == null) {

                MObDBRecyclerView dbRecyclerView=(MObDBRecyclerView)page.findViewById(255);
                boolean isDataFound=false;
                if(dbRecyclerView.recyclerView!=null){
                    MyRecyclerViewAdapter adapter=(MyRecyclerViewAdapter) dbRecyclerView.recyclerView.getAdapter();

                    for (NSDictionary row : adapter.getFieldDefs()) {
                        if(row.objectForKey("name").toString().equalsIgnoreCase(targetName))
                        {
                            if(row.containsKey(key)){
                                row.put(key, new NSString(val));
                                isDataFound=true;
                                break;

                            }

                        }


                    }
                    if(isDataFound){
                        String actionTargetPageId = PageUtils.getStringValue(attributes, "targetPage");
                        page.refreshPageData(actionTargetPageId,true);
                        Logger.info("LIST_PAGE-Rows-Updated", targetName);
                    }

                }
                // With no matching row, the method falls through to the general path, which
                // returns -1 unless an overlay supplies the view.
                if(isDataFound){
                    return 1;
                }

            }
        } catch (Exception ex) {
        }
        // This fallback is also put in lastValue, so applyProperty receives it in
        // lastValue.
        if (val == null) {
            // Reached only when resolution produced null; the raw attribute under the key name is
            // used instead.
            val = PageUtils.getStringValue(this.attributes, key);
            if (val != null)
                lastValue.put(key, new NSString(val));
        }
        // As in applyImage, a missing target is looked for in the "Dialog_0" overlay.
        if (this.view == null) {
            if (page.pageOverlays != null && page.pageOverlays.size() > 0) {
                View v = page.pageOverlays.get("Dialog_0").findViewById(
                        PageUtils.getViewId(targetName));
                this.view = v;
            }
        }
        if (view == null) {
            return -1;
        }

        if (val == null) {
            return -1;
        }

        // The result of applyProperty is returned as it is, and the view receives the whole
        // lastValue dictionary, including any cell entries added earlier.
        return MobUIProperty.applyProperty(view, lastValue, this.page,
                "setValueV2");

    }

}
