/*
 * A transparent overlay that records freehand strokes and numbered, draggable labels on top of an
 * image and stores both in the local database, keyed by case id and page id. When not read-only, a
 * touch down starts a path. If the touch lands inside an existing path's bounds, it instead posts
 * an edit event and suppresses drawing. A touch up stores the stroke and rewrites the whole stroke
 * set as JSON in local_paper_data. When read-only, a touch up places the next numbered label in
 * local_damage_detail, and the label is re-saved each time it is dragged and released. drawStrokes
 * and loadStrokes replay stored data through the same stroke and label methods, and countLabels
 * should follow loadStrokes so that new numbers continue after the loaded ones.
 */
package com.beldevio.android.appexe.localdbredirector;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.google.gson.Gson;

import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.keyboard.DrawingData;
import com.beldevio.android.appexe.UIParts.keyboard.Stroke;
import com.beldevio.android.appexe.UIParts.keyboard.StrokePoint;
import com.beldevio.android.appexe.events.EditAction;
import com.beldevio.android.appexe.events.EventBus;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.tsl.tfpdev.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureView extends FrameLayout implements View.OnTouchListener {
    private Context context;
    private Path currentPath;
    private Paint paint;
    /**
     * Links each finished path to its recorded points.
     */
    private HashMap<Path, ArrayList<StrokePoint>> strokeMap;
    /**
     * Point lists of finished strokes in completion order, including replayed ones; saveStrokes
     * serializes exactly this list.
     */
    private ArrayList<ArrayList<StrokePoint>> strokes;
    /**
     * Finished paths, drawn on every frame and hit-tested on each touch down.
     */
    private ArrayList<Path> paths;
    private ArrayList<TextView> labels;
    /**
     * True when the current touch began inside an existing path's bounds; move and up then leave
     * the drawing alone.
     */
    boolean editingStroke = false;
    private Bitmap bitmap;
    /**
     * The last point at which the current path was extended; addPoint measures new points against
     * it.
     */
    private float lastX;
    private float lastY;
    private ArrayList<StrokePoint> currentStroke;
    private boolean readOnly;
    /**
     * Number given to the most recent new label; labels loaded from the database do not advance
     * it.
     */
    private int labelCount;
    /**
     * Offset between the finger's raw position and the dragged label's margins, fixed at touch
     * down.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * True only while a label's own touch handler runs.
     */
    private boolean dragging;
    /**
     * Drawn onto the bitmap created in onSizeChanged; onDraw paints to its own canvas parameter
     * instead.
     */
    public Canvas canvas;

    public SignatureView(Context context) {
        super(context);
        this.context = context;
        // A fully transparent background lets the image underneath show through.
        setBackgroundColor(Color.parseColor("#00000000"));
        this.currentPath = new Path();
        this.labels = new ArrayList<>();
        this.strokeMap = new HashMap<>();
        this.strokes = new ArrayList<>();
        this.paths = new ArrayList<>();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        // Opaque black, drawn as a 2 px stroke with round joins.
        this.paint.setColor(-16777216);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeWidth(2.0f);
        setOnTouchListener(this);
    }

    private void addLabel(final float x, final float y, boolean loadedText, String displayText) {
        int width = 80;
        int height = 80;
        TextView label;
        // New labels take the next counter value as both id and text. Loaded labels take
        // displayText, which must parse as an integer. For example, a read-only tap passes "0",
        // which this branch ignores, and with labelCount at 3 it produces label 4.
        if (!loadedText) {
            this.labelCount++;
            label = new TextView(this.context);
            // Labels are 80 by 80 pixels, and gravity 17 centres the number.
            LayoutParams params = new LayoutParams(width, height);
            label.setId(this.labelCount);
            label.setX(x);
            label.setY(y);
            label.setLayoutParams(params);
            label.setText(String.valueOf(this.labelCount));
            label.setTextColor(Color.parseColor("#000000"));
            label.setTextSize(12.0f);
            label.setGravity(17);
            label.setBackground(this.context.getResources().getDrawable(R.drawable.text_back_director));
            addView(label);
            this.labels.add(label);
        } else {
            label = new TextView(this.context);
            LayoutParams params = new LayoutParams(width, height);
            label.setId(Integer.parseInt(displayText));
            label.setX(x);
            label.setY(y);
            label.setLayoutParams(params);
            label.setText(displayText);
            label.setTextColor(Color.parseColor("#000000"));
            label.setTextSize(12.0f);
            label.setGravity(17);
            label.setBackground(this.context.getResources().getDrawable(R.drawable.text_back_director));
            addView(label);
            this.labels.add(label);
        }
        final TextView finalLabel = label;
        label.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                SignatureView.this.dragging = true;
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                // Masking with 255 drops the pointer index, so 0, 1 and 2 are down, up and move.
                switch (event.getAction() & 255) {
                    case 0:
                        LayoutParams lParams = (LayoutParams) view.getLayoutParams();
                        // For example, a label with left margin 100 grabbed at raw x 130 stores
                        // offset 30; moving the finger to 180 then sets the margin to 150.
                        SignatureView.this.dragOffsetX = x - lParams.leftMargin;
                        SignatureView.this.dragOffsetY = y - lParams.topMargin;
                        break;
                    case 1:
                        // Releasing a dragged label re-saves its number and position.
                        SignatureView.this.saveLabel(finalLabel);
                        break;
                    case 2:
                        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = x - SignatureView.this.dragOffsetX;
                        layoutParams.topMargin = y - SignatureView.this.dragOffsetY;
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        view.setLayoutParams(layoutParams);
                        break;
                }
                SignatureView.this.invalidate();
                SignatureView.this.dragging = false;
                return true;
            }
        });
        // Only new labels are written at once; loaded ones already have a row.
        if (!loadedText) {
            saveLabel(label);
        }
    }

    private Bitmap renderViewToBitmap(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cV = new Canvas(b);
        Drawable bgnd = view.getBackground();
        if (bgnd != null) {
            bgnd.draw(cV);
        } else {
            // -1 is opaque white, used when the view has no background.
            cV.drawColor(-1);
        }
        view.draw(cV);
        return b;
    }

    /**
     * Detaches the label views but keeps them in labels, so countLabels still sees them.
     */
    public void removeLabels() {
        for (int i = 0; i < this.labels.size(); i++) {
            removeView(this.labels.get(i));
        }
    }

    /**
     * Empties each finished path so the next frame no longer draws it, drops all stroke and label
     * bookkeeping, and deletes this page's stored strokes. Label views are not detached here;
     * removeLabels does that.
     */
    public void clearPaper() {
        int i = 0;
        while (i < this.paths.size()) {
            this.paths.get(i).reset();
            invalidate();
            i++;
        }
        this.labels = new ArrayList<>();
        this.strokeMap = new HashMap<>();
        this.strokes = new ArrayList<>();
        this.paths = new ArrayList<>();
        String formID = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), "[caseid]", new NSDictionary());
        String pageID = PageUtils.getCurrentPage().getPageID();
        LocalDbManager.getInstance().delete("local_paper_data", "formid=" + DatabaseUtils.sqlEscapeString(formID) + " AND pageid=" + DatabaseUtils.sqlEscapeString(pageID));
    }

    public void removeLabel(TextView label) {
        removeView(label);
    }

    public void loadStrokes(NSArray array) {
        for (int i = 0; i < array.count(); i++) {
            // x0060 holds a StrokePoint as JSON, as written by saveLabel, which gives the label's
            // position; num gives its text.
            StrokePoint stroke = new Gson().fromJson(((NSString) ((NSDictionary) array.objectAtIndex(i)).objectForKey("x0060")).toString(), StrokePoint.class);
            addLabel(stroke.x, stroke.y, true, ((NSString) ((NSDictionary) array.objectAtIndex(i)).objectForKey("num")).toString());
        }
    }

    /**
     * Raises labelCount to the highest number among the labels, so the next tapped label follows
     * the reloaded ones.
     */
    public void countLabels() {
        for (TextView label : this.labels) {
            this.labelCount = Math.max(this.labelCount, label.getId());
        }
    }

    /**
     * Rebuilds each stored stroke as a new path. The first point starts it, the last point ends it
     * and adds it to paths, and the points between extend it. A one-point stroke only starts, so
     * it stays in currentPath and is not added to paths.
     */
    public void drawStrokes(DrawingData drawingData) {
        ArrayList<Stroke> drawingStrokes = drawingData.strokes;
        int i = 0;
        while (i < drawingStrokes.size()) {
            ArrayList<StrokePoint> stroke = drawingStrokes.get(i).points;
            // Replayed strokes join strokes, so the next saveStrokes writes them back along with
            // new ones.
            this.strokes.add(stroke);
            this.currentPath = new Path();
            int j = 0;
            while (j < stroke.size()) {
                StrokePoint point = stroke.get(j);
                if (j == 0) {
                    startStroke(null, point.x, point.y);
                } else if (j == stroke.size() - 1) {
                    endStroke(null, point.x, point.y);
                } else {
                    addPoint(null, point.x, point.y);
                }
                j++;
            }
            i++;
        }
    }

    public void saveLabel(TextView label) {
        String formID = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), "[caseid]", new NSDictionary());
        String pageID = PageUtils.getCurrentPage().getPageID();
        // The label's text is its number. Its current x and y are stored as a StrokePoint with
        // pressure 0 in x0060, with the page id in x0070.
        final int num = Integer.parseInt(label.getText().toString());
        final float x = label.getX();
        final float y = label.getY();
        StrokePoint strpoint = new StrokePoint(x, y, 0.0f);
        Gson gson = new Gson();
        String x0060 = gson.toJson(strpoint).toString();
        final NSDictionary data = new NSDictionary();
        data.put("caseid", new NSString(formID));
        data.put("num", new NSNumber(Integer.parseInt(label.getText().toString())));
        data.put("x0060", new NSString(x0060));
        data.put("x0070", new NSString(pageID));
        // The row is deleted now, and again after one second just before the insert, so repeated
        // saves of the same label within that second leave a single row from the last run. new
        // Handler() uses the calling thread's looper, so this must run on a thread that has one.
        LocalDbManager.getInstance().delete("local_damage_detail", "caseid=" + DatabaseUtils.sqlEscapeString(formID) + " AND num='" + Integer.parseInt(label.getText().toString()) + "' AND x0070=" + DatabaseUtils.sqlEscapeString(pageID));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalDbManager.getInstance().delete("local_damage_detail", "caseid=" + DatabaseUtils.sqlEscapeString(formID) + " AND num='" + num + "' AND x0070=" + DatabaseUtils.sqlEscapeString(pageID));
                LocalDbManager.getInstance().insert("local_damage_detail", data);
            }
        }, 1000);
    }

    /**
     * Writes a JSON object whose strokes array holds one eachPoints array of x, y and pressure
     * objects per stroke, replacing any earlier row for this case and page. With no strokes
     * nothing is written or deleted, so an existing row stays.
     */
    public void saveStrokes() {
        String formID = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), "[caseid]", new NSDictionary());
        String pageID = PageUtils.getCurrentPage().getPageID();
        NSDictionary data = new NSDictionary();
        data.put("formid", new NSString(formID));
        data.put("pageid", new NSString(pageID));
        if (this.strokes != null && !this.strokes.isEmpty()) {
            JSONObject jSonObject = new JSONObject();
            JSONArray strokeArray = new JSONArray();
            for (int i = 0; i < this.strokes.size(); i++) {
                JSONObject jStroke = new JSONObject();
                JSONArray pointArray = new JSONArray();
                ArrayList<StrokePoint> stroke = this.strokes.get(i);
                for (int j = 0; j < stroke.size(); j++) {
                    StrokePoint point = stroke.get(j);
                    JSONObject jPoint = new JSONObject();
                    try {
                        jPoint.put("x", point.x);
                        jPoint.put("y", point.y);
                        jPoint.put("pressure", point.pressure);
                        pointArray.put(jPoint);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    jStroke.put("eachPoints", pointArray);
                    strokeArray.put(jStroke);
                    jSonObject.put("strokes", strokeArray);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
            data.put("strokes", new NSString(jSonObject.toString()));
            LocalDbManager.getInstance().delete("local_paper_data", "formid=" + DatabaseUtils.sqlEscapeString(formID) + " AND pageid=" + DatabaseUtils.sqlEscapeString(pageID));
            LocalDbManager.getInstance().insert("local_paper_data", data);
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The in-progress path is drawn first, then every finished path, all with the same paint.
        canvas.drawPath(this.currentPath, this.paint);
        int i = 0;
        while (i < this.paths.size()) {
            canvas.drawPath(this.paths.get(i), this.paint);
            i++;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A fresh bitmap and canvas are made for each new size, and content on the old bitmap is
        // not carried over.
        this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.canvas.setBitmap(this.bitmap);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x;
        float y;
        // While a label is being dragged, the event is relative to that label
        if (this.dragging) {
            x = view.getX() + event.getX();
            y = view.getY() + event.getY();
        } else {
            x = event.getX();
            y = event.getY();
        }
        float pressure = event.getPressure();
        boolean canDraw = true;
        // The action is not masked, so secondary-pointer actions match no case and are ignored.
        switch (event.getAction()) {
            case 0:
                if (!this.readOnly) {
                    this.editingStroke = false;
                    this.currentStroke = new ArrayList<>();
                    this.currentPath = new Path();
                    // Each finished path whose exact bounds contain the touch posts its own
                    // edit_stroke event, so overlapping paths post more than once.
                    for (int i = 0; i < this.paths.size(); i++) {
                        RectF bounds = new RectF();
                        Path p = this.paths.get(i);
                        if (p != null) {
                            try {
                                p.computeBounds(bounds, true);
                                if (bounds.contains(x, y)) {
                                    this.editingStroke = true;
                                    EventBus.getInstance().post(EditAction.edit_stroke);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.editingStroke = false;
                            }
                        }
                    }
                    if (!this.editingStroke) {
                        startStroke(view, x, y);
                        break;
                    }
                }
                break;
            case 1:
                if (this.readOnly) {
                    // In read-only mode a release places the next numbered label where the finger
                    // lifted.
                    addLabel(x, y, false, "0");
                    break;
                } else if (!this.editingStroke) {
                    endStroke(view, x, y);
                    // A shallow copy is stored, so points added to currentStroke later do not
                    // change the saved stroke.
                    ArrayList<StrokePoint> strokeCopy = (ArrayList) this.currentStroke.clone();
                    this.strokes.add(strokeCopy);
                    this.strokeMap.put(this.currentPath, strokeCopy);
                    // Every release rewrites the full stroke set, not just this stroke.
                    saveStrokes();
                    break;
                }
                break;
            case 2:
                if (!this.readOnly) {
                    if (this.editingStroke) {
                        canDraw = false;
                    }
                    if (canDraw) {
                        addPoint(view, x, y);
                        break;
                    }
                }
                break;
        }
        // Every event is consumed, including those ignored above.
        return true;
    }

    public void addPoint(View view, float x, float y) {
        // Every point is recorded, but the path grows only after a move of at least 5 px on either
        // axis, curving from the last point toward the midpoint. For example, last (10,10) and new
        // (20,14) give quadTo(10,10,15,12), and the last point becomes (20,14). A following point
        // at (22,16) is recorded but not drawn.
        if (this.currentStroke != null) {
            this.currentStroke.add(new StrokePoint(x, y, 0.0f));
        }
        float dx = Math.abs(x - this.lastX);
        float dy = Math.abs(y - this.lastY);
        if (dx >= 5.0f || dy >= 5.0f) {
            this.currentPath.quadTo(this.lastX, this.lastY, (this.lastX + x) / 2.0f, (this.lastY + y) / 2.0f);
            this.lastX = x;
            this.lastY = y;
        }
        invalidate();
    }

    public void saveImage(MobImageView imageView) {
        String formID = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), "[caseid]", new NSDictionary());
        String pageID = PageUtils.getCurrentPage().getPageID();
        // The image view is flattened to a bitmap and written as a JPEG at quality 100 to a fixed
        // folder under external storage. The file name joins the case id and page id without a
        // separator, and any earlier file of that name is replaced.
        Bitmap image = renderViewToBitmap(imageView);
        String fullPath = Environment.getExternalStorageDirectory().toString();
        File root = new File(fullPath + "/saitama_saved_images");
        root.mkdirs();
        String fname = formID + pageID + "image.jpg";
        File mFile = new File(root, fname);
        if (mFile.exists()) {
            mFile.delete();
        }
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startStroke(View view, float x, float y) {
        if (this.currentStroke != null) {
            this.currentStroke.add(new StrokePoint(x, y, 0.0f));
        }
        // moveTo begins a new subpath at the touch point, which also becomes the reference for the
        // 5 px test in addPoint.
        this.currentPath.moveTo(x, y);
        this.lastX = x;
        this.lastY = y;
        invalidate();
    }

    public void endStroke(View view, float x, float y) {
        if (this.currentStroke != null) {
            this.currentStroke.add(new StrokePoint(x, y, 0.0f));
        }
        this.paths.add(this.currentPath);
        // The drawn path ends at the last accepted point, not at this final touch point, which
        // goes only into the point list.
        this.currentPath.lineTo(this.lastX, this.lastY);
        invalidate();
    }
}
