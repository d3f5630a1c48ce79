package com.beldevio.android.appexe.UIParts.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.beldevio.android.appexe.UIParts.MobEditText;

import org.json.JSONObject;

/**
 * The handwriting keyboard shown as a panel along the bottom of the screen. It holds an
 * InkCanvasKeyboard whose recognised text is committed into the MobEditText it was shown for.
 * The page behind stays visible and can still be touched. The keyboard's recognition requests
 * carry an empty filter.
 */
public class KeypadDialog extends Dialog {

	private final InkCanvasKeyboard keyboard;
	private MobEditText target;

	public KeypadDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		keyboard = new InkCanvasKeyboard(context, null);
		keyboard.setApiFilter(new JSONObject());
		setContentView(keyboard);
		setCanceledOnTouchOutside(false);

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.BOTTOM);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		}
	}

	/**
	 * Connects the keyboard to field, so committed text goes into field's EditText, and shows the
	 * panel. Showing it again for another field moves the connection to that field.
	 */
	public void showFor(MobEditText field) {
		target = field;
		keyboard.setInputConnection(field.editText.onCreateInputConnection(new EditorInfo()));
		keyboard.setEditView(field);
		if (!isShowing()) {
			show();
		}
	}

	/**
	 * The field the keyboard was last shown for, or null.
	 */
	public MobEditText getTarget() {
		return target;
	}
}
