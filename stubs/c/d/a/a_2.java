/*
 * Stand-in for the dictionary class c.d.a.a_2 that the app's build took from outside its own
 * package and whose source is not available: a com.dd.plist.NSDictionary with typed getters and
 * setters (p, q, r, s, t). Written from the app's callers.
 */
package c.d.a;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * A property-list dictionary with shortcuts for reading values as strings or nested dictionaries
 * and for storing strings and numbers.
 */
public class a_2 extends NSDictionary {

	/**
	 * An empty dictionary.
	 */
	public a_2() {
		super();
	}

	/**
	 * A dictionary holding the same entries as source; the values themselves are shared, not
	 * copied. A null source gives an empty dictionary.
	 */
	public a_2(NSDictionary source) {
		super();
		if (source != null) {
			putAll(source);
		}
	}

	/**
	 * The nested dictionary stored under key, as an a_2 (the same object when it already is one,
	 * otherwise a new a_2 holding its entries), or null when the key is missing or holds no
	 * dictionary.
	 */
	public a_2 p(String key) {
		NSObject value = objectForKey(key);
		if (value instanceof a_2) {
			return (a_2) value;
		}
		if (value instanceof NSDictionary) {
			return new a_2((NSDictionary) value);
		}
		return null;
	}

	/**
	 * The nested dictionary stored under key, or null when the key is missing or holds no
	 * dictionary.
	 */
	public NSDictionary q(String key) {
		NSObject value = objectForKey(key);
		if (value instanceof NSDictionary) {
			return (NSDictionary) value;
		}
		return null;
	}

	/**
	 * The value stored under key as a string: a string's content, or the text form of any other
	 * value (a number gives its digits, a boolean "true" or "false"); null when the key is missing
	 * or holds a dictionary or an array, so that callers that resolve every string value of a
	 * dictionary and store it back leave nested dictionaries and arrays as they are.
	 */
	public String r(String key) {
		NSObject value = objectForKey(key);
		if (value == null || value instanceof NSDictionary || value instanceof NSArray) {
			return null;
		}
		if (value instanceof NSString) {
			return ((NSString) value).getContent();
		}
		return value.toString();
	}

	/**
	 * Stores value under key as an integer number.
	 */
	public void s(String key, int value) {
		if (key != null) {
			put(key, new NSNumber(value));
		}
	}

	/**
	 * Stores value under key as a string. A null key or value stores nothing.
	 */
	public void t(String key, String value) {
		if (key != null && value != null) {
			put(key, new NSString(value));
		}
	}
}
