/*
 * Handwriting input panel: it inflates its layout, drives a CanvasView whose strokes are sent for
 * recognition, shows the returned candidates as tappable chips, builds the picked text in
 * identifiedText and commits it through an InputConnection. The usual path is that CanvasView
 * calls setSubmitVisible(false) on each touch up, submits its strokes after the delay, and its
 * RecognizeTask calls showCandidates. Tapping a chip runs commitCandidate, and the submit and
 * enter keys run commitAndClear or commitBeforeCursor. setWritingMode switches between drawing
 * mode and an editing mode with cursor keys. setInputConnection must run before any commit, and
 * setEditView before the switch or new line keys are tapped.
 */
package com.beldevio.android.appexe.UIParts.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.core.AppExeMain;
import com.tsl.tfpdev.R;

import java.util.List;

import org.json.JSONObject;

public class InkCanvasKeyboard extends LinearLayout implements View.OnClickListener{

    /**
     * Read only by the spinner callback, indexed by spinner position.
     */
    private String[] candidates;
    Spinner candidateSpinner;
    private EditText identifiedEdit;
    private CanvasView canvasView;
    private InputConnection inputConnection;
    private MobEditText editView;
    TextView clearAllButton, submitButton,newLineButton,backButton,leftKey,rightKey,undoButton;
    LinearLayout arrowLayout,submitLayout;
    private LinearLayout candidateLayout;
    ImageView enterIcon;
    CheckBox enterCrlfCheck;
    private HorizontalScrollView horizontalScroll;

    private FrameLayout textLayout,textIdentifiedLayout;
    private TextView textIdentified;
    /**
     * Recognized text kept in step with textIdentified and identifiedEdit; commitAndClear sends
     * this string, and it starts empty so the first candidate is simply appended.
     */
    private String identifiedText = "";


