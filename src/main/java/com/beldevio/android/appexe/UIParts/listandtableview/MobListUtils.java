/*
 * Builds and fills the rows of list and table views. createFieldView turns one attribute template
 * into a Mob control and stores the control's field binding in a RecordHolder, which it sets as
 * the view's tag. addRowViews later reads that tag back from each control, writes the row record's
 * value into it, and adds it to a row layout at the control's frame. Images are loaded in one of
 * three ways, chosen by source type: at once, through Glide, or on a worker thread that posts its
 * result back through the shared mainHandler. readCursorRow and readCursorRowTyped turn a cursor
 * row into the NSDictionary records that these methods consume, and the set*Labels helpers fill
 * fixed row layouts with text sized from the row height and screen density.
 */
package com.beldevio.android.appexe.UIParts.listandtableview;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.MobButton;
import com.beldevio.android.appexe.UIParts.MobComboBox;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobEditableComboBox;
import com.beldevio.android.appexe.UIParts.MobImageButton;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.UIParts.MobProgressBar;
import com.beldevio.android.appexe.UIParts.MobRadioButton;
import com.beldevio.android.appexe.UIParts.MobRadioButtonGroup;
import com.beldevio.android.appexe.UIParts.MobSeekBar;
import com.beldevio.android.appexe.UIParts.MobSegment;
import com.beldevio.android.appexe.UIParts.MobSwitchView;
import com.beldevio.android.appexe.UIParts.MobTabs;
import com.beldevio.android.appexe.UIParts.MobToggleButton;
import com.beldevio.android.appexe.UIParts.UIAttributes;
import com.beldevio.android.appexe.UIParts.listeners.RecordListener;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.ResourceLoader;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.GlideHelper;
import com.bumptech.glide.RequestBuilder;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static. The image fields and mainHandler are therefore shared by all calls, and
 * each row built overwrites the values the previous row left in them.
 */
public class MobListUtils {

	/**
	 * Holds the drawable built for a bundle image in addRowViews. It is written and then read
	 * straight away for each such image, so it carries one image's result at a time; the
	 * worker-thread path uses its own local variable instead.
	 */
	static Drawable imageDrawable;
	/**
	 * Holds the resolved image key of the last untagged image view. addRowViews reads it right
	 * after setting it, to choose between a Glide load and an asset named after it with a .png
	 * suffix.
	 */
	static String imageSource;
	/**
	 * The first group's "flexibleHeight" of the last recycler list laid out; "true" lets its rows
	 * wrap their content.
	 */
	public static String flexibleHeight;

	/**
	 * Recreated with new Handler() for each image view in addRowViews, so it posts to the looper
	 * of the thread that called addRowViews. The worker thread and the hide steps use it to run
	 * their view changes on that thread.
	 */
	static Handler mainHandler;

