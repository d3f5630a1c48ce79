package com.beldevio.android.appexe.UIParts.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanvasView extends View {
    private float lastX;
    private float lastY;

    public Canvas canvas;
    private Bitmap bitmap;
    private Path path;
    private Paint paint;
    private boolean drawingEnabled;
    private JSONObject apiFilter;
    private InkCanvasKeyboard parentKeyboard;
    private Timer strokeTimer;//timer to submit strokes after some time
    private long timerDelay=500;//wait time for canvas to stop receiving touch inputs before it submits strokes
    /**
     * The address of the recognition service that the strokes are posted to.
     */
    public static String recognitionUrl = "https://recognition.example/iLaboRecognition";

    private Queue<ArrayList<StrokePoint>> strokeQueue=new LinkedList<>();//for recent unsubmitted strokes received from canvas
    private Queue<ArrayList<StrokePoint>> oldStrokeQueue=new LinkedList<>();//for strokes sent earlier
    /**
     * Static, so every CanvasView instance shares it.
     */
    public static ArrayList<StrokePoint> currentPoints=new ArrayList<StrokePoint>();//for the stroke in progress

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);

        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2f);
    }


    /**
     * Joins the lines with no line breaks between them. On an IOException it returns whatever was
     * read before the failure, so callers can get a partial or empty string.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }


    /**
     * <p>Uses a timer to wait for stroke inputs on the canvas to stop
     * then submits all strokes that had been inputed to the api
     *
     */
    private void startSubmitTimer(){
        // Array so the anonymous task can change the counter. The task is scheduled to repeat, and
        // the count makes only its first run do any work.
        final int count[] = {0};
        // Each ACTION_UP cancels the pending timer and starts a new one, so strokes are sent only
        // once timerDelay ms pass with no further lift. With the 500 ms default, three quick
        // strokes give one request.
        if(strokeTimer!=null){
            strokeTimer.cancel();
            strokeTimer=null;
        }
        strokeTimer=new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                System.out.println("CanvasView.run");
                count[0]++;
                // The first run cancels its own timer before submitting, so later runs never
                // happen. submitStrokes then runs on the timer thread, not the UI thread.
                if(count[0]==1){//only the first run of the task submits the strokes
                    strokeTimer.cancel();
                    strokeTimer=null;
                    submitStrokes();
                }
            }
        };
        strokeTimer.scheduleAtFixedRate(task, timerDelay, timerDelay);
    }


    public void resetPath(){
        path.reset();
        invalidate();
    }
    /*
     * shallow copy of an existing queue, the stroke lists themselves are shared
     */
    Queue<ArrayList<StrokePoint>> copyQueue(Queue<ArrayList<StrokePoint>> strokeQueue){

        try {
            // Makes the copy by reflection, so the queue class needs a public no-arg constructor.
            // LinkedList has one. Any failure returns null.
            Queue<ArrayList<StrokePoint>> dest=(Queue<ArrayList<StrokePoint>>) strokeQueue.getClass().newInstance();
            for (ArrayList<StrokePoint> p:strokeQueue){
                dest.add(p);
            }
            return  dest;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return  null;
    }

    public void clearOldStrokes(){
        oldStrokeQueue=null;
        oldStrokeQueue=new LinkedList<>();
    }
    public void clearStrokes(){
        currentPoints=null;
        currentPoints=new ArrayList<StrokePoint>();
        strokeQueue=null;
        strokeQueue=new LinkedList<>();

    }
    /**
     * <p>Enables or Disables drawing on canvas view</p>
     * @param state Set True to enable, False to disable
     */
    public void setDrawingEnabled(boolean state){
        drawingEnabled=state;
    }


    /**
     * Every point is recorded for the API. The path curve only advances after a move of at least 5
     * px on either axis. From last (0,0) to (10,4) it draws a curve with control (0,0) ending at
     * (5,2).
     */
    public void addPoint(float x,float y,float pressure){
        currentPoints.add(new StrokePoint(x,y,pressure));
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 5 || dy >= 5) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        invalidate();
    }

    /*redraw all pending strokes except the last one
     * this is called by the undo button
     */
    void redrawAll(){
        // The poll loop empties strokeQueue and drops the last stroke it takes out, so the most
        // recent stroke is undone. drawStroke then calls endStroke, which adds each redrawn stroke
        // back to strokeQueue. With 3 strokes, 2 are redrawn and the queue ends with 2.
        resetPath();
        Queue<ArrayList<StrokePoint>> reverseQueue=new LinkedList<>();
        for(;;){
            ArrayList<StrokePoint> current=strokeQueue.poll();
            if(strokeQueue.isEmpty() || current== null || current.isEmpty()){
                if(strokeQueue.isEmpty()){
                    break;
                }
            }
            else{
                reverseQueue.add(current);
            }
        }

        while(!reverseQueue.isEmpty()){
            ArrayList<StrokePoint> stroke=reverseQueue.poll();
            if(stroke!=null &&  !stroke.isEmpty())
                drawStroke(stroke);
        }
    }
    void redrawIfPending(){
        if(!strokeQueue.isEmpty()){
            redrawAll();
        }
    }

    /**
     * <p>Draws the strokes from the points of that particular stroke in an array of points
     * @param points Points of the stroke
     */
    public void drawStroke(ArrayList<StrokePoint> points){

        if(points==null || points.isEmpty()){
            return;
        }
        // Replays the stroke through the touch path, so it both draws and queues it again.
        startStroke(points.get(0).x,points.get(0).y,points.get(0).pressure);
        for(int i=1;i<points.size();i++){
            addPoint(points.get(i).x,points.get(i).y,points.get(i).pressure);
        }
        endStroke(points.get(points.size()-1).x,points.get(points.size()-1).y,points.get(points.size()-1).pressure);
    }

    /**
     * <p>Start a new stroke at position</p>
     * @param x x-coordinate of stroke position
     * @param y y-coordinate of stroke position
     * @param pressure touch pressure at the position
     */
    public void startStroke(float x,float y,float pressure){
        currentPoints.add(new StrokePoint(x,y,pressure));
        path.moveTo(x,y);
        lastX=x;
        lastY=y;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);
        canvas.setBitmap(bitmap);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when drawing is disabled, so this view keeps receiving the touch
        // events it is sent.
        if(drawingEnabled){
            float eventX = event.getX();
            float eventY = event.getY();
            float eventP = event.getPressure();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(eventX,eventY,eventP);
                    break;

                case MotionEvent.ACTION_MOVE:
                    addPoint(eventX,eventY,eventP);
                    break;

                case MotionEvent.ACTION_UP:
                    endStroke(eventX,eventY,eventP);
                    parentKeyboard.setSubmitVisible(false);//set the newline key to submit icon
                    startSubmitTimer();
                    break;

                default:
                    return true;
            }

            invalidate();
        }

        return true;
    }

    /**
     * <p>End stroke at position</p>
     * @param x x-coordinate of stroke position
     * @param y y-coordinate of stroke position
     * @param pressure touch pressure at the position
     */
    public void endStroke(float x,float y,float pressure){
        currentPoints.add(new StrokePoint(x,y,pressure));

        // Queues a copy because the next line clears currentPoints for the next stroke.
        ArrayList<StrokePoint> currentPointsClone=(ArrayList<StrokePoint>)currentPoints.clone();
        strokeQueue.add(currentPointsClone);
        currentPoints.clear();
        // Ends at the last point that passed the 5 px threshold, not at the lift point.
        path.lineTo(lastX,lastY);
        invalidate();
    }

    /**
     * <p> Puts all unsubmitted strokes from stroke queue to JSON object and
     * Creates a RecognizeTask asynchronously submit to api
     *
     */
    public void submitStrokes(){
        //Structure the strokes as JSON
        JSONObject payload = new JSONObject();
        JSONArray fieldList = new JSONArray();
        JSONObject  fieldBlock = new JSONObject();
        JSONObject params = new JSONObject();
        JSONArray newStrokesArray=new JSONArray();

        // With no new strokes, no request is made and the old strokes are kept as they are.
        if(strokeQueue.isEmpty()){
            return;
        }

        JSONArray oldStrokesArray=new JSONArray();
        Queue<ArrayList<StrokePoint>> oldStrokeClone=copyQueue(oldStrokeQueue);//making a copy to retain old strokes after new ones have been sent

        boolean hasOldStrokes=false;//to check if Identified Text View needs to be cleared or not for a new gesture.Intially is false
        // Draining sends all earlier strokes since clearOldStrokes again, so the server can
        // recognize them with the new ones. Any earlier stroke sets hasOldStrokes.
        while(!oldStrokeQueue.isEmpty()){
            ArrayList<StrokePoint> stroke=oldStrokeQueue.poll();
            JSONArray points=new JSONArray();
            if(stroke != null && !stroke.isEmpty()){
                Iterator<StrokePoint> strokeIterator=stroke.iterator();
                while(strokeIterator.hasNext()){
                    StrokePoint currentPoint=strokeIterator.next();
                    JSONObject point=new JSONObject();
                    try {
                        point.put("x", currentPoint.x);
                        point.put("y", currentPoint.y);
                        point.put("press", currentPoint.pressure);
                        points.put(point);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            oldStrokesArray.put(points);
            hasOldStrokes=true;
        }
        if(oldStrokeClone!=null){
            clearOldStrokes();
            oldStrokeQueue=oldStrokeClone;//actual stroke queue s replaced by the cloned queue
        }
        try {
            payload.put("oldStrokes",oldStrokesArray);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // Moves each new stroke into oldStrokeQueue, so the next submission sends it again as an
        // old stroke.
        while(!strokeQueue.isEmpty()){
            ArrayList<StrokePoint> stroke=strokeQueue.poll();

            oldStrokeQueue.add(stroke);//added the stroke to old stroke queue for future reference

            JSONArray points=new JSONArray();
            if(stroke != null && !stroke.isEmpty()){
                Iterator<StrokePoint> strokeIterator=stroke.iterator();
                while(strokeIterator.hasNext()){
                    StrokePoint currentPoint=strokeIterator.next();
                    JSONObject point=new JSONObject();
                    try {
                        point.put("x", currentPoint.x);
                        point.put("y", currentPoint.y);
                        point.put("press", currentPoint.pressure);
                        points.put(point);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


            newStrokesArray.put(points);
        }

        try {
            fieldBlock.put("fieldlist",fieldList);
            fieldBlock.put("fieldtype","address_domestic");
            fieldBlock.put("fieldname","");

            payload.put("fieldBlock",fieldBlock);
            payload.put("newStrokes",newStrokesArray);
            payload.put("abnormalStrokes", new JSONArray());

            params.put("prodid", "2019-01-07 10:19:35 +0000");
            params.put("fieldname", "");
            params.put("deviceid", "na");
            params.put("barcode", "na");
            params.put("projectid",532);
            params.put("command","convertStrokeToText");
            params.put("jsondata",payload);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // hasOldStrokes reaches showCandidates, and from there commitCandidate decides between
        // replacing and appending.
        new RecognizeTask(apiFilter,params,"",hasOldStrokes).execute();
    }


    /**
     *<p>Sets the api filter to sent with the api request</p>
     * @param filterValue Api filter as JSON Object
     */
    public void setApiFilter(JSONObject filterValue){
        this.apiFilter=filterValue;
    }
    /**
     *<p>Sets the Parent InkCanvasKeyboard in order to propogate changes to the main view</p>
     * @param parentInkCanvas Parent InkCanvasKeyboard
     */
    public void setParentInkCanvas(InkCanvasKeyboard parentInkCanvas){
        this.parentKeyboard=parentInkCanvas;
    }


    /**
     *<p>Sets the duration to wait after stroke completion before submitting strokes to api<p/>
     * @param delay duration to wait after touch ends
     */
    public void setTimer(long delay){
        this.timerDelay=delay;
    }

    /**
     * AsyncTask class to send the strokes to the recognition api and show the candidates
     */
    public class RecognizeTask extends AsyncTask<Void, Void, String> {

        private JSONObject filter;
        private JSONObject payload;
        private boolean hasOldStrokes;

        public RecognizeTask(JSONObject filter, JSONObject payload, String text,boolean hasOldStrokes) {
            this.filter = filter;
            this.payload = payload;
            this.hasOldStrokes=hasOldStrokes;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The filter JSON is added to the query string as it is, with no encoding.
            String urlString = recognitionUrl + "?filter=" + filter.toString()+"&addr_flag=1";
            StringBuilder response= new StringBuilder();
            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                urlConnection.setRequestProperty("Accept", "application/json; utf-8");
                urlConnection.setRequestProperty("Accept-Encoding", "utf-8");
                urlConnection.setRequestMethod("POST");

                if (payload != null) {
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(payload.toString());
                    wr.flush();
                }

                if(urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK)
                    response =new StringBuilder(readStream(new BufferedInputStream(urlConnection.getInputStream())));

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Empty on a non-200 status or an IOException.
            return response.toString();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            try {
                // An empty response makes this throw JSONException. The exception is caught, and
                // no candidates are shown.
                JSONObject responseJSON=new JSONObject(response);
                JSONObject result=responseJSON.getJSONObject("retDic");
                String message=result.getString("Result");
                String resultList = result.getJSONArray("ResultArray").toString();
                Type type = new com.google.gson.reflect.TypeToken<List<String>>() {}.getType();
                List<String> candidates = (List<String>) new Gson().fromJson(resultList, type);
                parentKeyboard.showCandidates(candidates,hasOldStrokes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
