package com.beldevio.android.appexe.core.CommServerProtocol;

import static org.junit.Assert.assertEquals;

import com.dd.plist.NSDictionary;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolJsonBuilderTest {

	/**
	 * A dataset dictionary goes out as JSON text values, nested dictionaries as JSON text; a real
	 * keeps its double precision and a boolean stays true or false.
	 */
	@Test
	public void datasetValuesBecomeJsonText() throws Exception {
		NSDictionary nested = new NSDictionary();
		nested.put("city", "Osaka");
		NSDictionary dataset = new NSDictionary();
		dataset.put("name", "Aki");
		dataset.put("age", 42);
		dataset.put("rate", 1.5);
		dataset.put("price", 98765.4321);
		dataset.put("paid", true);
		dataset.put("address", nested);

		JSONObject json = ProtocolJsonBuilder.toJsonObject(dataset);

		assertEquals("Aki", json.getString("name"));
		assertEquals("42", json.getString("age"));
		assertEquals("1.5", json.getString("rate"));
		assertEquals("98765.4321", json.getString("price"));
		assertEquals("true", json.getString("paid"));
		assertEquals("Osaka", new JSONObject(json.getString("address")).getString("city"));
	}
}
