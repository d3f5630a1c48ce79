package com.beldevio.android.appexe.UIParts.listandtableview;

/**
 * Tag of a field view inside a list row: which record field the view shows and how.
 */
public class RecordHolder {
	/** Name of the record field the view shows. */
	public String fieldName;
	/** Database type of the field ("TEXT", "REAL", ...). */
	public String fieldType;
	/** Name of the row element the view was built from. */
	public String elementName;
	/** Value kept with the view. */
	public String tagValue;
	/** "true" when the view's height follows its content. */
	public String flexibleHeight;
	/** Capitalisation mode of an editable field. */
	public String autocapitalizationType;
}
