/*
 * Builds a horizontal segmented control from a property-list dictionary, with one toggle button
 * for each entry of segmentItems, laid out side by side in this LinearLayout. The constructor
 * reads the properties first, and then initSegments calls createButton for each item; clicked
 * actions are enabled only after that. Each button's id equals its item index, and that index ties
 * together the child views, the buttons list, itemValues and items. Checking a button runs
 * refreshButtons to repaint every segment, and for text items it writes the label to the page data
 * under segmentId. registerValueListener and applyStateProperty let outside code select a segment
 * by its text.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.UIParts.listeners.RecordListener;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.ImageLoader;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;
import com.tsl.tfpdev.R;

import java.util.ArrayList;

public class MobSegment extends LinearLayout {

	/**
	 * Built in initSegments from tintColor. tintDrawable is the inner layer of
	 * makeSelectedDrawable, and with a black tint tintDrawable and whiteDrawable form the
	 * container's background.
	 */
	private GradientDrawable tintDrawable, whiteDrawable, accentDrawable;

	private int tintColor;
	private int textColor;
	private int borderColor;
	private int selectedTextColor;
	private int selectedTintColor;
	/**
	 * 0 means Plain and 1 means Bezeled. The int default 0 applies when no style is given, so
	 * Plain is the fallback.
	 */
	private int segmentStyle;
	private NSArray items;
	private BaseProperties baseProperties;
	private AttributeSet attrs;
	/**
	 * Maps each item index, as a decimal string, to that item's type. Only items with a type key
	 * get an entry, and the check listener reads this map to decide whether the tapped segment is
	 * a TextItem.
	 */
	private NSDictionary itemProps;
	/**
	 * Holds the props of the button most recently built by createButton, so after initSegments it
	 * holds the last item. refreshButtons and applyStateProperty reset per-item text colors only
	 * when this dictionary has a font key.
	 */
	private NSDictionary currentItemProps;

	/**
	 * Index of the item whose text matches initialValue, found during createButton. -1 means none;
	 * otherwise initSegments checks that button once all buttons are built.
	 */
	private int selectedIndex;
	private String initialValue;
	private Context context;
	/**
	 * Stays false while the buttons are built and the initial selection is checked, so those
	 * programmatic checks send no clicked actions.
	 */
	private boolean actionsEnabled;
	/**
	 * Localized text of each item, in item order. These are the values matched, ignoring case,
	 * against initialValue, state and listener input.
	 */
	private ArrayList<String> itemValues;
	private ArrayList<CenterImageButton> buttons;
	private String segmentId;
	private String itemType;
	private RecordListener valueListener;
	private DataPageLayout pageModel;
	private int listenerId;
	private DataPageLayout page;
	private float rotationAngle;

	/**
	 * Shared across items: createButton overwrites them from each item's font. An item without a
	 * fontWeight or fontStyle key keeps the previous item's setting, and initSegments picks the
	 * typeface from these fields right after each button is added.
	 */
	private String fontName, fontWeight, fontStyle;
	private int fontSize;
	/**
	 * Border widths in pixels: thinInset is used for Plain and thickInset otherwise.
	 */
	private int thickInset, thinInset;

	/**
	 * Order matters here. setProperties must fill items, initialValue and segmentStyle before
	 * initSegments builds the buttons, and rotationAngle is known only after setProperties has
	 * run.
	 */
	public MobSegment(Context context, NSDictionary props, DataPageLayout page) {

		super(context);
		this.selectedIndex = -1;
		this.initialValue = "";
		this.actionsEnabled = false;
		this.page = page;

		this.fontWeight = "false";
		this.fontStyle = "false";
		this.fontSize = 18;
		this.thickInset = 4;
		this.thinInset = 1;
		this.baseProperties = new BaseProperties(page);
		this.pageModel = page;
		this.segmentId = ViewAttributes.getName(props);
		// The control's own id comes from its name, while its child buttons later get ids 0 to
		// n-1.
		this.setId(PageUtils.getViewId(segmentId));
		itemValues = new ArrayList<String>();
		buttons = new ArrayList<CenterImageButton>();
		this.context = context;
		itemProps = new NSDictionary();

		setProperties(props);
		MobUIProperty.applyBaseProperties(baseProperties, props, 1);
		initSegments();
		registerValueListener();
		setRotation(rotationAngle);
		baseProperties.applyHiddenState(this, props);
	}

	/**
	 * Repaints every segment after the button at index was checked. Every other button is
	 * unchecked and gets the unselected text color plus a tintColor background shaped by its
	 * position. The button at index gets selectedTextColor and a background in its item's
	 * onTapTintColor.
	 */
	private void refreshButtons(int index, boolean isChecked, int textColor, int tintColor) {

		// A single child gets the fully rounded shape. Otherwise the first child gets the left
		// shape, the child at the last item position gets the right shape, and the rest get the
		// middle shape.
		int count = MobSegment.this.getChildCount();
		for (int i = 0; i < count; i++) {

			ToggleButton wButton = (CenterImageButton) MobSegment.this
					.getChildAt(i);

			if (i != index) {

				// Unchecking fires the other button's listener with isChecked false. That listener
				// only unchecks the button again and notifies valueListener.
				wButton.setChecked(false);

				NSDictionary subfont, ptmp;

				// The item's own font textColor replaces this.textColor only if currentItemProps
				// (the last-built item) also has a font. Otherwise the color already in the field
				// is reused for this button.
				if (currentItemProps.containsKey("font") && ((NSDictionary) items.objectAtIndex(i)).containsKey("font")) {
					subfont = (NSDictionary) ((NSDictionary) items.objectAtIndex(i)).objectForKey("font");
					ptmp = (NSDictionary) subfont.objectForKey("textColor");
					this.textColor = PageUtils.parseColor(ptmp, 0);
				}
				((CenterImageButton) MobSegment.this.getChildAt(i))
						.setTextColor(this.textColor);

				if (segmentStyle == 0 || segmentStyle == 1) {

					LayerDrawable mDrawable;

					if (count == 1) {

						int mTintColor = this.tintColor;

						GradientDrawable gDrawable = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { mTintColor, mTintColor });
						gDrawable.setCornerRadius(0);
						wButton = ((CenterImageButton) getChildAt(i));
						mDrawable = makeSingleDrawable(gDrawable, borderColor);

					}

					else if (i == 0) {

						int mTintColor = this.tintColor;

						GradientDrawable gDrawable = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { mTintColor, mTintColor });
						gDrawable.setCornerRadius(0);

						wButton = ((CenterImageButton) getChildAt(i));
						mDrawable = makeLeftDrawable(gDrawable, borderColor);

					}

					else if (i == items.count() - 1) {

						int mTintColor = this.tintColor;

						GradientDrawable gDrawable = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { mTintColor, mTintColor });
						gDrawable.setCornerRadius(0);

						wButton = ((CenterImageButton) getChildAt(i));
						mDrawable = makeRightDrawable(gDrawable, borderColor);

					} else {
						int mTintColor = this.tintColor;

						GradientDrawable gDrawable = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { mTintColor, mTintColor });
						gDrawable.setCornerRadius(0);

						wButton = ((CenterImageButton) getChildAt(i));
						mDrawable = makeMiddleDrawable(gDrawable, borderColor);

					}

					wButton.setBackground(mDrawable);
				}
			}

			else {

				// When called from its own listener, the button at index is already checked.
				// CompoundButton notifies only on a real change, so this call does not run the
				// listener again.
				wButton.setChecked(true);
				((CenterImageButton) MobSegment.this.getChildAt(i))
						.setTextColor(this.selectedTextColor);

				LayerDrawable selDrawable = makeSelectedDrawable(tintDrawable,
						Color.BLACK);

				// The selected segment's fill comes from its item's onTapTintColor rather than
				// tintColor, except when there is only one segment.
				int selectedTintColor = PageUtils.parseColor(
						(NSDictionary) ((NSDictionary) items.objectAtIndex(i))
								.objectForKey("onTapTintColor"), 0);

				if (segmentStyle == 0 || segmentStyle == 1) {

					LayerDrawable mDrawable;

					// A lone segment keeps tintColor even when selected.
					if (count == 1) {

						int mTintColor = this.tintColor;

						GradientDrawable gDrawable = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { mTintColor, mTintColor });
						gDrawable.setCornerRadius(0);

						wButton = ((CenterImageButton) getChildAt(i));
						mDrawable = makeSingleDrawable(gDrawable, borderColor);
					}

					else if (index == 0) {

						int mTintColor = selectedTintColor;

						GradientDrawable gDrawable = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { mTintColor, mTintColor });
						gDrawable.setCornerRadius(0);

						wButton = ((CenterImageButton) getChildAt(i));
						mDrawable = makeLeftDrawable(gDrawable, borderColor);

					}

					else if (index == items.count() - 1) {

						int mTintColor = selectedTintColor;

						GradientDrawable gDrawable = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { mTintColor, mTintColor });
						gDrawable.setCornerRadius(0);

						wButton = ((CenterImageButton) getChildAt(i));
						mDrawable = makeRightDrawable(gDrawable, borderColor);

					} else {

						int mTintColor = selectedTintColor;

						GradientDrawable gDrawable = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { mTintColor, mTintColor });
						gDrawable.setCornerRadius(0);

						wButton = ((CenterImageButton) getChildAt(i));
						mDrawable = makeMiddleDrawable(gDrawable, borderColor);
					}
					wButton.setBackground(mDrawable);
				}

				if (segmentStyle != 0 && segmentStyle != 1) {

					((CenterImageButton) getChildAt(i))
							.setBackgroundDrawable(selDrawable);
					((CenterImageButton) getChildAt(i))
							.setButtonDrawable(R.drawable.bar_single_selected);

				}
			}
		}

	}

	/**
	 * Two layers: a solid base in the given color, with gDrawable inset by 2, 2, 1 and 2 pixels
	 * (left, top, right, bottom), so the base shows as a frame around it.
	 */
	private LayerDrawable makeSelectedDrawable(GradientDrawable gDrawable,
			int color) {

		Drawable mDrawable[] = new Drawable[2];
		mDrawable[0] = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
						color });
		mDrawable[1] = new InsetDrawable(gDrawable, 2, 2, 1, 2);
		LayerDrawable selDrawable = new LayerDrawable(mDrawable);

		return selDrawable;

	}

	/**
	 * Border-colored base with the tint inset on the left, top and bottom but not the right. The
	 * next segment's left inset draws the divider, so neighbors share one line: 1 pixel for Plain
	 * and 4 for Bezeled.
	 */
	private LayerDrawable makeMiddleDrawable(GradientDrawable gDrawable,
			int color) {

		GradientDrawable fDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
						color });
		InsetDrawable tDrawable = new InsetDrawable(gDrawable,
				(segmentStyle == 0 ? thinInset : thickInset),
				(segmentStyle == 0 ? thinInset : thickInset), 0,
				(segmentStyle == 0 ? thinInset : thickInset));
		Drawable mDrawable[] = new Drawable[] { fDrawable, tDrawable };
		LayerDrawable selDrawable = new LayerDrawable(mDrawable);

		return selDrawable;
	}

	/**
	 * setCornerRadii takes x/y pairs for the top-left, top-right, bottom-right and bottom-left
	 * corners, so eight values of 20 round every corner of both layers. It changes the gDrawable
	 * passed in, and each caller builds a fresh one.
	 */
	private LayerDrawable makeSingleDrawable(GradientDrawable gDrawable,
			int color) {

		gDrawable.setCornerRadii(new float[] { 20, 20, 20, 20, 20, 20, 20, 20 });

		GradientDrawable fDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
						color });
		fDrawable.setCornerRadii(new float[] { 20, 20, 20, 20, 20, 20, 20, 20 });

		InsetDrawable tDrawable = new InsetDrawable(gDrawable,
				(segmentStyle == 0 ? thinInset : thickInset),
				(segmentStyle == 0 ? thinInset : thickInset),
				(segmentStyle == 0 ? thinInset : thickInset),
				(segmentStyle == 0 ? thinInset : thickInset));
		Drawable mDrawable[] = new Drawable[] { fDrawable, tDrawable };
		LayerDrawable selDrawable = new LayerDrawable(mDrawable);

		return selDrawable;
	}

	/**
	 * Rounds only the top-left and bottom-left corners. As with the middle shape there is no right
	 * inset, so the next segment supplies the divider.
	 */
	private LayerDrawable makeLeftDrawable(GradientDrawable gDrawable, int color) {

		gDrawable.setCornerRadii(new float[] { 20, 20, 0, 0, 0, 0, 20, 20 });

		GradientDrawable fDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
						color });
		fDrawable.setCornerRadii(new float[] { 20, 20, 0, 0, 0, 0, 20, 20 });

		InsetDrawable tDrawable = new InsetDrawable(gDrawable,
				(segmentStyle == 0 ? thinInset : thickInset),
				(segmentStyle == 0 ? thinInset : thickInset),
				0,
				(segmentStyle == 0 ? thinInset
						: thickInset));
		Drawable mDrawable[] = new Drawable[] { fDrawable, tDrawable };
		LayerDrawable selDrawable = new LayerDrawable(mDrawable);

		return selDrawable;

	}

	/**
	 * Rounds only the right corners and insets all four sides, which closes the border at the
	 * control's right end.
	 */
	private LayerDrawable makeRightDrawable(GradientDrawable gDrawable,
			int color) {

		gDrawable.setCornerRadii(new float[] { 0, 0, 20, 20, 20, 20, 0, 0 });

		GradientDrawable fDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
						color });
		fDrawable.setCornerRadii(new float[] { 0, 0, 20, 20, 20, 20, 0, 0 });

		InsetDrawable tDrawable = new InsetDrawable(gDrawable,
				(segmentStyle == 0 ? thinInset : thickInset),
				(segmentStyle == 0 ? thinInset : thickInset),
				(segmentStyle == 0 ? thinInset : thickInset),
				(segmentStyle == 0 ? thinInset : thickInset));
		Drawable mDrawable[] = new Drawable[] { fDrawable, tDrawable };
		LayerDrawable selDrawable = new LayerDrawable(mDrawable);
		return selDrawable;
	}

	/**
	 * Builds the toggle button for item cid from its props: background, image or text, font,
	 * clicked actions and the check listener. It records the item's text in itemValues, and sets
	 * selectedIndex and the page data when that text matches initialValue. Any exception is
	 * logged, and the button is still added to buttons, so positions stay aligned with cid.
	 */
	private CenterImageButton createButton(int cid, NSDictionary props) {

		CenterImageButton wButton = null;
		try {
			final int cnt = items.count();
			// Recorded before anything can fail, so refreshButtons later sees the props of the
			// last item built.
			currentItemProps = props;

			wButton = new CenterImageButton(context, attrs);
			wButton.setPadding(0, 0, 0, 0);

			LayerDrawable mDrawable = makeSelectedDrawable(tintDrawable,
					Color.BLACK);

			if (segmentStyle == 0 || segmentStyle == 1) {

				LayerDrawable lDrawable;

				if (cnt == 1) {

					int mTintColor = tintColor;

					GradientDrawable gDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { mTintColor, mTintColor });
					gDrawable.setCornerRadius(0);

					lDrawable = makeSingleDrawable(gDrawable, borderColor);

				}

				else if (cid == 0) {

					int mTintColor = tintColor;

					GradientDrawable gDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { mTintColor, mTintColor });
					gDrawable.setCornerRadius(0);

					lDrawable = makeLeftDrawable(gDrawable, borderColor);

				}

				else if (cid == items.count() - 1) {

					int mTintColor = tintColor;

					GradientDrawable gDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { mTintColor, mTintColor });
					gDrawable.setCornerRadius(0);

					lDrawable = makeRightDrawable(gDrawable, borderColor);

				} else {
					int mTintColor = tintColor;

					GradientDrawable gDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { mTintColor, mTintColor });
					gDrawable.setCornerRadius(0);

					lDrawable = makeMiddleDrawable(gDrawable, borderColor);

				}

				wButton.setBackgroundDrawable(lDrawable);

			}

			if (segmentStyle != 0 && segmentStyle != 1)
				wButton.setBackgroundDrawable(mDrawable);
			// Ids 0 to n-1 double as indexes: the listener uses them with getChildAt,
			// items.objectAtIndex and itemProps.
			wButton.setId(cid);
			
			if (props.containsKey("type")) {
				 // itemType is a field, so an item without a type key keeps the type of the item
				 // built before it. Only items that have the key get an itemProps entry.
				 itemType = PageUtils.getStringValue(props, "type");
				itemProps.put(new String(Integer.toString(cid)), new NSString(itemType));

			}

			// Until some item has a type, the field is null. Setting it to an empty string makes
			// the checks below treat the item as a non-text item.
			if (itemType == null)
				itemType = "";
			// Only non-text items load an image. An OutOfMemoryError while loading is swallowed,
			// which leaves the button without an image.
			if (!itemType.equalsIgnoreCase("TextItem")) {
				if (props.containsKey("imageDic")) {
					try {
					NSDictionary imageDic = (NSDictionary) props
							.objectForKey("imageDic");
					Drawable buttonImage = null;
					buttonImage = ImageLoader.getInstance()
							.getImage(imageDic);
					setButtonImage(buttonImage, wButton);
					}
					catch(java.lang.OutOfMemoryError error) {
					}
				}
			}

			String text = null;

			if (props.containsKey("text"))
				text = PageUtils.getStringValue(props, "text");

			// Template expressions resolve against the item's own props, and other placeholders
			// resolve against the page data. The localized result is what gets shown and stored.
			if (text != null && TemplateResolver.isDynamic(text)) {
				text = TemplateResolver.resolve(text, props);
			} else if (text != null && PageUtils.containsPlaceholder(text)) {
				text = PageUtils.resolveExpression(page.getPageData(), text,
						null);
			}
			
			String localizedText = AppMgr.getInstance().localize(text);

			// Added only after the steps above, so an exception before this point leaves
			// itemValues one entry shorter than buttons.
			itemValues.add(localizedText);
			if (props.containsKey("font")) {
				PageUtils.applyFontToView(wButton,
						PageUtils.parseFont((NSDictionary) props.objectForKey("font")),
						baseProperties.getFrame().height, localizedText);

				// fontName falls back to system whenever an item has a font dictionary without
				// fontName. The other three fields keep their previous values instead.
				fontName = "system";

				if (((NSDictionary) props.objectForKey("font")).containsKey("fontName")) {

					fontName = PageUtils.getStringValue(
							(NSDictionary) props.objectForKey("font"), "fontName");

				}

				if (((NSDictionary) props.objectForKey("font")).containsKey("fontWeight")) {

					fontWeight = PageUtils.getStringValue(
							(NSDictionary) props.objectForKey("font"), "fontWeight");
				}

				if (((NSDictionary) props.objectForKey("font")).containsKey("fontStyle")) {

					fontStyle = PageUtils.getStringValue(
							(NSDictionary) props.objectForKey("font"), "fontStyle");

				}

				if (((NSDictionary) props.objectForKey("font")).containsKey("fontSize")) {
					 // A non-integer fontSize is logged and the item keeps the earlier size.
					 try {
					 fontSize = Integer
							.parseInt(PageUtils.getStringValue(
									(NSDictionary) props.objectForKey("font"), "fontSize"));
					 } catch (NumberFormatException nfe) {
						 Logger.e(nfe);
					 }

				}

			}

			if (itemType.equalsIgnoreCase("TextItem")) {

				if (localizedText != null) {
					if (tintColor == Color.BLACK) {
						wButton.setText(localizedText);
						wButton.setTextSize(fontSize);
						// textOn and textOff get the same text so the label does not change when
						// the button toggles.
						wButton.setTextOn(localizedText);
					}

					else {
						wButton.setText(localizedText);
						wButton.setTextSize(fontSize);
						wButton.setTextOn(localizedText);
					}

					wButton.setTextOff(localizedText);
				}

				else {
					wButton.setText("");
					wButton.setTextSize(fontSize);
					wButton.setTextOn("");
					wButton.setTextOff("");

				}
			}
			
			if (props.containsKey("actions")) {
				// The clicked action array is stored as the tag. It is sent through ActionMgr when
				// the button is checked and actions are enabled.
				wButton.setTag((NSArray) ((NSDictionary) props
						.objectForKey("actions")).objectForKey("clicked"));
			}

			// The match ignores case and requires a non-empty initialValue. If several items
			// match, the last one wins selectedIndex, and each match writes the page data.
			if (!initialValue.equalsIgnoreCase("")
					&& initialValue.equalsIgnoreCase(localizedText)) {
				selectedIndex = cid;
				page.putPageData(segmentId, new NSString(localizedText));
				page.putUpdatedData(segmentId, new NSString(localizedText));
				
				}

			wButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(final CompoundButton buttonView,
								final boolean isChecked) {
							
							
							// valueListener is notified on every change, both checking and
							// unchecking.
							if(valueListener!=null) {	
								
								valueListener.onValueChanged(listenerId);
								
							}

							if (isChecked) {

								int newTextColor,newTintColor;

								refreshButtons(buttonView.getId(), isChecked, selectedTextColor,
										selectedTintColor);

								String cmpType = "";
								// Looks up the type stored for this index in itemProps. Items
								// without a type key give null here and are not treated as text
								// items.
								String check = PageUtils
										.getStringValue(itemProps,
												Integer.toString(buttonView.getId()));
								if (check != null)

									cmpType = check;

								NSDictionary toptions = (NSDictionary) items
										.objectAtIndex(buttonView.getId());

								NSDictionary ptmp;

								// Both colors stay 0, which is fully transparent in Android's
								// color ints, when the item has no onTapTextColor or
								// onTapTintColor key. A TextItem then uses that value as its text
								// color.
								newTextColor = 0;
								newTintColor = 0;

								if (toptions.containsKey("onTapTextColor")) {

									ptmp = (NSDictionary) toptions
											.objectForKey("onTapTextColor");
									newTextColor = PageUtils
											.parseColor(ptmp, 0);

								}

								if (toptions.containsKey("onTapTintColor")) {

									ptmp = (NSDictionary) toptions
											.objectForKey("onTapTintColor");
									newTintColor = PageUtils
											.parseColor(ptmp, 0);

								}

								if (cmpType.equalsIgnoreCase("TextItem")) {
									buttonView.setTextColor(newTextColor);

									if (buttonView.getText() != null) {
										String tmpvalue = buttonView.getText()
												.toString();
										// Only a non-empty label is written, both as current page
										// data and as updated data.
										if (tmpvalue.length() > 0) {

											page.putPageData(segmentId,
													new NSString(
															tmpvalue));
											page.putUpdatedData(
													segmentId,
													new NSString(
															tmpvalue));
										}
									}

								}

							} else {
								((CenterImageButton) MobSegment.this
										.getChildAt(buttonView.getId()))
										.setChecked(false);

							}

							// Actions only run in the checked case
							if (isChecked) {
								
							// actionsEnabled is false during construction, so the check made for
							// the initial value in initSegments sends no actions.
							if (actionsEnabled) {
								
									NSArray wac = (NSArray) buttonView
											.getTag();
									if (wac != null) {
										ActionMgr.getInstance()
												.sendActionMessage(wac, 2);
									}
								}

							}
						}
					});
	
	} catch (Exception e) {
				Logger.e(e);
			}

			buttons.add(wButton);

			return wButton;
	}

	/**
	 * Reads the style, items, colors, initial value and rotation from props, then applies
	 * overrides from MobGadget's lists. Style strings other than Plain or Bezeled leave
	 * segmentStyle unchanged.
	 */
	private void setProperties(NSDictionary props) {

		if (props.containsKey("segmentedControlStyle")) {

			if ((PageUtils.getStringValue(props, "segmentedControlStyle"))
					.equalsIgnoreCase("Plain"))
				segmentStyle = 0;

			else if ((PageUtils
					.getStringValue(props, "segmentedControlStyle"))
					.equalsIgnoreCase("Bezeled"))
				segmentStyle = 1;

		}

		if (props.containsKey("segmentItems")) {
			this.items = (NSArray) props.objectForKey("segmentItems");

		}

		if (props.containsKey("tintColor")) {

			tintColor = PageUtils.parseColor(
					(NSDictionary) props.objectForKey("tintColor"), 0);

		}

		if (props.containsKey("borderColor")) {

			borderColor = PageUtils.parseColor(
					(NSDictionary) props.objectForKey("borderColor"), Color.BLACK);

		}

		if (props.containsKey("segmentInitialValue")) {

			initialValue = PageUtils
					.getStringValue(props, "segmentInitialValue");

		}
		
		// A placeholder in the initial value is resolved against the page data once, here. An
		// initial value taken from the overrides below is used as given.
		if (initialValue!=null && (PageUtils.containsPlaceholder(initialValue))) {

			initialValue = PageUtils.resolveExpression(
					pageModel.getPageData(), initialValue, null);

		}

		// objectNames, propertyNames and propertyValues are read as parallel lists, where entry i
		// names an object, a property and its value. Entries whose resolved object name equals
		// segmentId, ignoring case, replace the initial value or the style, so they win over
		// props.
		if (MobGadget.objectNames != null) {
			String propName, oName;
			for (int i = 0; i < MobGadget.objectNames.size(); i++) {
				
				oName = MobGadget.objectNames.get(i);
				
				if (PageUtils.containsPlaceholder(oName)) {

					oName = PageUtils.resolveExpression(
							pageModel.getPageData(), oName, null);

				}
				
				if (segmentId.equalsIgnoreCase(oName)) {
					propName = MobGadget.propertyNames.get(i);

					if ("segmentInitialValue".equalsIgnoreCase(propName)) {
						initialValue = MobGadget.propertyValues.get(i);
					} else if ("segmentedControlStyle"
							.equalsIgnoreCase(propName)) {
						String segment = MobGadget.propertyValues.get(i);

						if (segment.equalsIgnoreCase("Plain"))

							segmentStyle = 0;

						else if (segment.equalsIgnoreCase("Bezeled"))

							segmentStyle = 1;

					}

				}

			}

		}

		
		if(props.containsKey("frame")) {
			
			NSDictionary frameProperties = (NSDictionary) props.objectForKey("frame");
			
			if (frameProperties.containsKey("rotation")) {
				// Stored for the constructor, which applies it with setRotation after the buttons
				// exist.
				rotationAngle =  (float) ((NSNumber) frameProperties.objectForKey("rotation")).doubleValue();
			}
		}
		
	}

	/**
	 * Creates the container background and one button per item, sizes them, applies the typeface,
	 * checks the initial selection, enables actions and widens the frame. Any exception, such as a
	 * missing segmentItems, is logged and leaves the control with whatever buttons were already
	 * added.
	 */
	private void initSegments() {

		try {
			final int cnt = this.items.count();

			if (segmentStyle == 0 || segmentStyle == 1) {

				// Only a black tint gives the container its own background: a white rounded layer
				// with the black tint inset one pixel inside it.
				if (tintColor == Color.BLACK) {

					tintDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.BLACK, Color.BLACK });
					whiteDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.WHITE, Color.WHITE });
					accentDrawable = new GradientDrawable(
							GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
									Color.parseColor("#FF5797c7"),
									Color.parseColor("#FF5797c7") });
					tintDrawable.setCornerRadius(2);
					whiteDrawable.setCornerRadius(5);
					accentDrawable.setCornerRadius(2);
					whiteDrawable.setSize(3, 3);
					Drawable mDrawable[] = new Drawable[] { whiteDrawable,
							new InsetDrawable(tintDrawable, 1, 1, 1, 1) };
					LayerDrawable selDrawable = new LayerDrawable(mDrawable);
					setBackgroundDrawable(selDrawable);
				}

				else {

					tintDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { (int) tintColor, (int) tintColor });
					whiteDrawable = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int[] { Color.WHITE, Color.WHITE });
					accentDrawable = new GradientDrawable(
							GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
									Color.parseColor("#FF5797c7"),
									Color.parseColor("#FF5797c7") });
					tintDrawable.setCornerRadius(0);
					whiteDrawable.setCornerRadius(5);
					accentDrawable.setCornerRadius(0);
					whiteDrawable.setSize(3, 3);
					new InsetDrawable(tintDrawable, 2, 2, 2, 2);
				}

			}

			// Both lists are cleared so that itemValues and buttons restart at index 0, in step
			// with the child views.
			itemValues.clear();
			NSObject field[] = items.getArray();
			int cid = 0;
			buttons.clear();

			for (final NSObject f : field) {

				// Each segment gets an equal share of the frame width by integer division: for a
				// 301-wide frame and 3 items, each gets 100.
				LayoutParams lp = new LayoutParams(baseProperties.getFrame().width
						/ cnt, LayoutParams.MATCH_PARENT);

				// Bezeled segments get a 2-pixel margin on the left, top and bottom, separating
				// them from their neighbors.
				if (segmentStyle == 1) {
					lp.setMargins(2, 2, 0, 2);
				}

				else
					lp.setMargins(0, 0, 0, 0);

				CenterImageButton wButton = createButton(cid,
						(NSDictionary) f);
				addView(wButton, cid, lp);

				try {

					// Picks a style from the current fontWeight and fontStyle strings. Values
					// other than true or false match no branch and leave the typeface as it is,
					// and loading errors are ignored.
					if (fontWeight.equalsIgnoreCase("true")
							&& (fontStyle.equalsIgnoreCase("false")))

						applyTypeface(wButton, Typeface.BOLD);

					else if (fontWeight.equalsIgnoreCase("false")
							&& fontStyle.equalsIgnoreCase("true"))

						applyTypeface(wButton, Typeface.ITALIC);

					else if (fontWeight.equalsIgnoreCase("true")
							&& fontStyle.equalsIgnoreCase("true"))

						applyTypeface(wButton, Typeface.BOLD_ITALIC);

					else if (fontWeight.equalsIgnoreCase("false")
							&& fontStyle.equalsIgnoreCase("false"))

						applyTypeface(wButton, Typeface.NORMAL);

				} catch (Exception e) {

				}

				cid++;

			}

			if (selectedIndex > -1) {

				// Runs that button's listener, which calls refreshButtons and stores a text item's
				// label while actionsEnabled is still false.
				buttons.get(selectedIndex).setChecked(true);
			}

			actionsEnabled = true;


			
			// Widens the frame by 2 pixels per item plus the division remainder: 301 wide with 3
			// items becomes 301 + 6 + 1 = 308. With no items, the modulo by zero throws and the
			// catch logs it.
			baseProperties.getFrame().width = baseProperties.getFrame().width + cnt * 2
					+ (baseProperties.getFrame().width % cnt);

		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Converts frame sizes from dp to pixels with the display density. When the frame is wider
	 * than 100 and taller than 30, the height figure is fixed at 70 dp; otherwise the frame height
	 * is used. For example, a 300 by 40 frame at density 2 gives 600 and 140 pixels.
	 */
	private void sizeButton(CenterImageButton sButton, Drawable img) {
		sButton.setGravity(Gravity.CENTER);
		float defWidth = 0, defHeight = 0;

		Resources r = context.getResources();

		if (baseProperties.getFrame().width > 100
				&& baseProperties.getFrame().height > 30) {

			defWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					PageUtils.floatToInt(baseProperties.getFrame().width),
					r.getDisplayMetrics());

			defHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					70, r.getDisplayMetrics());

		} else {

			defWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					PageUtils.floatToInt(baseProperties.getFrame().width),
					r.getDisplayMetrics());

			defHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					PageUtils.floatToInt(baseProperties.getFrame().height),
					r.getDisplayMetrics());

		}

		int dWidth, dHeight;

		dWidth = (int) defWidth;
		dHeight = (int) defHeight;

		sButton.setMinHeight(dWidth);
		sButton.setMinWidth(dHeight);

	}

	/**
	 * Lets BaseProperties push a value in. resolve returns -1 for a null or non-String source.
	 * Otherwise it checks every button whose item text matches, ignoring case, stores the text in
	 * the page data even when nothing matches, and returns 1.
	 */
	private void registerValueListener() {

		baseProperties
				.setValueListener(new BaseProperties.mainValueListener() {

					@Override
					public int resolve(DataPageLayout model, Object source) {

						if (source == null)
							return -1;

						String text = null;

						try {

							// A non-String source throws ClassCastException here, which is caught
							// and reported as -1.
							text = (String) source;

						} catch (Exception e) {
							return -1;

						}

						if (text == null)
							return -1;

						try {

							int count = itemValues.size();

							for (int i = 0; i < count; i++) {


								if (text.equalsIgnoreCase(
										itemValues.get(i))) {
									buttons.get(i).setChecked(true);

								}
							}

						} catch (Exception e) {
						}

						page.putPageData(segmentId,
								new NSString(text));
						page.putUpdatedData(segmentId,
								new NSString(text));

						return 1;
					}
				});

	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	public void setColorText(int textColor) {

	}

	public void setValueText(String title) {

	}

	/**
	 * Handles only the state property and returns false for any other name. A state matching an
	 * item's text checks that button. An empty or unmatched state unchecks the currently checked
	 * button, repaints it as unselected and clears the page value. If nothing matches and no
	 * button is checked, nothing changes, but true is still returned.
	 */
	boolean applyStateProperty(NSDictionary props, String prop) {

		if (prop.equalsIgnoreCase("state")) {
			String state = props.containsKey("state") ? PageUtils.getStringValue(props,
					"state") : null;

			if (state != null && (PageUtils.containsPlaceholder(state))) {

				state = PageUtils.resolveExpression(pageModel.getPageData(),
						state, null);
			}

			int indx = -1;
			boolean gotItem = false;
			if (state != null && !state.equalsIgnoreCase("")) {

				try {

					// Takes the first item whose text matches, ignoring case.
					for (int i = 0; i < itemValues.size(); i++) {

						String a = (String) itemValues.get(i);

						if (state.equalsIgnoreCase(a)) {

							indx = i;
							gotItem = true;

							break;
						}
					}
				}

				catch (Exception e) {


				}
			}

			CenterImageButton wButton = null;

			// Finds the first checked button, which is the one to clear when the state matches no
			// item.
			for (int i = 0; i < buttons.size(); i++) {

				CenterImageButton checkButton = (CenterImageButton) buttons
						.get(i);

				if (checkButton.isChecked()) {

					wButton = checkButton;

					break;
				}

			}

			if (gotItem) {

				// Checking runs the button's listener, which repaints all segments. If the button
				// was already checked nothing repaints, but the page data is still written.
				buttons.get(indx).setChecked(true);
				page.putPageData(segmentId, new NSString(state));
				page.putUpdatedData(segmentId, new NSString(state));

			}

			else {
				
				if(wButton!=null) {

				// The listener for this uncheck does not repaint, so the loop below restores the
				// button's unselected text color and background itself.
				wButton.setChecked(false);
				
				int count = MobSegment.this.getChildCount();
				for (int i = 0; i < count; i++) {
					// Skips every child except the one whose id matches the cleared button. Since
					// ids equal indexes, i is then that button's position.
					if ((CenterImageButton) MobSegment.this.getChildAt(i) == null
							|| ((CenterImageButton) MobSegment.this
									.getChildAt(i)).getId() != wButton.getId())
						continue;
					NSDictionary subfont, ptmp;
					if (currentItemProps.containsKey("font") && ((NSDictionary) items.objectAtIndex(i)).containsKey("font")) {
						subfont = (NSDictionary) ((NSDictionary) items.objectAtIndex(i)).objectForKey("font");
						ptmp = (NSDictionary) subfont.objectForKey("textColor");
						this.textColor = PageUtils.parseColor(ptmp, 0);
					}
					wButton.setTextColor(this.textColor);

					if (segmentStyle == 0 || segmentStyle == 1) {

						LayerDrawable mDrawable;

						if (count == 1) {

							int mTintColor = tintColor;

							GradientDrawable gDrawable = new GradientDrawable(
									GradientDrawable.Orientation.TOP_BOTTOM,
									new int[] { mTintColor, mTintColor });
							gDrawable.setCornerRadius(0);

							mDrawable = makeSingleDrawable(gDrawable,
									borderColor);

						}

						else if (i == 0) {

							int mTintColor = tintColor;

							GradientDrawable gDrawable = new GradientDrawable(
									GradientDrawable.Orientation.TOP_BOTTOM,
									new int[] { mTintColor, mTintColor });
							gDrawable.setCornerRadius(0);

							mDrawable = makeLeftDrawable(gDrawable, borderColor);

						}

						else if (i == items.count() - 1) {

							int mTintColor = tintColor;

							GradientDrawable gDrawable = new GradientDrawable(
									GradientDrawable.Orientation.TOP_BOTTOM,
									new int[] { mTintColor, mTintColor });
							gDrawable.setCornerRadius(0);

							mDrawable = makeRightDrawable(gDrawable,
									borderColor);

						} else {

							int mTintColor = tintColor;

							GradientDrawable gDrawable = new GradientDrawable(
									GradientDrawable.Orientation.TOP_BOTTOM,
									new int[] { mTintColor, mTintColor });
							gDrawable.setCornerRadius(0);

							mDrawable = makeMiddleDrawable(gDrawable,
									borderColor);

						}

						wButton.setBackground(mDrawable);
					}
					
					break;
				}

				// An empty string records that no segment is selected.
				page.putPageData(segmentId, new NSString(""));
				page.putUpdatedData(segmentId, new NSString(""));

				
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Loads fontName in the given style through PageUtils and sets it on the button along with the
	 * style flag.
	 */
	public void applyTypeface(CenterImageButton st, int tStyle) {
		PageUtils pageUtil=new PageUtils();
		Typeface font = pageUtil.loadTypeface(fontName,tStyle);
		st.setTypeface(font, tStyle);
	}

	/**
	 * Sets the image first, then sizes the button from the frame.
	 */
	public void setButtonImage(Drawable backImage, CenterImageButton button) {
		button.setImage(backImage);
		sizeButton(button, backImage);

	
	}


	// Returns -2 as soon as a button already has the requested clickable state.
	public int setClickableState(MobSegment comp,
			boolean clickable) {

		// Walks comp's buttons up to its child count. Buttons before the first one that already
		// has the requested state are changed, and the rest are left as they are.
		for (int j = 0; j < comp.getChildCount(); j++) {
			if ((comp.buttons.get(j)).isClickable() == true
					&& clickable == true
					|| ((comp.buttons.get(j)).isClickable() == false)
					&& clickable == false) {
				return -2;
			} else if (comp.buttons.get(j).isClickable() == true
					&& clickable == false
					|| ((comp.buttons.get(j)).isClickable() == false)
					&& clickable == true) {

				(comp.buttons.get(j)).setClickable(clickable);

			}

		}
		return 1;
	}
	
	
}