	/**
	 * Binds the given row components to the record values and attaches them
	 * to the row layout.
	 */
	public static void addRowViews(RelativeLayout rowToAttachTo, ArrayList<Object> components,
			NSDictionary record, NSDictionary records, DataPageLayout activity,
			boolean persist) {
		// Each control is dispatched below by its exact class through getClass().equals. A
		// subclass of a listed type therefore matches no branch and is never added to the row.
		int attributeCount = components.size();

		SharedPreferences settings = AppMgr.getInstance().getContext().getSharedPreferences(
				"CommSettings", Context.MODE_PRIVATE);
		String version = settings.getString("releaseversion", "");
		int versionCompare = CommMgr.getInstance().compareVersion(version, "3.1.0");

		// A null record binds and attaches nothing, so the row layout is left with no controls.
		if (record != null) {
			for (int attrIdx = 0; attrIdx < attributeCount; attrIdx++) {

				// A button takes its caption from its variable key when it has one. Otherwise its
				// current caption is kept and only passed through formatValueForView.
				if (components.get(attrIdx).getClass()
						.equals(MobButton.class)) {
					MobButton button = (MobButton) components.get(attrIdx);
					RecordHolder tag = (RecordHolder) button.getTag();
					String buttonName = button.getText().toString();
					TemplateResolver resolver = button.getVariable();
					if (resolver != null) {
						// Example: when the record maps the variable key to Ann, the caption
						// becomes Ann. When neither the record nor placeholder resolution yields a
						// value, the key text itself becomes the caption.
						buttonName = resolveBindingValue(records, record,
								resolver.getKey(), tag);

					}
					button.setText(PageUtils.formatValueForView(
							MobButton.class, buttonName, activity));
					// Only callers that pass persist hand this row's record to the button through
					// updateTileRecord.
					if(persist) {
						button.updateTileRecord(record);
					}
					button.setTag(tag);
					// The image test reads the list-level records dictionary, not the row, so
					// every button of every row gets the same background. Only the two names
					// listed, compared without case, change it; any other value leaves the
					// background as it was.
					if( records.containsKey("imagebutton"))
					{
						if (PageUtils.getStringValue(records, "imagebutton").equalsIgnoreCase("redbutton.png") )
						{
							Drawable background;
							Resources res = AppExeMain.getInstance().getResources();
							Bitmap bitmap = PageUtils.loadBitmap("redbutton.png");
							background = new BitmapDrawable(res, bitmap);
							button.setBackground(background);
						}
						else if (PageUtils.getStringValue(records, "imagebutton").equalsIgnoreCase("greenbutton.png"))
						{
							Drawable background;
							Resources res = AppExeMain.getInstance().getResources();
							Bitmap bitmap = PageUtils.loadBitmap("greenbutton.png");
							background = new BitmapDrawable(res, bitmap);
							button.setBackground(background);
						}
					}
					// The control is placed by absolute left and top margins taken from its frame
					// inside the RelativeLayout, at the frame's width and height. Every control
					// type below is placed the same way.
					UIAttributes.Frame frame = button.getBaseProperties().getFrame();
					RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
							frame.width, frame.height);
					buttonParams.leftMargin = frame.x;
					buttonParams.topMargin = frame.y;
					// A positive rotation is applied as a zero-length rotate animation that stays
					// in effect after it ends, pivoting at 40% of the button's own width and
					// height. A zero or negative rotation adds no animation.
					if (button.rotation > 0) {
						AnimationSet set = new AnimationSet(true);
						set.setInterpolator(new DecelerateInterpolator());
						set.setFillAfter(true);
						set.setFillEnabled(true);
						RotateAnimation animation = new RotateAnimation(0, button.rotation, RotateAnimation.RELATIVE_TO_SELF, (float)0.4, RotateAnimation.RELATIVE_TO_SELF, (float)0.4);
						animation.setDuration(0);
						animation.setFillAfter(true);
						set.addAnimation(animation);
						button.startAnimation(set);
					}
					rowToAttachTo.addView(button, buttonParams);

				} else {
					if (components.get(attrIdx).getClass()
							.equals(MobEditText.class)) {
						MobEditText editText = (MobEditText) components.get(attrIdx);
						RecordHolder tag = (RecordHolder) editText.getTag();

						// The tag's autocapitalizationType is passed to PageUtils.setCurrentPageId
						// before the value is formatted. A null tag skips this step and also skips
						// the fallback to tag.fieldName below.
						if(tag != null)
						{
							PageUtils.setCurrentPageId(tag.autocapitalizationType);
						}

						String editTexttName = editText.getText();
						TemplateResolver resolver = editText.getVariable();

						// When the text is empty, the bound field name is used instead, so an edit
						// text built without text still finds its value in the record.
						if ((editTexttName == null || editTexttName
								.equalsIgnoreCase(""))
								&& tag != null) {
							editTexttName = tag.fieldName;
						}
						String resolvedValue = "";

						// Both branches do the same three steps: resolve the value, format it for
						// an edit text, then resolve it again through TemplateResolver if the
						// formatted result is still dynamic. They differ only in the lookup key,
						// which is either the variable key or the text/field name.
						if (resolver != null) {
							resolvedValue = resolveBindingValue(records,
									record, resolver.getKey(), tag);
							resolvedValue = PageUtils.formatValueForView(
									MobEditText.class, resolvedValue,
									activity);

							if (TemplateResolver.isDynamic(resolvedValue)) {
								resolvedValue = TemplateResolver.resolve(
										resolvedValue, null);
							}

						} else {
							resolvedValue = resolveBindingValue(records,
									record, editTexttName, tag);
							resolvedValue = PageUtils.formatValueForView(
									MobEditText.class, resolvedValue,
									activity);
							if (TemplateResolver.isDynamic(resolvedValue)) {
								resolvedValue = TemplateResolver.resolve(
										resolvedValue, null);
							}
						}
						editText.setTextValue(resolvedValue, activity);

						editText.setTag(tag);
						UIAttributes.Frame frame = editText.getBaseProperties().getFrame();

						// The height comes from the frame unless the tag's flexibleHeight equals
						// true (ignoring case); in that case the height is WRAP_CONTENT. A null
						// tag or a missing flag keeps the fixed frame height.
						RelativeLayout.LayoutParams editTextRelativeLayoutParameters = null;
						if(tag != null && tag.flexibleHeight != null)
						{
							if(tag.flexibleHeight.equalsIgnoreCase("true"))
							{
								editTextRelativeLayoutParameters = new RelativeLayout.LayoutParams(
										frame.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
							}
							else
							{
								editTextRelativeLayoutParameters = new RelativeLayout.LayoutParams(
										frame.width, frame.height);
							}
						}
						else
						{
							editTextRelativeLayoutParameters = new RelativeLayout.LayoutParams(
									frame.width, frame.height);
						}
						editTextRelativeLayoutParameters.leftMargin = frame.x;
						editTextRelativeLayoutParameters.topMargin = frame.y;

						rowToAttachTo.addView(editText,
								editTextRelativeLayoutParameters);
						// The layout request and style refresh run after addView.
						// applyFlexibleHeight below then runs on an attached, restyled view and is
						// given the frame width, so it only applies to flexible rows.
						rowToAttachTo.requestLayout();
						editText.refreshStyle();
						editText.refreshDrawableState();
						if(tag != null && tag.flexibleHeight != null)
						{
							if(tag.flexibleHeight.equalsIgnoreCase("true"))
							{
								editText.applyFlexibleHeight(frame.width);
							}
						}

					} else {
						if (components.get(attrIdx).getClass()
								.equals(MobLabelView.class)) {
							MobLabelView label = (MobLabelView) components
									.get(attrIdx);
							RecordHolder tag = (RecordHolder) label.getTag();
							if(tag != null)
							{
								PageUtils.setCurrentPageId(tag.autocapitalizationType);
							}
							// The label's current text is the lookup key. When that text is empty
							// and a tag exists, the tag's field name is used instead.
							String labelName = label.textView.getText().toString();
							if ((labelName == null || labelName
									.equalsIgnoreCase(""))
									&& tag != null) {
								labelName = tag.fieldName;
							}
							TemplateResolver resolver = label.getVariable();
							// With a variable, the resolved value goes through updateText; without
							// one, the text view is set directly. Both paths store the shown text
							// as a NSString in the page data, under the label's name, so the page
							// can read the value a row displays.
							if (resolver != null) {
								labelName = resolveBindingValue(records,
										record, resolver.getKey(), tag);
								labelName = PageUtils.formatValueForView(
										MobLabelView.class, labelName,
										activity);

								if (TemplateResolver.isDynamic(labelName)) {
									labelName = TemplateResolver.resolve(
											labelName, null);
								}

								label.updateText(labelName, activity);
								String controlName = label
										.getName();
								activity.putPageData(controlName, new NSString(labelName));
							} else {
								labelName = PageUtils.formatValueForView(
										MobLabelView.class, labelName,
										activity);
								if (TemplateResolver.isDynamic(labelName)) {
									labelName = TemplateResolver.resolve(
											labelName, null);
								}
								label.textView.setText(labelName);
								String controlName = label
										.getName();
								activity.putPageData(controlName, new NSString(labelName));
							}
							label.setTag(tag);

							UIAttributes.Frame frame = label.getBaseProperties().getFrame();
							RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
									frame.width, frame.height);
							labelParams.leftMargin = frame.x;
							labelParams.topMargin = frame.y;
							rowToAttachTo.addView(label, labelParams);
						} else {
							if (components.get(attrIdx).getClass()
									.equals(MobSeekBar.class)) {
								MobSeekBar seekBar = (MobSeekBar) components.get(attrIdx);

								RecordHolder tag = (RecordHolder) seekBar.getTag();
								// A field marked not_used leaves the seek bar's progress
								// unchanged, and so does any field type other than REAL or INT.
								if (!tag.fieldName.equalsIgnoreCase("not_used")) {
									if (tag.fieldType
											.equalsIgnoreCase("REAL")) {

										// The record value must be a NSNumber, or the cast fails.
										// A REAL value is scaled by 100 and truncated, so 0.756
										// becomes 75 (75.6 cut to an int); an INT value is used as
										// it is.
										int doubleval = Double.valueOf(
												Double.valueOf(
														((NSNumber) record
																.get(tag.fieldName))
																.doubleValue())
														.doubleValue() * 100).intValue();

										seekBar.setProgress(doubleval);
									} else if (tag.fieldType
											.equalsIgnoreCase("INT")) {
										int intval = ((NSNumber) record
												.get(tag.fieldName)).intValue();
										seekBar.setProgress(intval);
									}
								}
								seekBar.setTag(tag);
								UIAttributes.Frame frame = seekBar.getBaseProperties().getFrame();
								RelativeLayout.LayoutParams seekbarRelativeLayoutParameters = new RelativeLayout.LayoutParams(
										frame.width, frame.height);
								seekbarRelativeLayoutParameters.leftMargin = frame.x;
								seekbarRelativeLayoutParameters.topMargin = frame.y;
								rowToAttachTo.addView(seekBar,
										seekbarRelativeLayoutParameters);
							} else {
								if (components.get(attrIdx).getClass()
										.equals(MobSwitchView.class)) {
									MobSwitchView switchView = (MobSwitchView) components
											.get(attrIdx);

									RecordHolder tag = (RecordHolder) switchView.getTag();
									// Only a BOOLEAN field sets the state. A value of 1 turns the
									// switch on and any other integer turns it off; the second
									// argument passed to changeState is false in both cases.
									if (tag != null
											&& !tag.fieldName
													.equalsIgnoreCase("not_used")) {
										if (tag.fieldType
												.equalsIgnoreCase("BOOLEAN")) {
											int value = ((NSNumber) record
													.get(tag.fieldName)).intValue();
											if (value == 1) {
												switchView.changeState(
														true, false);
											} else {
												switchView.changeState(
														false, false);
											}
										}
									}
									switchView.setTag(tag);
									UIAttributes.Frame frame = switchView
											.getBaseProperties().getFrame();
									RelativeLayout.LayoutParams switchViewRelativeLayoutParameters = new RelativeLayout.LayoutParams(
											frame.width, frame.height);
									switchViewRelativeLayoutParameters.leftMargin = frame.x;
									switchViewRelativeLayoutParameters.topMargin = frame.y;
									rowToAttachTo.addView(switchView,
											switchViewRelativeLayoutParameters);
								} else {
									if (components.get(attrIdx).getClass()
											.equals(MobToggleButton.class)) {
										MobToggleButton toggle = (MobToggleButton) components
												.get(attrIdx);
										// The toggle is given the row's record through setRowClick
										// before its tag is read back.
										toggle.setRowClick(true, record);
										RecordHolder tag = (RecordHolder) toggle.getTag();
										if (tag != null
												&& !tag.fieldName
														.equalsIgnoreCase("not_used")) {
											if (tag.fieldType
													.equalsIgnoreCase("BOOLEAN")) {
												((NSNumber) record
														.get(tag.fieldName))
														.intValue();
											}
										}
										toggle.setTag(tag);
										UIAttributes.Frame frame = toggle
												.getBaseProperties().getFrame();
										RelativeLayout.LayoutParams toggleRelativeLayoutParameters = new RelativeLayout.LayoutParams(
												frame.width, frame.height);
										toggleRelativeLayoutParameters.leftMargin = frame.x;
										toggleRelativeLayoutParameters.topMargin = frame.y;
										rowToAttachTo.addView(toggle,
												toggleRelativeLayoutParameters);

									} else {
										if (components.get(attrIdx).getClass()
												.equals(MobProgressBar.class)) {
											MobProgressBar progressBar = (MobProgressBar) components
													.get(attrIdx);

											RecordHolder tag = (RecordHolder) progressBar
													.getTag();
											if (tag != null
													&& !tag.fieldName
															.equalsIgnoreCase("not_used")) {
												if (tag.fieldType
														.equalsIgnoreCase("REAL")) {

													Double.valueOf(((NSNumber) record
																	.get(tag.fieldName))
																	.doubleValue())
															.doubleValue();
												} else if (tag.fieldType
														.equalsIgnoreCase("INT")) {
													((NSNumber) record
															.get(tag.fieldName))
															.intValue();
												}
											}
											progressBar.setTag(tag);
											UIAttributes.Frame frame = progressBar
													.getBaseProperties()
													.getFrame();
											RelativeLayout.LayoutParams progressbarRelativeLayoutParameters = new RelativeLayout.LayoutParams(
													frame.width, frame.height);
											progressbarRelativeLayoutParameters.leftMargin = frame.x;
											progressbarRelativeLayoutParameters.topMargin = frame.y;
											rowToAttachTo.addView(
													progressBar,
													progressbarRelativeLayoutParameters);

										} else {
											if (components.get(attrIdx)
													.getClass()
													.equals(MobImageView.class)) {
												// The whole image branch is wrapped so that any
												// exception is printed and the loop moves on to the
												// next control.
												try {

													MobImageView imageView = (MobImageView) components.get(attrIdx);
													RecordHolder recordHolder = (RecordHolder) imageView.getTag();

													// The component's hidden value is used only by the
													// asset branch further below. There, a value of true
													// stops the extra asset view from being added.
													String heightValue = null;
													if (imageView.component.containsKey("hidden")) {
														heightValue = PageUtils.getStringValue(imageView.component, "hidden");
													}
													// A fresh handler is made for each image view. The
													// runnables posted below capture imageView and run
													// on the handler's looper.
													mainHandler = new Handler();

													imageView.setTag(recordHolder);

													UIAttributes.Frame frame = imageView.getBaseProperties().getFrame();
													RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
															frame.width, frame.height);
													imageParams.leftMargin = frame.x;
													imageParams.topMargin = frame.y;

													// The view is attached before its image is resolved.
													// The later paths, including the worker thread,
													// therefore fill or hide a view that is already in
													// the row.
													rowToAttachTo.addView(imageView, imageParams);

													if(recordHolder != null){

														// The tag's fieldType picks the image source. bundle
														// decodes a bitmap at once; local and url pass the
														// name to Glide; remoteFile builds a URL under the
														// stored BaseURL; any other type is handled on a
														// worker thread.
														if(recordHolder.fieldType.equalsIgnoreCase("bundle"))
														{
															// The name starts as the field name. If the
															// component's name holds a placeholder, the resolved
															// name replaces it. Then a name with a placeholder
															// is resolved against the row, and a plain name that
															// is a key of the row is replaced by that key's
															// value.
															String imageName = recordHolder.fieldName;
															if(imageView.component.containsKey("name"))
															{
																String componentName = PageUtils.getStringValue(imageView.component, "name");
																if (PageUtils.containsPlaceholder(componentName))
																{
																	imageName = PageUtils.resolveExpression(record, componentName, null);
																}
															}
															if (PageUtils.containsPlaceholder(imageName))
															{
																imageName = PageUtils.resolveExpression(record, imageName, null);
															}
															else {
																if(record.containsKey(imageName)){
																	imageName = PageUtils.getStringValue(
																			record, imageName);
																}
															}
															Bitmap resolvedImage = null;

															// An empty name skips loading. The drawable then
															// stays null and the view is hidden below.
															if(!imageName.equalsIgnoreCase(""))
															{
																resolvedImage = PageUtils.loadBitmap(imageName);
															}

															if (resolvedImage != null)
															{
																BitmapDrawable drawable;
																String scaleMode = imageView.getScaleMode();
																// AspectFit scales only a bitmap that is too large.
																// Wider than the frame gives exactly the frame size;
																// otherwise, taller than the frame gives the frame
																// height at the bitmap's own width; a bitmap that
																// fits is used as is. Example: in a 200x80 frame, a
																// 300x100 bitmap becomes 200x80 and a 150x100 bitmap
																// becomes 150x80.
																if (scaleMode.equalsIgnoreCase("AspectFit"))
																{
																	if(resolvedImage.getWidth() > imageView.getBaseProperties().getFrame().width)
																	{
																		Bitmap scaledImage = Bitmap.createScaledBitmap(resolvedImage, imageView.getBaseProperties().getFrame().width, imageView.getBaseProperties().getFrame().height, false);
																		drawable = new BitmapDrawable(
																				AppExeMain.getInstance().getResources(),
																				scaledImage);
																	}
																	else if(resolvedImage.getHeight() > imageView.getBaseProperties().getFrame().height)
																	{
																		Bitmap scaledImage = Bitmap.createScaledBitmap(resolvedImage, resolvedImage.getWidth(), imageView.getBaseProperties().getFrame().height, false);
																		drawable = new BitmapDrawable(
																				AppExeMain.getInstance().getResources(),
																				scaledImage);
																	}
																	else
																	{
																		drawable = new BitmapDrawable(
																				AppExeMain.getInstance().getResources(),
																				resolvedImage);
																	}
																}
																else
																{
																	// Any other scale mode stretches the bitmap to the
																	// frame's width and height.
																	Bitmap scaledImage = Bitmap.createScaledBitmap(resolvedImage, imageView.getBaseProperties().getFrame().width, imageView.getBaseProperties().getFrame().height, false);
																	drawable = new BitmapDrawable(
																			AppExeMain.getInstance().getResources(),
																			scaledImage);
																}
																imageDrawable = drawable;
															}
															else
															{
																imageDrawable = null;
															}

															if(imageDrawable != null) {
																// A border shows only when both borderAlpha and
																// borderWidth are positive. A new bitmap,
																// borderWidth larger on each side, is filled with
																// borderColor and the image is drawn at that offset.
																// Example: a 100x50 image with borderWidth 4 gives a
																// 108x58 background with a 4-pixel frame.
																if (imageView.borderAlpha > 0 && imageView.borderWidth > 0) {

																	Bitmap outputBitmap = Bitmap.createBitmap(((BitmapDrawable) imageDrawable).getBitmap().getWidth() + imageView.borderWidth * 2, ((BitmapDrawable) imageDrawable).getBitmap().getHeight() + imageView.borderWidth * 2, ((BitmapDrawable) imageDrawable).getBitmap().getConfig());

																	Canvas canvas = new Canvas(outputBitmap);
																	canvas.drawColor(imageView.borderColor);

																	canvas.drawBitmap(((BitmapDrawable) imageDrawable).getBitmap(), imageView.borderWidth, imageView.borderWidth, null);
																	ImageLoader.setViewBackground(imageView.imageView, new BitmapDrawable(AppExeMain.getInstance().getResources(), outputBitmap));

																} else {
																	// The source drawable is cleared so that only the
																	// background drawable shows in the image view.
																	imageView.imageView.setImageDrawable(null);
																	ImageLoader.setViewBackground(imageView.imageView, imageDrawable);
																}

															}
															else{

																// When no drawable was produced, the view is hidden
																// through the handler rather than directly.
																mainHandler.post(new Runnable() {
																	@Override
																	public void run() {
																		imageView.setVisibility(View.GONE);
																	}
																});
															}
														}
														else if(recordHolder.fieldType.equalsIgnoreCase("local"))
														{
															String imageName = recordHolder.fieldName;
															if(imageView.component.containsKey("name"))
															{
																String componentName = PageUtils.getStringValue(imageView.component, "name");
																if (PageUtils.containsPlaceholder(componentName))
																{
																	imageName = PageUtils.resolveExpression(record, componentName, null);
																}
															}
															if(PageUtils.containsPlaceholder(imageName))
															{
																imageName = PageUtils.resolveExpression(record, imageName, null);
															}
															else {
																if(record.containsKey(imageName)){
																	imageName = PageUtils.getStringValue(
																			record, imageName);
																}
															}

															// Glide loads the resolved name without animation
															// and caches all data on disk.
															GlideHelper.withActivity(AppExeMain.getInstance()).load(imageName)
																	.apply(RequestOptions.noAnimation())
																	.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
																	.into(imageView.imageView);

														}
														else if (recordHolder.fieldType.equalsIgnoreCase("remoteFile")){

															// Unlike bundle and local, remoteFile ignores the
															// component's name; only the tag's field name is
															// resolved against the row.
															String imageName = recordHolder.fieldName;
															if(PageUtils.containsPlaceholder(imageName))
															{
																imageName = PageUtils.resolveExpression(record, imageName, null);
															}
															else {
																if(record.containsKey(imageName)){
																	imageName = PageUtils.getStringValue(
																			record, imageName);
																}
															}

															SharedPreferences commSettings = AppMgr.getInstance().getContext().getSharedPreferences(
																	"CommSettings", Context.MODE_PRIVATE);
															String baseurl = commSettings.getString("BaseURL", "");
															// The image path is appended to the stored BaseURL.
															// If the result starts with http:, every http: in
															// the string becomes https:; an empty BaseURL leaves
															// the relative /images/ path.
															String uri = baseurl + "/images/" + imageName;

															if(uri.startsWith("http:"))
															{
																uri = uri.replace("http:", "https:");
															}

															GlideHelper.withActivity(AppExeMain.getInstance()).load(uri)
																	.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
																	.into(imageView.imageView);

														}
														else if(recordHolder.fieldType.equalsIgnoreCase("url"))
														{
															String imageName = recordHolder.fieldName;

															if(PageUtils.containsPlaceholder(imageName))
															{
																imageName = PageUtils.resolveExpression(record, imageName, null);
															}
															else {
																if(record.containsKey(imageName)){
																	imageName = PageUtils.getStringValue(
																			record, imageName);
																}
															}
															// A name that does not contain http hides the view
															// instead of being loaded.
															if (imageName.contains("http"))
															{
																GlideHelper.withActivity(AppExeMain.getInstance()).load(imageName)
																		.apply(RequestOptions.noAnimation())
																		.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
																		.into(imageView.imageView);
															}
															else
															{
																mainHandler.post(new Runnable() {

																	@Override
																	public void run() {
																		imageView.setVisibility(View.GONE);
																	}

																});
															}
														}
														else
														{
															// other sources are resolved off the UI thread
															new Thread(new Runnable() {

																@Override
																public void run() {

																	// This row's own drawable, so a row never shows an image
																	// another row left in the shared field.
																	Drawable imageDrawable = null;
																	// A field marked not_used skips resolution, so the
																	// local drawable stays null and the view is hidden
																	// at the end of the run.
																	if(!recordHolder.fieldName.equalsIgnoreCase("not_used"))
																	{
																		String imageName = recordHolder.fieldName;

																		if(PageUtils.containsPlaceholder(imageName))
																		{
																			imageName = PageUtils.resolveExpression(record, imageName, null);
																		}
																		else {
																			if(record.containsKey(imageName)){
																				imageName = PageUtils.getStringValue(
																						record, imageName);
																			}
																		}

																		if(imageName != null)
																		{
																			if(recordHolder.fieldType.equalsIgnoreCase("url") && (imageName.contains("http") && imageName.contains(".png") || imageName.contains("http") && imageName.contains(".jpg") || imageName.contains("http") && imageName.contains(".jpeg") )) {
																				NSDictionary properties = new NSDictionary();
																				properties.put("filename", new NSString(imageName));
																				try {

																					ContextWrapper contextWrapper = new ContextWrapper(AppExeMain.getInstance());
																					File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);

																					String sourceLoc = imageName.substring(imageName.lastIndexOf("/")+1,imageName.length());

																					File mypath = new File(directory, sourceLoc);
																					Bitmap imageBitmap = BitmapFactory.decodeStream(new FileInputStream(mypath));
																					if (imageBitmap != null) {

																						imageDrawable = new BitmapDrawable(AppExeMain.getInstance().getResources(), imageBitmap);
																					} else {
																						imageDrawable = downloadImage(imageName, imageView);
																					}
																				} catch (Exception ex) {

																					try {
																						imageDrawable = downloadImage(imageName, imageView);
																					} catch (Exception e) {
																						imageDrawable = null;
																					}

																				}

																			}
																		}
																		else
																		{
																			imageName = recordHolder.fieldName;
																		}

																	}

																	// display image
																	if(imageDrawable != null && !recordHolder.fieldType.equalsIgnoreCase("remoteFile") && !recordHolder.fieldType.equalsIgnoreCase("url"))
																	{
																		// This is the same border composition as the bundle
																		// path. It is built on the worker thread, and only
																		// the final setViewBackground call is posted to the
																		// handler.
																		if(imageView.borderAlpha > 0 &&  imageView.borderWidth > 0){

																			Bitmap outputBitmap = Bitmap.createBitmap(((BitmapDrawable) imageDrawable).getBitmap().getWidth() + imageView.borderWidth*2,((BitmapDrawable) imageDrawable).getBitmap().getHeight()+imageView.borderWidth*2, ((BitmapDrawable) imageDrawable).getBitmap().getConfig());

																			Canvas canvas = new Canvas(outputBitmap);
																			canvas.drawColor(imageView.borderColor);

																			Bitmap src = ((BitmapDrawable) imageDrawable).getBitmap();
																			canvas.drawBitmap(src, imageView.borderWidth, imageView.borderWidth, null);
																			mainHandler.post(new Runnable() {

																				@Override
																				public void run() {
																					ImageLoader.setViewBackground(imageView.imageView, new BitmapDrawable(AppExeMain.getInstance().getResources(), outputBitmap));
																				}

																			});

																		}else {
																			// imageDrawable is reassigned above, so the
																			// anonymous Runnable cannot capture it; this final
																			// copy can be captured instead.
																			final Drawable rowDrawable = imageDrawable;
																			mainHandler.post(new Runnable() {

																				@Override
																				public void run() {
																					imageView.imageView.setImageDrawable(null);
																					ImageLoader.setViewBackground(imageView.imageView, rowDrawable);
																				}

																			});

																		}
																	}
																	else
																	{
																		// The view is hidden when no drawable was produced
																		// or when the type is remoteFile or url.
																		mainHandler.post(new Runnable() {

																			@Override
																			public void run() {
																				imageView.setVisibility(View.GONE);
																			}

																		});
																	}

																}
															}).start();

														}
													}
													else
													{
														try {
															// Without a RecordHolder, the image key comes from
															// the view's variable, and only keys with a
															// placeholder are used. Any exception here,
															// including a null variable, is caught below, and
															// the row simply has no image.
															if (imageView != null && PageUtils.containsPlaceholder(imageView.getVariable().getKey())) {
																imageSource = PageUtils.resolveExpression(record, imageView.getVariable().getKey(), null);

																// A srcLocation containing remote loads
																// BaseURL/images/<source>; one containing url loads
																// the source itself. Both loads center-crop without
																// animation. Both tests use contains, so a location
																// naming both runs both loads.
																if (imageView.component.containsKey("image")) {

																	NSDictionary imageproperty;
																	imageproperty = (NSDictionary) imageView.component.get("image");
																	String imageLocation = imageproperty.get("srcLocation").toString();

																	if (imageLocation.contains("remote")) {
																		String uri = AppMgr.getInstance().getBaseURL() + "/images/" + imageSource;

																		if (uri.startsWith("http:") && versionCompare > 0)
																		{
																			uri = uri.replaceFirst("^http://", "https://");
																		}

																		RequestBuilder<Drawable> glideRequest = GlideHelper.withActivity(AppExeMain.getInstance()).load(uri);
																		glideRequest.dontAnimate();
																		glideRequest.centerCrop();
																		glideRequest.into(imageView.imageView);
																	}
																	if (imageLocation.contains("url")) {

																		RequestBuilder<Drawable> glideRequest = GlideHelper.withActivity(AppExeMain.getInstance()).load(imageSource);
																		glideRequest.dontAnimate();
																		glideRequest.centerCrop();
																		glideRequest.into(imageView.imageView);

																	}
																}
																// A source without http is also tried as an asset
																// named source plus .png. The asset view is added to
																// the row as an extra child at the same frame,
																// unless the component's hidden value is true. A
																// missing asset throws IOException, which only
																// closes the stream.
																if (!(imageSource.contains("http"))) {
																	InputStream ims = null;
																	try {
																		ims = AppExeMain.getInstance().getAssets().open(imageSource + ".png");
																		Drawable d = Drawable.createFromStream(ims, null);

																		ImageView assetView = new ImageView(AppExeMain.getInstance());
																		assetView.setLayoutParams(imageParams);

																		if (heightValue != null) {
																			if (!heightValue.equalsIgnoreCase("true")) {
																				if (d != null) {
																					assetView.setBackground(d);
																				} else {
																					assetView.setBackground(null);
																				}
																				rowToAttachTo.addView(assetView, imageParams);
																			}
																		} else {
																			if (d != null) {
																				assetView.setBackground(d);
																			} else {
																				assetView.setBackground(null);
																			}
																			rowToAttachTo.addView(assetView, imageParams);
																		}

																		ims.close();

																	} catch (IOException ex) {

																		if (ims != null) {
																			ims.close();
																		}

																	}
																}
															}
														}
														catch (Exception ex)
														{
															// the image of this row is skipped
														}
													}

												} catch (Exception e) {
													e.printStackTrace();
												}

											} else {
												if (components.get(attrIdx)
														.getClass()
														.equals(MobImageButton.class)) {
													MobImageButton imageButton = (MobImageButton) components
															.get(attrIdx);
													RecordHolder tag = (RecordHolder) imageButton
															.getTag();
													try{
														// The name is resolved as in the other image paths,
														// except that a plain name is always read from the
														// row through getStringValue, even when the row
														// lacks that key.
														if (tag != null) {
															String imageName = tag.fieldName;

															if (PageUtils.containsPlaceholder(imageName))
															{
																imageName = PageUtils.resolveExpression(record, imageName, null);
															}
															else {
																imageName = PageUtils.getStringValue(record,
																		imageName);
															}
															if (imageName != null && !imageName.equalsIgnoreCase(""))
															{
																Drawable d = null;
																try {
																	// ensureLocalFile maps the name to a file that is
																	// opened from the app's private files. A
																	// FileNotFoundException leaves d null, which hides
																	// the button below.
																	InputStream divide= AppMgr.getInstance().getContext().openFileInput(ResourceLoader.getInstance().ensureLocalFile(new NSString(imageName), true).toString());
																	d = Drawable.createFromStream(divide, "src");
																	divide.close();
																} catch (FileNotFoundException e) {
																	// no local copy of the image
																}

																if (d != null)
																{
																	// Both the background resource and the background
																	// drawable are cleared, so only the scaled image
																	// shows, stretched to the button by FIT_XY.
																	imageButton.setBackgroundResource(0);
																	imageButton.setBackground(null);
																	// The cast requires a bitmap drawable. The bitmap is
																	// scaled to the width and height held in
																	// PageUtils.retryCount and PageUtils.modeFlag.
																	Bitmap icon1 = Bitmap.createScaledBitmap(((BitmapDrawable) d).getBitmap(), PageUtils.retryCount, PageUtils.modeFlag, false);
																	imageButton.setImageDrawable(new BitmapDrawable(AppExeMain.getInstance().getResources(), icon1));
																	imageButton
																			.setScaleType(ImageView.ScaleType.FIT_XY);
																}
																else
																{
																	imageButton.setVisibility(View.GONE);
																}
															}
															imageButton.setTag(tag);
														}
													}catch(Exception e)
													{
														// Any failure while binding the image skips this
														// button completely: continue moves to the next
														// control before the button is added to the row.
														continue;
													}
													// A failure while placing the button leaves it out
													// of the row, and the loop goes on.
													try{
														BaseProperties parentFrame = imageButton.getBaseProperties();
														UIAttributes.Frame frame1 = parentFrame.getFrame();
														RelativeLayout.LayoutParams imageButtonParams = new RelativeLayout.LayoutParams(
																frame1.width, frame1.height);
														imageButtonParams.leftMargin = frame1.x;
														imageButtonParams.topMargin = frame1.y;
														rowToAttachTo.addView(imageButton, imageButtonParams);
													}catch(Exception e)
													{
														// the image button is left out of the row
													}

												} else {
													if (components.get(attrIdx)
															.getClass()
															.equals(MobSegment.class)) {
														// Segments, radio groups, radio buttons and both
														// kinds of combo box get no record value here; each
														// is only retagged and placed at its frame.
														MobSegment segmentView = (MobSegment) components
																.get(attrIdx);
														RecordHolder tag = (RecordHolder) segmentView
																.getTag();
														segmentView.setTag(tag);
														UIAttributes.Frame frame1 = segmentView.getBaseProperties().getFrame();
														RelativeLayout.LayoutParams segmentParams = new RelativeLayout.LayoutParams(
																frame1.width, frame1.height);
														segmentParams.leftMargin = frame1.x;
														segmentParams.topMargin = frame1.y;
														rowToAttachTo.addView(segmentView, segmentParams);
													} else {
														if (components.get(attrIdx)
																.getClass()
																.equals(MobRadioButtonGroup.class)) {
															MobRadioButtonGroup radioButtonGroup = (MobRadioButtonGroup) components
																	.get(attrIdx);
															RecordHolder tag = (RecordHolder) radioButtonGroup
																	.getTag();
															radioButtonGroup.setTag(tag);
															UIAttributes.Frame frame1 = radioButtonGroup.getBaseProperties().getFrame();
															RelativeLayout.LayoutParams radioButtonsParams = new RelativeLayout.LayoutParams(
																	frame1.width, frame1.height);
															radioButtonsParams.leftMargin = frame1.x;
															radioButtonsParams.topMargin = frame1.y;
															rowToAttachTo.addView(radioButtonGroup, radioButtonsParams);
														} else {
															if (components.get(attrIdx)
																	.getClass()
																	.equals(MobRadioButton.class)) {
																MobRadioButton radioButtonGroup = (MobRadioButton) components
																		.get(attrIdx);
																RecordHolder tag = (RecordHolder) radioButtonGroup
																		.getTag();
																radioButtonGroup.setTag(tag);
																UIAttributes.Frame frame1 = radioButtonGroup.getBaseProperties().getFrame();
																RelativeLayout.LayoutParams radioButtonsParams = new RelativeLayout.LayoutParams(
																		frame1.width, frame1.height);
																radioButtonsParams.leftMargin = frame1.x;
																radioButtonsParams.topMargin = frame1.y;
																rowToAttachTo.addView(radioButtonGroup, radioButtonsParams);
															}
															else {
																if (components.get(attrIdx)
																		.getClass()
																		.equals(MobComboBox.class)) {
																	MobComboBox comboBox = (MobComboBox) components
																			.get(attrIdx);
																	RecordHolder tag = (RecordHolder) comboBox
																			.getTag();
																	comboBox.setTag(tag);
																	UIAttributes.Frame frame1 = comboBox.getBaseProperties().getFrame();
																	RelativeLayout.LayoutParams comboboxParams = new RelativeLayout.LayoutParams(
																			frame1.width, frame1.height);
																	comboboxParams.leftMargin = frame1.x;
																	comboboxParams.topMargin = frame1.y;
																	rowToAttachTo.addView(comboBox, comboboxParams);
																}
																else {
																	if (components.get(attrIdx)
																			.getClass()
																			.equals(MobEditableComboBox.class)) {
																		MobEditableComboBox comboBox = (MobEditableComboBox) components
																				.get(attrIdx);
																		RecordHolder tag = (RecordHolder) comboBox
																				.getTag();
																		comboBox.setTag(tag);
																		UIAttributes.Frame frame1 = comboBox.getBaseProperties().getFrame();
																		RelativeLayout.LayoutParams comboboxParams = new RelativeLayout.LayoutParams(
																				frame1.width, frame1.height);
																		comboboxParams.leftMargin = frame1.x;
																		comboboxParams.topMargin = frame1.y;
																		rowToAttachTo.addView(comboBox, comboboxParams);
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the index of the child whose Integer tag equals the given tag.
	 *
	 * @return the child index, or -1 when none matches
	 * */
	public static int getGroupIndex(int tag, LinearLayout data) {
		// Children without a tag are skipped, and a tagged child whose tag is not an Integer
		// throws ClassCastException. The first match wins, so duplicate tags return the lowest
		// index.
		int total = data.getChildCount();
		for (int index = 0; index < total; index++) {
			if (data.getChildAt(index).getTag() != null) {
				if (((Integer) data.getChildAt(index).getTag()) == tag) {
					return index;
				}
			}
		}
		return -1;
	}


	/**
	 * Finds, inside the row at the given index, the child whose tag id
	 * equals the given tag.
	 *
	 * @return the child index, or -1 when none matches
	 * */
	public static int getRowIndex(int tag, int index, LinearLayout data) {

		// getChildAt returns null for an index out of range, which gives -1. Every tagged child of
		// the row must carry a RouteInfo, and children are matched on its rowIndex.
		LinearLayout row = (LinearLayout) data.getChildAt(index);
		if (row != null) {
			int total = row.getChildCount();

			for (int child = 0; child < total; child++) {
				if (row.getChildAt(child).getTag() != null) {
					RouteInfo dbTag = (RouteInfo) row.getChildAt(child).getTag();
					if (dbTag.rowIndex == tag) {
						return child;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Creates the vertical container holding the row views of a table view.
	 *
	 * @param resource layout resource of a row
	 * @return the container
	 * */
	public static LinearLayout createRowContainer(int resource) {
		// Ten rows are inflated from the layout, and each is followed by a separator. The
		// container therefore holds twenty children, with rows at even indexes and separators at
		// odd ones.
		LayoutInflater inflater;
		LinearLayout rowContainer = new LinearLayout(AppMgr.getInstance().getContext());
		rowContainer.setOrientation(LinearLayout.VERTICAL);
		inflater = (LayoutInflater) AppMgr.getInstance().getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View inflatedView;
		RelativeLayout inflatedRowId;
		int rowIndex = 0;
		int rowCount = 10; // handle 10 rows.
		while (rowIndex < rowCount) {
			inflatedView = (View) inflater.inflate(resource, null);
			inflatedRowId = (RelativeLayout) inflatedView
					.findViewById(R.id.row_id);
			// The inflated row_id layout is emptied of its children. Each row gets a white
			// background and a fixed 40-pixel height, and is made clickable and focusable.
			inflatedRowId.removeAllViews();
			inflatedView.setBackgroundColor(Color.WHITE);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 40);
			inflatedView.setLayoutParams(params);
			inflatedView.setClickable(true);
			inflatedView.setFocusable(true);
			rowContainer.addView(inflatedView);
			ImageView mImageView = createSeparatorView();
			rowContainer.addView(mImageView);
			rowIndex++;
		}
		return rowContainer;
	}

	/**
	 * Creates a plain label used with listViews.
	 *
	 * @param label
	 *            text of the label
	 * @return View
	 * */
	public static TextView createLabelView(String label) {
		// Text is 16sp and black, with a 20-pixel left padding, vertically centred.
		// createBoldLabelView differs only in its bold typeface.
		final TextView textview = new TextView(AppMgr.getInstance().getContext());
		textview.setText(label);
		textview.setTextSize(16);
		textview.setTextColor(Color.BLACK);
		textview.setPadding(20, 0, 0, 0);
		textview.setGravity(Gravity.CENTER_VERTICAL);
		return textview;
	}


	/**
	 * Create bold label used with listViews.
	 *
	 * @param label
	 *            text of the label
	 * @return View
	 * */
	public static TextView createBoldLabelView(String label) {
		final TextView textview = new TextView(AppMgr.getInstance().getContext());
		textview.setText(label);
		textview.setTextSize(16);
		textview.setTextColor(Color.BLACK);
		textview.setPadding(20, 0, 0, 0);
		textview.setGravity(Gravity.CENTER_VERTICAL);
		textview.setTypeface(Typeface.DEFAULT_BOLD);
		return textview;
	}

	/**
	 * Creates the view described by the attribute template and stores its
	 * field binding in the record holder.
	 *
	 * @see RecordHolder
	 * @return the created view, or null when the template has no view type
	 * */
	public static Object createFieldView(NSDictionary attributeTemplate,
			RecordHolder recordHolder, NSDictionary records,
			RecordListener parent, DataPageLayout activity,
			NSDictionary record, List<NSDictionary> data, int position, int index) {

		// Only the viewType key matters. The loop scans the keys until it finds viewType, builds
		// at most one control and then breaks, so a template without viewType returns null.
		Object resultView = null;
		// pageTab and pageNav are forced to false in the caller's own template before any control
		// is built from it.
		attributeTemplate.put("pageTab",new NSNumber(false));
		attributeTemplate.put("pageNav",new NSNumber(false));

		for(String key : attributeTemplate.allKeys())
		{
			if (key.equalsIgnoreCase("viewType"))
			{

				PageUtils.ViewType viewType = PageUtils.ViewType.fromLabel(attributeTemplate.get(key).toString());

				switch (viewType)
				{
					case BUTTON:
						// For buttons, the template must hold a type key that is a NSString.
						String type = (((NSString) attributeTemplate
								.get("type")).toString());

						if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("round")) {
							Button	button = new MobButton(AppMgr
									.getInstance().getContext(), attributeTemplate,
									activity, record);
							// With both fieldname and fieldtype, the binding is taken as given.
							// Otherwise the element name is matched against records; then a
							// bracketed title, stripped of [ and ], is matched; anything else is
							// marked not_used. Example: title [price], with price in records,
							// gives fieldName price and the records' value for price as fieldType.
							if (attributeTemplate.containsKey("fieldname")
									&& attributeTemplate.containsKey("fieldtype")) {
								recordHolder.fieldName = ((NSString) attributeTemplate
										.get("fieldname")).toString();
								recordHolder.fieldType = ((NSString) attributeTemplate
										.get("fieldtype")).toString();
								// The control's first tag must be a String. It is read here as the
								// element name, before the tag is replaced by the holder.
								recordHolder.elementName = (String) button
										.getTag();
							} else {
								try {
									String elementName = PageUtils.getStringValue(attributeTemplate, "name");
									if (elementName.equalsIgnoreCase("")) {
										recordHolder.elementName = "";
									} else {
										recordHolder.elementName = elementName;
									}

									if (records.containsKey(elementName)) {
										recordHolder.fieldName = elementName;
										recordHolder.fieldType = PageUtils.getStringValue(records, elementName);
									} else {
										String resolvedValue = new String(attributeTemplate.containsKey("title")
												? PageUtils.getStringValue(attributeTemplate, "title") : "");

										if (PageUtils.containsPlaceholder(resolvedValue)) {
											resolvedValue = PageUtils.getStringValue(attributeTemplate, "title");
											resolvedValue = resolvedValue.replace("[", "");
											resolvedValue = resolvedValue.replace("]", "");
											if (records.containsKey(resolvedValue)) {
												recordHolder.fieldName = resolvedValue;
												recordHolder.fieldType = PageUtils.getStringValue(records, resolvedValue);
											} else {
												recordHolder.fieldName = "not_used";
											}
										} else {
											recordHolder.fieldName = "not_used";
										}
									}
								} catch (Exception e) {
									Logger.e(e);
								}
							}
							recordHolder.tagValue = (String) button
									.getTag();
							button.setTag(recordHolder);
							// On click, the row's record is copied into both the page data and the
							// db data, and then the button's actions, if any, are sent to
							// ActionMgr with the argument 2.
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (null != record) {
										for (String key : record.allKeys()) {
											activity.putPageData(key, record.get(key));
											activity.putDbData(key, record.get(key));
										}
									}
									NSArray actions = ((MobButton) v).getActions();
									if (actions != null) {
										ActionMgr.getInstance()
												.sendActionMessage(actions, 2);
									}

								}
							});
							resultView = button;
							break;
						}
						else if (type.equalsIgnoreCase("toggle")) {
							ToggleButton toggleButton = new MobToggleButton(
									AppMgr.getInstance().getContext(), attributeTemplate,
									activity, record);
							recordHolder.elementName = (String) toggleButton
									.getTag();
							// A toggle binds only through both fieldname and fieldtype; any other
							// template leaves it not_used.
							if (attributeTemplate.containsKey("fieldname")
									&& attributeTemplate.containsKey("fieldtype")) {
								recordHolder.fieldName = ((NSString) attributeTemplate
										.get("fieldname")).toString();
								recordHolder.fieldType = ((NSString) attributeTemplate
										.get("fieldtype")).toString();

							} else {
								recordHolder.fieldName = "not_used";
							}
							recordHolder.tagValue = (String) toggleButton
									.getTag();
							toggleButton.setTag(recordHolder);

							resultView = toggleButton;
							break;
						}
						else if (type.equalsIgnoreCase("image")) {
							MobImageButton   imageButton = new MobImageButton(AppMgr
									.getInstance().getContext(), attributeTemplate,
									activity, record);
							recordHolder.elementName = (String) imageButton
									.getTag();
							// Here the second key tested is type, not fieldtype, so fieldType
							// becomes the button's own type value. A bracketed fieldname is
							// stripped only when the bare name is a key of records.
							if (attributeTemplate.containsKey("fieldname")
									&& attributeTemplate.containsKey("type")) {
								recordHolder.fieldName = ((NSString) attributeTemplate
										.get("fieldname")).toString();
								recordHolder.fieldType = ((NSString) attributeTemplate
										.get("type")).toString();

								if (PageUtils
										.containsPlaceholder(recordHolder.fieldName)) {
									String strippedKey = recordHolder.fieldName.replace(
											"[", "").replace("]", "");
									if (records.containsKey(strippedKey)) {
										recordHolder.fieldName = strippedKey;
									}
								}
							} else {
								// Without those keys, the button's image name is matched against
								// records directly, then with its brackets stripped. A null image
								// name leaves fieldName unset.
								String resolvedValue = null;
								resolvedValue = imageButton.getimagename();
								if (resolvedValue != null) {
									recordHolder.elementName = resolvedValue;
									if (records.containsKey(resolvedValue)) {
										recordHolder.fieldName = resolvedValue;
										recordHolder.fieldType = PageUtils.getStringValue(records, resolvedValue);
									} else if (PageUtils.containsPlaceholder(resolvedValue)) {
										resolvedValue = resolvedValue.replace("[", "");
										resolvedValue = resolvedValue.replace("]", "");
										if (records.containsKey(resolvedValue)) {
											recordHolder.fieldName = resolvedValue;
											recordHolder.fieldType = PageUtils.getStringValue(records, resolvedValue);
										} else {
											recordHolder.fieldName = "not_used";
										}
									} else {
										recordHolder.fieldName = "not_used";
									}
								}
							}
							recordHolder.tagValue = (String) imageButton
									.getTag();
							imageButton.setTag(recordHolder);
							imageButton
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (null != record) {
												for (String key : record.allKeys()) {
													activity.putPageData(key,
															record.get(key));
													activity.putDbData(key,
															record.get(key));
												}
											}

											NSArray actions = ((MobImageButton) v)
													.getActions();

											if (actions != null) {
												ActionMgr.getInstance()
														.sendActionMessage(
																actions,
																2);
											}

										}
									});

							resultView = imageButton;
							break;

						} else if (type.equalsIgnoreCase("Radio")) {
							LinearLayout	radioButton = new MobRadioButton(
									AppMgr.getInstance().getContext(), attributeTemplate,
									activity);
							recordHolder.elementName = (String) radioButton.getTag();
							// A radio button takes the binding from both keys when present. With
							// fieldname alone, only the name is set, and with neither it is
							// not_used.
							if (attributeTemplate.containsKey("fieldname")
									&& attributeTemplate.containsKey("fieldtype")) {
								recordHolder.fieldName = ((NSString) attributeTemplate
										.get("fieldname")).toString();
								recordHolder.fieldType = ((NSString) attributeTemplate
										.get("fieldtype")).toString();

							} else if (attributeTemplate.containsKey("fieldname")) {
								// A numeric fieldname is not a NSString, so the cast fails and
								// the value is read as a number instead. The field type is left
								// unset in this branch.
								try {
									recordHolder.fieldName = ((NSString) attributeTemplate
											.get("fieldname")).toString();
								}catch(Exception e)
								{
									recordHolder.fieldName = ((NSNumber) attributeTemplate
											.get("fieldname")).toString();
								}

							} else {
								recordHolder.fieldName = "not_used";
							}
							recordHolder.tagValue = (String) radioButton
									.getTag();
							radioButton.setTag(recordHolder);
							resultView = radioButton;
							break;
						}
						// any other button type is shown as a label

					case LABEL:
					case LINKLABEL:
						// A label binds in two steps. First the fieldname key is used when
						// present; then, if the resulting field name is empty, the binding falls
						// back to the label's text.
						PageManager.tabsEnabled = true;
						MobLabelView label = new MobLabelView(
								AppMgr.getInstance().getContext(), attributeTemplate,
								activity, true);
						recordHolder.elementName = (String) label
								.getTag();
						if (attributeTemplate.containsKey("autocapitalizationType")) {
							recordHolder.autocapitalizationType = PageUtils.getStringValue(attributeTemplate, "autocapitalizationType");
						}
						if (attributeTemplate.containsKey("fieldname")) {
							// The fieldType is TEXT here. A dynamic name is resolved by
							// TemplateResolver against the template; otherwise a placeholder is
							// resolved against the page data, not against the row.
							String fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();
							recordHolder.fieldName = fieldName;
							recordHolder.fieldType = "TEXT";
							if (fieldName != null && TemplateResolver.isDynamic(fieldName)) {
								fieldName = TemplateResolver.resolve(recordHolder.fieldName, attributeTemplate);
								recordHolder.fieldName = fieldName;
							} else if (recordHolder.fieldName != null && PageUtils.containsPlaceholder(recordHolder.fieldName)) {
								fieldName = PageUtils.resolveExpression(activity.getPageData(), recordHolder.fieldName, null);
								recordHolder.fieldName = fieldName;
							}
						}else {
							// The name is the label's shown text, or the template's text key when
							// that is empty. After template resolution, a bracketed name found in
							// records takes the records' type, a bracketed name not found gives an
							// empty field name, and a plain name becomes the field name itself.
							// Example: [qty], with qty in records, gives fieldName qty.
							String name = ""+label.textView.getText();
							String nameTemp = PageUtils.getStringValue(attributeTemplate, "text");
							if(name.isEmpty() && nameTemp != null){
								name = nameTemp;
							}
							recordHolder.elementName = name;

							if (TemplateResolver.isDynamic(name)) {
								name = TemplateResolver.resolve(name, null);

							}

							if (PageUtils.containsPlaceholder(name)) {
								name = name.replace("[", "");
								name = name.replace("]", "");
								if (records.containsKey(name)) {
									recordHolder.fieldName = name;
									recordHolder.fieldType = PageUtils.getStringValue(records, name);
								}
								else {
									recordHolder.fieldName = "";
								}
							} else if (name != null && !PageUtils.containsPlaceholder(name)) {
								recordHolder.fieldName = name;
							} else {
								recordHolder.fieldName = "";
							}
						}
						// The text-based lookup is repeated when the fieldname path left an empty
						// name, so a label with an empty fieldname still binds through its text.
						if (recordHolder.fieldName.equalsIgnoreCase("")) {
							String name = ""+label.textView.getText();
							String nameTemp = PageUtils.getStringValue(attributeTemplate, "text");
							if(name.isEmpty() && nameTemp != null){
								name = nameTemp;
							}
							recordHolder.elementName = name;
							if (TemplateResolver.isDynamic(name)) {
								name = TemplateResolver.resolve(name, null);
							}

							if (PageUtils.containsPlaceholder(name)) {
								name = name.replace("[", "");
								name = name.replace("]", "");
								if (records.containsKey(name)) {
									recordHolder.fieldName = name;
									recordHolder.fieldType = PageUtils.getStringValue(records, name);
								}
								else {
									recordHolder.fieldName = "";
								}
							} else if (name != null && !PageUtils.containsPlaceholder(name)) {
								recordHolder.fieldName = name;
							} else {
								recordHolder.fieldName = "";
							}
						}
						recordHolder.tagValue = (String) label
								.getTag();
						label.setTag(recordHolder);
						resultView = label;
						break;


					case TEXTFIELD:
					case TEXTVIEW:
					case NUMERICFIELD:
						PageManager.tabsEnabled = true;
						// Beyond the tag, an edit text also receives the row's record, the full
						// data list and its position in the list.
						MobEditText	editText = new MobEditText(AppMgr
								.getInstance().getContext(), attributeTemplate, activity, 0, index);

						if (attributeTemplate
								.containsKey("autocapitalizationType")) {
							recordHolder.autocapitalizationType = PageUtils
									.getStringValue(attributeTemplate,
											"autocapitalizationType");
						}

						if (attributeTemplate
								.containsKey("flexibleHeight")) {
							// flexibleHeight must be a NSNumber. Its string form is stored, and
							// addRowViews compares it with true to decide whether the row wraps
							// the edit text.
							recordHolder.flexibleHeight = ((NSNumber) attributeTemplate
									.get("flexibleHeight")).toString();
						}


						if (attributeTemplate.containsKey("fieldname")
								&& attributeTemplate.containsKey("fieldtype")) {
							recordHolder.fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();
							recordHolder.fieldType = ((NSString) attributeTemplate
									.get("fieldtype")).toString();
						} else {
							// Without both keys, fieldname is preferred over text. A template with
							// neither gets an empty field name, and fieldType stays unset in all
							// these cases.
							String fieldName = null;
							if (attributeTemplate.containsKey("fieldname")) {
								fieldName = "fieldname";

							} else if (attributeTemplate.containsKey("text")) {
								fieldName = "text";
							} else {
								recordHolder.fieldName = "";
							}

							if (fieldName != null) {
								recordHolder.fieldName = ((NSString) attributeTemplate
										.get(fieldName)).toString();

							}
						}

						recordHolder.tagValue = (String) editText.getTag();
						editText.setTag(recordHolder);
						editText.setIsPartOfList(true);
						editText.setRecordsIfPartOfList(record);
						editText.setDataIfPartOfList(data);
						editText.setPositionInList(position);


						resultView = editText;
						break;
					case COMBOBOX:
						// When present, editable must be a NSNumber.
						if (attributeTemplate.containsKey("editable") && ((NSNumber) attributeTemplate.get("editable")).boolValue()) {
							// Editable and plain combo boxes bind the same way: through both
							// fieldname and fieldtype, or else as not_used.
							RelativeLayout comboBox = new MobEditableComboBox(AppMgr
									.getInstance().getContext(), attributeTemplate,
									activity);
							recordHolder.elementName = (String) comboBox.getTag();

							if (attributeTemplate.containsKey("fieldname") && attributeTemplate.containsKey("fieldtype")) {
								recordHolder.fieldName = ((NSString) attributeTemplate
										.get("fieldname")).toString();
								recordHolder.fieldType = ((NSString) attributeTemplate
										.get("fieldtype")).toString();
							} else {
								recordHolder.fieldName = "not_used";
							}
							recordHolder.tagValue = (String) comboBox
									.getTag();
							comboBox.setTag(recordHolder);
							resultView = comboBox;
							break;
						}
						else {
							LinearLayout comboBox = new MobComboBox(AppMgr
									.getInstance().getContext(), attributeTemplate,
									activity, false);
							recordHolder.elementName = (String) comboBox.getTag();
							if (attributeTemplate.containsKey("fieldname") && attributeTemplate.containsKey("fieldtype")) {
								recordHolder.fieldName = ((NSString) attributeTemplate
										.get("fieldname")).toString();
								recordHolder.fieldType = ((NSString) attributeTemplate
										.get("fieldtype")).toString();
							} else {
								recordHolder.fieldName = "not_used";
							}
							recordHolder.tagValue = (String) comboBox
									.getTag();
							comboBox.setTag(recordHolder);
							resultView = comboBox;
							break;
						}
					case PROGRESSBAR:
						// Progress bars, sliders and switches bind only through both fieldname and
						// fieldtype. addRowViews later reads their REAL, INT or BOOLEAN values
						// through the fieldType stored here.
						RelativeLayout progressBar = new MobProgressBar(AppMgr
								.getInstance().getContext(), attributeTemplate,
								activity);

						recordHolder.elementName = (String) progressBar
								.getTag();

						if (attributeTemplate.containsKey("fieldname")
								&& attributeTemplate.containsKey("fieldtype")) {
							recordHolder.fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();
							recordHolder.fieldType = ((NSString) attributeTemplate
									.get("fieldtype")).toString();
						} else {
							recordHolder.fieldName = "not_used";
						}

						recordHolder.tagValue = (String) progressBar
								.getTag();
						progressBar.setTag(recordHolder);
						resultView = progressBar;
						break;
					case SLIDER:
						RelativeLayout seekBar = new MobSeekBar(AppMgr
								.getInstance().getContext(), attributeTemplate,
								activity);


						recordHolder.elementName = (String) seekBar
								.getTag();

						if (attributeTemplate.containsKey("fieldname")
								&& attributeTemplate.containsKey("fieldtype")) {
							recordHolder.fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();
							recordHolder.fieldType = ((NSString) attributeTemplate
									.get("fieldtype")).toString();
						} else {
							recordHolder.fieldName = "not_used";
						}

						recordHolder.tagValue = (String) seekBar.getTag();
						seekBar.setTag(recordHolder);
						resultView = seekBar;
						break;
					case SWITCH:
						ImageButton switchView = new MobSwitchView(
								AppMgr.getInstance().getContext(), attributeTemplate,
								activity);

						recordHolder.elementName = (String) switchView
								.getTag();

						if (attributeTemplate.containsKey("fieldname")
								&& attributeTemplate.containsKey("fieldtype")) {
							recordHolder.fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();
							recordHolder.fieldType = ((NSString) attributeTemplate
									.get("fieldtype")).toString();
						} else {
							recordHolder.fieldName = "not_used";
						}
						recordHolder.tagValue = (String) switchView
								.getTag();
						switchView.setTag(recordHolder);
						resultView = switchView;

						break;

					case IMAGE:
						PageManager.tabsEnabled = true;
						MobImageView imageView = new MobImageView(
								AppMgr.getInstance().getContext(), attributeTemplate,
								activity);
						recordHolder.elementName = (String) imageView
								.getTag();
						// When the view's tag is null, the template's name, if present, becomes
						// the element name.
						if(recordHolder.elementName == null)
						{
							if (attributeTemplate.containsKey("name"))
							{
								recordHolder.elementName = PageUtils.getStringValue(attributeTemplate, "name");
							}
						}
						// property is the image dictionary, or null when the key is absent; the
						// cast fails if the value is not a dictionary.
						NSDictionary property = (NSDictionary)attributeTemplate.get("image");

						if (attributeTemplate.containsKey("fieldname")
								&& attributeTemplate.containsKey("fieldtype")) {
							recordHolder.fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();
							recordHolder.fieldType = ((NSString) attributeTemplate
									.get("fieldtype")).toString();
						} else {
							// Without both keys, the view's image name is matched against records
							// as an image button's would be. A null image name keeps fieldname
							// when the template has one.
							String resolvedValue = null;
							resolvedValue = imageView.getimagename();
							if (resolvedValue == null) {
								if (attributeTemplate.containsKey("fieldname")) {
									recordHolder.fieldName = ((NSString) attributeTemplate
											.get("fieldname")).toString();

								}
							} else {
								recordHolder.elementName = resolvedValue;
								if (records.containsKey(resolvedValue)) {
									recordHolder.fieldName = resolvedValue;
									recordHolder.fieldType = PageUtils.getStringValue(records, resolvedValue);
								} else if (PageUtils.containsPlaceholder(resolvedValue)) {
									resolvedValue = resolvedValue.replace("[", "");
									resolvedValue = resolvedValue.replace("]", "");
									if (records.containsKey(resolvedValue)) {
										recordHolder.fieldName = resolvedValue;
										recordHolder.fieldType = PageUtils.getStringValue(records, resolvedValue);
									} else {
										recordHolder.fieldName = "not_used";
									}
								} else {
									recordHolder.fieldName = "not_used";
								}
							}

						}

						// The image dictionary overrides earlier choices. srcLocation becomes the
						// fieldType that addRowViews dispatches on; a url source takes imageName
						// as the field. Any other source that has a filename uses
						// filename.fileext, or filename alone when the fileext value is null.
						// Example: filename logo with fileext png gives logo.png.
						if(property != null)
						{

							boolean remote = false;
							if(property.containsKey("srcLocation"))
							{
								recordHolder.fieldType = PageUtils.getStringValue(property,"srcLocation");
							}

							if (recordHolder.fieldType != null && recordHolder.fieldType.equalsIgnoreCase("url")  && property.containsKey("imageName")) {
								recordHolder.fieldName = PageUtils.getStringValue(property,"imageName");
								remote = true;

							}
							else {
								remote = false;
							}
							if (remote == false && property.containsKey("filename")) {
								recordHolder.fieldName = PageUtils.getStringValue(property,"fileext") != null ? (PageUtils.getStringValue(property,"filename") + "." + PageUtils.getStringValue(property,"fileext") )
										: PageUtils.getStringValue(property,"filename");
							}
						}

						recordHolder.tagValue = (String) imageView.getTag();
						imageView.setTag(recordHolder);

						resultView = imageView;
						break;

					case SEGMENT:

						LinearLayout segmentView = new MobSegment(
								AppMgr.getInstance().getContext(), attributeTemplate,
								activity);

						recordHolder.elementName = (String) segmentView
								.getTag();
						if (attributeTemplate.containsKey("fieldname")
								&& attributeTemplate.containsKey("fieldtype")) {
							recordHolder.fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();
							recordHolder.fieldType = ((NSString) attributeTemplate
									.get("fieldtype")).toString();
						} else {
							recordHolder.fieldName = "not_used";
						}
						recordHolder.tagValue = (String) segmentView
								.getTag();
						segmentView.setTag(recordHolder);
						resultView = segmentView;
						break;

					case RADIOGROUP:
						LinearLayout radioButtonGroup = new MobRadioButtonGroup(
								AppMgr.getInstance().getContext(), attributeTemplate,
								activity);

						recordHolder.elementName = (String) radioButtonGroup
								.getTag();

						if (attributeTemplate.containsKey("fieldname")
								) {
							recordHolder.fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();

							// A placeholder in a radio group's fieldname is resolved against the
							// page data, not against the row.
							if(PageUtils.containsPlaceholder(recordHolder.fieldName))
							{
								recordHolder.fieldName = PageUtils.resolveExpression(
										activity.getPageData(), recordHolder.fieldName, null);
							}
						} else {
							recordHolder.fieldName = "not_used";
						}
						recordHolder.tagValue = (String) radioButtonGroup
								.getTag();
						radioButtonGroup.setTag(recordHolder);

						resultView = radioButtonGroup;
						break;
					case TABS:

						LinearLayout tabsView = new MobTabs(
								AppMgr.getInstance().getContext(), attributeTemplate,
								activity);

						recordHolder.elementName = (String) tabsView
								.getTag();
						// Tabs bind only through both fieldname and fieldtype, or else as
						// not_used.
						if (attributeTemplate.containsKey("fieldname")
								&& attributeTemplate.containsKey("fieldtype")) {
							recordHolder.fieldName = ((NSString) attributeTemplate
									.get("fieldname")).toString();
							recordHolder.fieldType = ((NSString) attributeTemplate
									.get("fieldtype")).toString();
						} else {
							recordHolder.fieldName = "not_used";
						}
						recordHolder.tagValue = (String) tabsView
								.getTag();
						tabsView.setTag(recordHolder);

						resultView = tabsView;

						break;
					default:
						break;
				}
				// The key scan stops once viewType has been handled, even when the switch built
				// nothing.
				break;
			}
		}
		return resultView;
	}

	/**
	 * Create separator view defining the line color.
	 *
	 * @return View
	 * */
	public static ImageView createSeparatorView() {
		ImageView view = new ImageView(AppMgr.getInstance().getContext());
		view.setBackgroundColor(Color.BLACK);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		return view;
	}

	/**
	 * Reads the current cursor row into a map, using the column types of the
	 * type map.
	 *
	 * @param cursor
	 *            our queried results
	 * @param typeMap
	 *            column types
	 * @param table
	 *            column used as rowid when the cursor has none
	 * @see NSString, NSNumber
	 * @return result
	 * */
	public static NSDictionary readCursorRow(Cursor cursor, NSDictionary typeMap,
											String table) {

		// The call passes typed as false. TEXT columns stay as text, and rowid falls back to the
		// column named by table.
		return readCursorRowTyped(cursor, typeMap, table, false);
	}

	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on a row. With
	 * typed set, an unmapped TEXT column whose value parses as a number is stored as a double
	 * string, and no rowid is added when the cursor has no rowid column.
	 */
	public static NSDictionary readCursorRowTyped(Cursor cursor, NSDictionary typeMap,
			String table, boolean typed) {

		NSDictionary columnValueMap = new NSDictionary();
		String colType, colName;
		int scanningColumn, currentColumn;
		scanningColumn = 0;

		currentColumn = cursor.getColumnCount();
		while (scanningColumn < currentColumn) {
			colName = cursor.getColumnName(scanningColumn);
			// Every column first gets an empty string. A null value in a handled type, or a type
			// that is not recognized, keeps that empty string.
			columnValueMap.put(colName, new NSString(""));
			// A column missing from the type map is treated as TEXT.
			colType = typeMap.containsKey(colName) ? PageUtils.getStringValue(typeMap,
					colName) : "TEXT";
			if (colType != null) {
				if (colType.equalsIgnoreCase("TEXT")) {
					// Numeric detection runs only when typed is set and the column is absent from
					// the map. Example: "42" becomes "42.0" through getDouble; a non-numeric or
					// null value logs a datatype error and is kept as text, with null giving "".
					if(typed && !typeMap.containsKey(colName)) {
						boolean isNumeric = false;
						try {
							Double.parseDouble(cursor.getString(scanningColumn));
							isNumeric = true;
						} catch (Exception datatypeException) {
							Logger.logError("datatype exception", datatypeException.getMessage());
						}

						columnValueMap.put(cursor
								.getColumnName(scanningColumn), isNumeric ?
										new NSString(String.valueOf(cursor.getDouble(scanningColumn))) :
								new NSString((cursor
								.getString(scanningColumn) != null ? cursor
								.getString(scanningColumn) : "")));

					} else {
						columnValueMap.put(cursor.getColumnName(scanningColumn),
								new NSString((cursor
										.getString(scanningColumn) != null ? cursor
										.getString(scanningColumn) : "")));
					}
				} else if (colType.equalsIgnoreCase("INTEGER")) {
					// For INTEGER, a null value stays an empty string, an empty value becomes 0,
					// and anything else is parsed by NSNumber from its text.
					if (!cursor.isNull(scanningColumn)) {
						if (!cursor.getString(scanningColumn).equalsIgnoreCase("")) {
							columnValueMap.put(
									cursor.getColumnName(scanningColumn),
									new NSNumber((cursor
											.getString(scanningColumn))));
						} else {
							columnValueMap.put(
									cursor.getColumnName(scanningColumn),
									new NSNumber("0"));
						}
					} else {
						columnValueMap.put(
								cursor.getColumnName(scanningColumn),
								new NSString(""));
					}
				}
				else if (colType.equalsIgnoreCase("REAL") && !cursor.isNull(scanningColumn)) {
					// REAL and BOOLEAN values are parsed from their text the same way as integers,
					// while date and time types below are kept as strings.
					columnValueMap
							.put(cursor.getColumnName(scanningColumn),
									new NSNumber(
											(cursor.getString(scanningColumn))));
				}
				else if (colType.equalsIgnoreCase("BOOLEAN") && !cursor.isNull(scanningColumn)) {
					columnValueMap
							.put(cursor.getColumnName(scanningColumn),
									new NSNumber(
											(cursor.getString(scanningColumn))));
				} else if ((colType.equalsIgnoreCase("DATE") || colType.equalsIgnoreCase("TIMESTAMP") || colType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE") || colType.equalsIgnoreCase("TIME")) && !cursor.isNull(scanningColumn)) {
					columnValueMap
							.put(cursor.getColumnName(scanningColumn),
									new NSString(
											(cursor.getString(scanningColumn) != null ? cursor
													.getString(scanningColumn) : "")));
				} else {
					// Only types taken from the type map reach this branch, so the map entry
					// exists here and must be a NSString.
					Logger.log("listutils",
							"not recognize map type: "
									+ ((NSString) typeMap.get(colName))
											.toString());
					Logger.log("listutils", "not recognize sys colnamee : " + colName);
				}
			}
			scanningColumn++;
		}
		// rowid comes from a rowid column when there is one. Otherwise the untyped form reads the
		// column named by table; example: table id holding 7 gives rowid 7.
		if (cursor.getColumnIndex("rowid") >= 0) {
			columnValueMap.put("rowid", new NSNumber(
					cursor.getString(cursor.getColumnIndex("rowid"))));
		} else {
			if(!typed)
			{
				columnValueMap.put("rowid", new NSNumber(
						cursor.getString(cursor
								.getColumnIndex(table))));
			}
		}
		return columnValueMap;
	}

	/**
	 * Fetches the URL and decodes the stream. The result is scaled to the image view's frame,
	 * cached as a PNG under the URL's last path segment, and returned as a drawable; a stream that
	 * does not decode returns null.
	 */
	public static Drawable downloadImage(String sUrl, MobImageView imageView) throws IOException {

		URL url = new URL(sUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.connect();

		InputStream input = connection.getInputStream();

		BitmapFactory.Options options = new BitmapFactory.Options();

		// Only the final false value of inJustDecodeBounds counts, so the decode returns pixels
		// rather than bounds only. BitmapFactory rounds the sample size of 6 down to a power of
		// two, 4, so each dimension is decoded at a quarter.
		options.inJustDecodeBounds = true;
		options.inSampleSize=6;
		options.inJustDecodeBounds=false;

		Bitmap myBitmap = BitmapFactory.decodeStream(input,null,options);
		input.close();
		connection.disconnect();

		if (myBitmap != null) {

			// The bitmap is stretched to the frame's width and height without keeping its aspect
			// ratio.
			Bitmap icon = Bitmap.createScaledBitmap(myBitmap, imageView.getBaseProperties().getFrame().width, imageView.getBaseProperties().getFrame().height , false);
			saveImageToCache(icon, sUrl);
			return new BitmapDrawable(AppExeMain.getInstance().getResources(), icon);

		}
		else
		{
			return null;
		}

	}

	/**
	 * Returns the row's value for the key, resolving a placeholder key against the row. If that
	 * yields null, a placeholder key is resolved against records instead, and a plain key is
	 * returned as it is.
	 */
	private static String resolveBindingValue(NSDictionary records, NSDictionary record,
			String key, RecordHolder tag) {
		String controlValue = PageUtils.containsPlaceholder(key) ?
				PageUtils.resolveExpression(record, key, null) :
				PageUtils.getStringValue(record, key);

		if (controlValue == null) {
			if(PageUtils.containsPlaceholder(key))
			{
				key = PageUtils.resolveExpression(
						records, key,
						null);
			}
		} else {
			key = controlValue;
		}
		return key;
	}

	public static String resolveBoundValue(NSDictionary record, NSDictionary records,
										   String key) {
		// A row without data gives the key itself.
		if (record == null)
			return key;
		// The value is read from records, not the row, and passed with the row to getTypedValue. A
		// key absent from the row, or a null typed value, returns the key itself.
		if (record.containsKey(key)) {
			String value = PageUtils.getStringValue(records, key);

			if (PageUtils.getTypedValue(record, key, value) != null) {
				return PageUtils.getTypedValue(record, key, value);
			}
		}
		return key;
	}

	/**
	 * Replaces each [name] with the row's value for name, from left to right, so every [ must be
	 * followed by a ]. Example: "Hi [first]" with first mapped to Ann gives "Hi Ann".
	 */
	public static String substituteBrackets(String input, NSDictionary record) {
		StringBuilder strBldr = new StringBuilder(input);
		char[] c = null;
		while (input.contains("[")) {
			int start = input.indexOf("[");
			int end = input.indexOf("]");
			// c holds the bracketed text, including both brackets: 7 chars for [first]. input is
			// refreshed from the builder after each pass, so the next indexOf matches the
			// builder's indexes.
			c = new char[(end + 1) - start];
			input.getChars(start, end + 1, c, 0);
			strBldr.delete(start, end + 1);
			strBldr.insert(start, PageUtils.getStringValue(record, new String(c).replace("[", "").replace("]", "")));
			input = strBldr.toString();
		}
		return input;
	}

	/**
	 * Writes the bitmap as a PNG at quality 100 into the private imageDir directory, named by the
	 * text after the last slash of path. Any failure is logged and the image is not cached.
	 */
	static void saveImageToCache(Bitmap img, String path) {
		ContextWrapper contextWrapper = new ContextWrapper(AppExeMain.getInstance());
		File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
		String sourceLoc = path.substring(path.lastIndexOf("/")+1,path.length());
		File mypath = new File(directory, sourceLoc);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath);
			img.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			Logger.e(e);

		}
	}

	public static void loadRowImage(ImageView imageView, String value, int imageSize , RelativeLayout.LayoutParams imageParams)
	{
		// The view is sized to a square of imageSize, converted by PageUtils.floatToInt, and
		// aligned to the parent's left.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				PageUtils.floatToInt(imageSize), PageUtils.floatToInt(imageSize));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imageView.setLayoutParams(layoutParams);
		try {

			// A local copy found through ensureLocalFile is shown directly. A
			// FileNotFoundException falls back to Glide on BaseURL/images/value, unless value is
			// null, empty or the word empty.
			InputStream ims = AppMgr.getInstance().getContext()
			.openFileInput(ResourceLoader.getInstance()
					.ensureLocalFile(new NSString(value), true).toString());
			Drawable d = Drawable
			.createFromStream(ims, "src");
			try {
				ims.close();
			} catch (IOException closeException) {
				// the drawable has already been read
			}

			// A file that does not decode into a drawable hides the view with GONE.
			if (d != null) {
				imageView.setImageDrawable(d);

			} else {
				imageView.setVisibility(View.GONE);
			}
		} catch (FileNotFoundException e) {

			try {
				if(value != null && !value.equalsIgnoreCase("empty") &&
				!value.equalsIgnoreCase(""))
				{
					String uri = AppMgr.getInstance().getContext().getSharedPreferences("CommSettings", Context.MODE_PRIVATE)
							.getString("BaseURL", "") + "/images/" + value;

					// When the URL starts with http:, every http: in it becomes https: before the
					// load; other URLs are loaded as they are.
					if(uri.startsWith("http:"))
					{
						final String urlString = uri.replace("http:", "https:");
						GlideHelper.withActivity(AppExeMain.getInstance()).load(urlString)
								.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
								.into(imageView);
					}
					else
					{
						GlideHelper.withActivity(AppExeMain.getInstance()).load(uri)
								.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
								.into(imageView);
					}
				}
			}catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
	}

	public static void setContactFormLabels(RelativeLayout rowParent, String leftText, String rightText, int height)
	{
		LinearLayout linearLayout= (LinearLayout) rowParent.findViewById(R.id.linearContent);

		if(leftText != null && leftText.length() > 0)
		{
			TextView leftLabel = (TextView) linearLayout.findViewById(R.id.row_contactform_LeftLabel);
			if(leftLabel != null)
			{
				// Text size follows row height and density. Above 160 dpi the left label uses
				// height×0.15, at 160 it uses height×0.3, and below 160 it uses height×0.4, all in
				// sp. Example: height 60 at 320 dpi gives 9sp.
				if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160)
				{
					leftLabel.setTextSize(height * .3f/2);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
					leftLabel.setTextSize(height * .3f);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
					leftLabel.setTextSize(height * .4f);
				}
			leftLabel.setText(leftText);
			}
		}
		TextView rightLabel = null;

		// The right label is looked up even without text, so it can still be padded below. Its
		// sizes are 0.125, 0.25 and 0.3 of the height for the same three density ranges.
		rightLabel = (TextView) linearLayout.findViewById(R.id.row_contactform_RightLabel);

		if(rightText != null && rightText.length() > 0)
		{

			if(rightLabel != null)
			{
				if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160)
				{
					rightLabel.setTextSize(height * .25f/2);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
					rightLabel.setTextSize(height * .25f);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
					rightLabel.setTextSize(height * 0.3f);
				}
			rightLabel.setText(rightText);
			}
		}

		// Only a null left text, not an empty one, gives the right label a 55-pixel left padding
		// with 20 pixels on the other sides.
		if(rightLabel !=null)
		if(leftText == null)
		{
			rightLabel.setPadding(55, 20, 20, 20);
		}

	}

	public static void setDefaultRowLabel(RelativeLayout rowParent, String label, String imageSource, int height)
	{
		// The icon is loaded through loadRowImage at the row height. With no source it is set to
		// GONE.
		ImageView imageView = (ImageView) rowParent.findViewById(R.id.rowIcon);

		if(imageSource != null && imageSource.length() > 0)
		{
			loadRowImage(imageView, imageSource, height, null);
		}
		else
		{
			imageView.setVisibility(View.GONE);
		}

		TextView defaultLabel = (TextView) rowParent.findViewById(R.id.row_default_label);

		if(label != null && label.length() > 0)
		{
			if(defaultLabel != null)
			{
				// This first size is always overwritten, because the three density branches
				// together cover every dpi value.
				defaultLabel.setTextSize(height * .3f);

				if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160)
				{
					defaultLabel.setTextSize(height * .3f/2);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
					defaultLabel.setTextSize(height * .3f);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
					defaultLabel.setTextSize(height * .4f);
				}

			defaultLabel.setEllipsize(TextUtils.TruncateAt.END);
			defaultLabel.setSingleLine();
			defaultLabel.setTextColor(Color.BLACK);
			// The label is laid out again to the right of the icon, vertically centred,
			// single-line and ellipsized at the end, with a 5-unit left margin converted by
			// floatToInt.
			RelativeLayout.LayoutParams defaultLabelParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			defaultLabelParam.leftMargin = PageUtils.floatToInt(5);
			defaultLabelParam.addRule(RelativeLayout.CENTER_VERTICAL);
			defaultLabelParam.addRule(RelativeLayout.RIGHT_OF, R.id.rowIcon);
			defaultLabel.setLayoutParams(defaultLabelParam);
			defaultLabel.setText(label);
			}
		}

	}


	public static void setRightAlignedLabels(RelativeLayout rowParent, String leftText, String rightText, int height)
	{

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// rowContents must exist in the row, since it is used without a check. The right-side
		// container is optional, and without it the right label is skipped.
		RelativeLayout relativeLayout = (RelativeLayout) rowParent.findViewById(R.id.rowContents);
		TextView leftLabel = (TextView) relativeLayout.findViewById(R.id.row_rightaligned_LeftLabel);

		if(leftText != null && leftText.length() > 0)
		{
			if(leftLabel != null)
			{
				if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160)
				{
					leftLabel.setTextSize(height * .3f/2);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
					leftLabel.setTextSize(height * .3f);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
					leftLabel.setTextSize(height * .4f);
				}

			leftLabel.setEllipsize(TextUtils.TruncateAt.END);
			leftLabel.setSingleLine();
			leftLabel.setGravity(Gravity.LEFT);

			layoutParams.leftMargin = PageUtils.floatToInt(5);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

			leftLabel.setLayoutParams(layoutParams);
			// Only the left text goes through AppMgr.localize; the right text is shown as given.
			leftLabel.setText(AppMgr.getInstance().localize(leftText));
			}
		}

		LinearLayout linearLayout = (LinearLayout) rowParent.findViewById(R.id.right);
		TextView rightLabel = null;
		if(linearLayout != null)
		{
			rightLabel = (TextView) linearLayout.findViewById(R.id.row_rightaligned_RightLabel);
		}

		if(rightText != null && rightText.length() > 0)
		{
			if(rightLabel != null)
			{
				if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160)
				{
					rightLabel.setTextSize(height * .25f/2);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
					rightLabel.setTextSize(height* .25f);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
					rightLabel.setTextSize(height * .3f);
				}

			// The right label gets 5-pixel padding except 20 pixels on the right, and is
			// ellipsized on a single vertically centred line.
			rightLabel.setPadding(5, 5, 20, 5 );
			rightLabel.setEllipsize(TextUtils.TruncateAt.END);
			rightLabel.setSingleLine();
			rightLabel.setGravity(Gravity.CENTER_VERTICAL);

			rightLabel.setText(rightText);
			}
		}

	}

	public static void setSubtitleLabels(RelativeLayout rowParent, String mainLabelText, String subLabelText, String iconImageSource, int height )
	{

		ImageView imageView = (ImageView) rowParent.findViewById(R.id.rowIcon);
		if(iconImageSource != null && iconImageSource.length() > 0)
		{
			loadRowImage(imageView, iconImageSource, height, null);
		}
		else
		{
			// Unlike setDefaultRowLabel, a missing icon is made INVISIBLE, so it keeps its space
			// and both labels stay offset to the right of it.
			imageView.setVisibility(View.INVISIBLE);
		}

		TextView mainLabel = (TextView) rowParent.findViewById(R.id.row_subtitle_MainLabel);

		if(mainLabelText != null && mainLabelText.length() > 0)
		{
			if(mainLabel != null)
			{
				if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160)
				{
					mainLabel.setTextSize(height * .3f/2);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
					mainLabel.setTextSize(height * .3f);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
					mainLabel.setTextSize(height * .4f);
				}

			mainLabel.setEllipsize(TextUtils.TruncateAt.END);
			mainLabel.setSingleLine();
			mainLabel.setTextColor(Color.BLACK);

			// The main label sits right of the icon with 5-unit left and top margins, sized 0.15,
			// 0.3 or 0.4 of the height by density.
			RelativeLayout.LayoutParams mainLabelParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mainLabelParam.leftMargin= PageUtils.floatToInt(5);
			mainLabelParam.topMargin = PageUtils.floatToInt(5);
			mainLabelParam.addRule(RelativeLayout.RIGHT_OF, R.id.rowIcon);
			mainLabel.setLayoutParams(mainLabelParam);
			mainLabel.setText(mainLabelText);
			}
		}

		TextView subLabel = (TextView) rowParent.findViewById(R.id.row_subtitle_SubLabel);

		if(subLabelText != null && subLabelText.length() > 0)
		{
			if(subLabel != null)
			{
				if(AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi > 160)
				{
					// Sub label sizes are 0.1, 0.2 and 0.3 of the height. Example: height 60 at
					// 160 dpi gives 12sp. The label is placed below the main label and right of
					// the icon, right-aligned.
					subLabel.setTextSize(height * .2f/2);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi == 160) {
					subLabel.setTextSize(height * .2f);
				}
				else if (AppMgr.getInstance().getContext().getResources().getDisplayMetrics().densityDpi < 160) {
					subLabel.setTextSize(height * .3f);
				}

			subLabel.setEllipsize(TextUtils.TruncateAt.END);
			subLabel.setSingleLine();
			subLabel.setGravity(Gravity.RIGHT);
			subLabel.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams subLabelParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			subLabelParam.leftMargin= PageUtils.floatToInt(5);
			subLabelParam.topMargin = PageUtils.floatToInt(5);
			subLabelParam.addRule(RelativeLayout.RIGHT_OF, R.id.rowIcon);
			subLabelParam.addRule(RelativeLayout.BELOW, R.id.row_subtitle_MainLabel);
			subLabel.setLayoutParams(subLabelParam);
			subLabel.setText(subLabelText);
			}
		}

	}

}
