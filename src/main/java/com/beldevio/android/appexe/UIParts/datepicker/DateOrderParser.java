/*
 * Orders d, m and y by where each letter first occurs in a lowercase date pattern.
 */
package com.beldevio.android.appexe.UIParts.datepicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DateOrderParser {

	// Returns "d", "m" and "y" in the order they appear in the given pattern.
	public static String[] parseFieldOrder(String dateFormat) {
		String[] order;
		int[] orderNo =new int[3];
		
		// A missing letter gives -1, which sorts first; the if-chain checks d, m, y in turn, so if
		// two letters are missing, the earlier of them in that order is added twice.
		orderNo[0] = dateFormat.indexOf("d");
		orderNo[1] = dateFormat.indexOf("m");
		orderNo[2] = dateFormat.indexOf("y");
		
		Arrays.sort(orderNo);
		List<String> fieldOrderList = new ArrayList<String>();
		
		for (int i = 0;i<orderNo.length;i++){
			int val = orderNo[i];
			
			if (val ==dateFormat.indexOf("d"))
				fieldOrderList.add("d");
			else if (val ==dateFormat.indexOf("m"))
				fieldOrderList.add("m");
			else if (val ==dateFormat.indexOf("y"))
				fieldOrderList.add("y");
		}
		
		order = fieldOrderList.toArray(new String[fieldOrderList.size()]);
		
		return order;
	}
}