    public InkCanvasKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InkCanvasKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    /**
     * Inflates ink_canvas into this layout with attachToRoot true, so every findViewById below
     * resolves inside it; all other methods dereference these fields and rely on this having run
     * in the constructor.
     */
    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ink_canvas, this, true);

        clearAllButton=(TextView) this.findViewById(R.id.clearAll);
        undoButton=(TextView) this.findViewById(R.id.undo);
        submitButton=(TextView) this.findViewById(R.id.submit);
        newLineButton=(TextView) this.findViewById(R.id.newLine);
        backButton=(TextView) this.findViewById(R.id.backButton);
        leftKey=(TextView) this.findViewById(R.id.leftKey);
        rightKey=(TextView) this.findViewById(R.id.rightKey);
        arrowLayout=(LinearLayout) this.findViewById(R.id.arrow);
        submitLayout=(LinearLayout)this.findViewById(R.id.submitLayout);
        candidateLayout=(LinearLayout) this.findViewById(R.id.horizontalLl);
        enterIcon=(ImageView) this.findViewById(R.id.enterIcon);
        enterCrlfCheck=(CheckBox) this.findViewById(R.id.enterCRLF);
        identifiedEdit=findViewById(R.id.editTextIdentified);
        ImageView switchBoard=(ImageView)this.findViewById(R.id.switchBoard);

        textIdentifiedLayout=findViewById(R.id.textIdentifiedLl);
        textLayout=findViewById(R.id.textFl);
        textIdentified=findViewById(R.id.textIdentified);
        horizontalScroll=findViewById(R.id.horizontalScrollView);

        // TYPE_NULL is set first and then overridden by a raw text type; selection and a visible
        // cursor are kept because the back, left, right and enter keys all work from
        // getSelectionEnd.
        identifiedEdit.setInputType(InputType.TYPE_NULL);
        identifiedEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        identifiedEdit.setTextIsSelectable(true);
        identifiedEdit.setCursorVisible(true);

        canvasView = (CanvasView) this.findViewById(R.id.canvasView);
        canvasView.setDrawingEnabled(true);
        candidateSpinner=this.findViewById(R.id.canvasViewSpinner);
        canvasView.setParentInkCanvas(this);
        // CanvasView waits this many milliseconds after a touch up before submitting, and each new
        // touch up restarts that wait.
        canvasView.setTimer(AppExeMain.getInstance().delayMillis);

        textIdentifiedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Commits the text, then also drops the already sent strokes, which commitAndClear does
        // not, so the next recognition carries no old strokes; finally returns to drawing mode.
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                commitAndClear();
                canvasView.clearOldStrokes();
                setWritingMode(false);
            }
        });

        // Discards everything without committing: the drawn path, pending and sent strokes, both
        // text views and the candidate chips.
        clearAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                canvasView.resetPath();
                canvasView.clearStrokes();
                canvasView.clearOldStrokes();
                candidateSpinner.setAdapter(null);
                textIdentified.setText("");
                identifiedEdit.setText("");
                identifiedText = "";
                candidateLayout.removeAllViews();
            }
        });

        // redrawAll drains the pending queue, drops the last stroke and redraws the rest, and
        // endStroke queues each redrawn stroke again; with pending A, B, C the result is A, B.
        // Once strokes are submitted the queue is empty and undo does nothing.
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(canvasView!=null){
                    canvasView.redrawIfPending();
                }
            }
        });

        switchBoard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editView.showSoftKeyboard();
            }
        });

        newLineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editView.setKeyboardInputType();
            }
        });

        // Deletes the character before the cursor in the trimmed text; for "abc" with the cursor
        // at 3, index 2 goes, giving "ab" with the cursor at 2, and both views and identifiedText
        // are updated. Cursor at 0 or empty text shows a toast instead.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    StringBuilder str=new StringBuilder(identifiedEdit.getText().toString().trim());
                    int length = str.length();
                    int startPosit = identifiedEdit.getSelectionEnd();
                    if (startPosit > 0 && length > 0) {
                        startPosit--;
                        str.deleteCharAt(startPosit);
                        identifiedEdit.setText(str);
                        identifiedEdit.setSelection(startPosit);
                        textIdentified.setText(str);
                        identifiedText = str.toString();
                    } else {
                        Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Moves the cursor one place left only while it is between 1 and the trimmed length.
        leftKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int length = identifiedEdit.getText().toString().trim().length();
                    int startPosit = identifiedEdit.getSelectionEnd();
                    if (startPosit > 0 && startPosit <= length) {
                        identifiedEdit.setSelection(identifiedEdit.getSelectionEnd() - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Moves the cursor one place right only while it is before the end of the trimmed text.
        rightKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int length = identifiedEdit.getText().toString().trim().length();
                    int startPosit = identifiedEdit.getSelectionEnd();
                    if (startPosit < length) {
                        identifiedEdit.setSelection(identifiedEdit.getSelectionEnd() + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Entering editing mode also wipes the canvas and the pending strokes.
        textIdentified.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setWritingMode(true);
            }
        });

        // With the CRLF box checked the text is split at the cursor: for "hello world" with the
        // cursor at 5, "hello" is committed and " world" stays. A cursor at the end commits
        // everything, while a cursor at 0 or empty text commits nothing. Unchecked, everything is
        // committed; sent strokes are dropped in every case.
        enterIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enterCrlfCheck.isChecked()) {
                    String str = identifiedEdit.getText().toString().trim();
                    int length = str.length();
                    if (length > 0) {
                        int startPosit = identifiedEdit.getSelectionEnd();
                        if (startPosit != length) {
                            if (startPosit > 0) {
                                commitBeforeCursor(startPosit, str);
                            }
                        } else {
                            commitAndClear();
                            setWritingMode(false);
                        }
                    }
                }
                else {
                    commitAndClear();
                    setWritingMode(false);
                }
                canvasView.clearOldStrokes();
            }
        });
    }

    //function called from canvasview to show candidates
    public void showCandidates(final List<String> tempCandidates,final boolean hasOldStrokes){
        // The chip row takes the place of the text row, and old chips are removed so only the
        // latest result shows.
        horizontalScroll.setVisibility(VISIBLE);
        textLayout.setVisibility(GONE);
        candidateLayout.removeAllViews();
        for(int i=0;i<tempCandidates.size();i++) {
            // Each chip gets the same look and layout; the list comes from the ResultArray field
            // of the service response.
            final TextView candidate = new TextView(AppExeMain.getInstance());
            FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity=Gravity.CENTER;
            layoutParams.setMargins(5,25,5,25);
            candidate.setPadding(15,5,15,5);
            candidate.setTextColor(Color.parseColor("#000000"));
            candidate.setGravity(Gravity.CENTER);
            candidate.setBackground(AppExeMain.getInstance().getDrawable(R.drawable.candidate_back));
            candidate.setText(tempCandidates.get(i));
            candidate.setTextSize(14f);
            candidate.setMaxLines(1);
            candidate.setLayoutParams(layoutParams);
            candidateLayout.addView(candidate);
            candidate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // hasOldStrokes is captured from the request that produced this list, so the
                    // tap knows whether earlier strokes were part of it.
                    commitCandidate(candidate.getText().toString(),hasOldStrokes);
                }
            });
        }
    }

    /**
     * Hides the chips again and puts the trimmed candidate into the text. In editing mode it is
     * inserted at the cursor, for example "abef" with the cursor at 2 plus "cd" gives "abcdef"
     * with the cursor at 4. Otherwise it is appended and the cursor moves to the end.
     */
    public void commitCandidate(String text,boolean hasOldStrokes){
        horizontalScroll.setVisibility(GONE);
        textLayout.setVisibility(VISIBLE);
        text=text.trim();
        // The request also carried strokes sent before, so the candidate covers that earlier
        // writing too; emptying identifiedText makes the append paths replace the earlier pick
        // instead of adding to it.
        if(hasOldStrokes) {
            identifiedText="";
        }

        if(identifiedEdit.getVisibility()==VISIBLE) {
            int cursorPosition = identifiedEdit.getSelectionEnd();
            String str=identifiedEdit.getText().toString();
            if(cursorPosition!=str.length()){
                String preText=str.substring(0,cursorPosition);
                String postText=str.substring(cursorPosition,str.length());
                identifiedText=preText+text+postText;
            }
            else{
                identifiedText += text;
            }
            textIdentified.setText(identifiedText);
            identifiedEdit.setText(identifiedText);
            identifiedEdit.setSelection(cursorPosition+text.trim().length());
        }
        else{
            identifiedText += text;
            textIdentified.setText(identifiedText);
            identifiedEdit.setText(identifiedText);
            identifiedEdit.setSelection(identifiedText.length());
        }
    }

    /**
     * True enters editing mode, which clears the canvas and pending strokes and shows the edit
     * field, arrows, back and enter keys. False restores drawing mode but keeps the strokes and
     * text.
     */
    void setWritingMode(boolean state){
        if(state){
            canvasView.resetPath();
            canvasView.clearStrokes();
            arrowLayout.setVisibility(VISIBLE);
            undoButton.setVisibility(GONE);
            backButton.setVisibility(VISIBLE);
            clearAllButton.setVisibility(GONE);
            identifiedEdit.setVisibility(VISIBLE);
            textIdentified.setVisibility(GONE);
            submitLayout.setVisibility(GONE);
            enterIcon.setVisibility(VISIBLE);
            enterCrlfCheck.setVisibility(VISIBLE);

            identifiedEdit.requestFocus();
        }
        else {
            arrowLayout.setVisibility(GONE);
            undoButton.setVisibility(VISIBLE);
            backButton.setVisibility(GONE);
            clearAllButton.setVisibility(VISIBLE);
            identifiedEdit.setVisibility(GONE);
            textIdentified.setVisibility(VISIBLE);
            submitLayout.setVisibility(VISIBLE);
            enterIcon.setVisibility(GONE);
            enterCrlfCheck.setVisibility(GONE);
        }
    }

    /**
     * False shows the submit key in place of new line; CanvasView calls it that way on every touch
     * up, and the commit paths call it with true.
     */
    void setSubmitVisible(boolean state){
        if(!state){
            newLineButton.setVisibility(GONE);
            submitButton.setVisibility(VISIBLE);
        }
        else{
            newLineButton.setVisibility(VISIBLE);
            submitButton.setVisibility(GONE);
        }
    }

    /**
     * Needs inputConnection to be set. A position of 1 puts the app's cursor after the inserted
     * text. Sent strokes are kept, so callers clear them when needed.
     */
    void commitAndClear() {
            canvasView.resetPath();
            canvasView.clearStrokes();
            textIdentified.setText("");
            identifiedEdit.setText("");
            inputConnection.commitText(identifiedText, 1);
            identifiedText= "";
            setSubmitVisible(true);
    }

    /**
     * startPosit must lie within 0 to str.length(), or substring throws. The text after the cursor
     * stays for further editing with the cursor at its start.
     */
    void commitBeforeCursor(int startPosit, String str) {
        canvasView.resetPath();
        canvasView.clearStrokes();
        String strBefore=str.substring(0,startPosit);
        String strAfter=str.substring(startPosit,str.length());

        textIdentified.setText(strAfter);
        identifiedEdit.setText(strAfter);
        identifiedEdit.setSelection(0);
        inputConnection.commitText(strBefore, 1);
        identifiedText = strAfter;
        setSubmitVisible(true);
    }

    /**
     * Backspace for a key with id bs: it deletes one character before the app's cursor, or removes
     * the selection when text is selected.
     */
    @Override
    public void onClick(View view) {
        if (inputConnection == null) {
            return;
        }

        if (view.getId() == R.id.bs) {
            if (TextUtils.isEmpty(inputConnection.getSelectedText(0))) {
                inputConnection.deleteSurroundingText(1,0);
            } else {
                inputConnection.commitText("", 1);
            }
        }
        else {
            switch (view.getId()) {

            }
        }
    }


    /**
     * Add Api Filter to the CanvasView
     * @param filter API Filter in JSON Object Form
     */
    public void setApiFilter(JSONObject filter){
        // CanvasView sends this as the filter query parameter with each recognition request.
        canvasView.setApiFilter(filter);
    }

    /**
     * Set editView to the MobEditText field to pass changes when its value is changed in the parent view
     * @param editText the MobEditText the keyboard is attached to
     */
    public void setEditView(MobEditText editText){
        // A newly attached field starts in drawing mode; identifiedText is not cleared here.
        this.editView = editText;
        if(identifiedEdit!=null && identifiedEdit.getVisibility()==View.VISIBLE){
            setWritingMode(false);
        }
    }

    /**
     * <p>Set input connection to send text to app</p>
     * @param inputConnection InputConnection for connection to View for which inkView is opened
     */
    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    /**
     * Sets the timer delay for api calls
     * @param millisValue time to wait for gesture completion before submitting the strokes
     */
    public void setTimerDuration(long millisValue){
        canvasView.setTimer(millisValue);
    }

    /**
     * Position 0 is never committed; any other selection is committed to the app at once, without
     * going through identifiedText.
     */
    void spinnerSelectCallback() {
        candidateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position > 0) {
                    String selectedText = candidates[position];
                    inputConnection.commitText(selectedText, 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
