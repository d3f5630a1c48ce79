/*
 * Turns a string value into text chosen by a type (boolean, integer or Double), a one-letter style
 * and an optional DecimalFormat pattern. The constructor normalises the pattern and isFormatSet
 * reports whether a style and type were given. format2 first expands date-part tokens through
 * PageUtils, then branches on type and style. Unknown types or styles yield the string
 * FormatError, while parse failures in most branches propagate to the caller.
 */
package com.beldevio.android.appexe.UIParts.format;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.PageUtils;

import java.text.DecimalFormat;

public class ValueFormatter {
	private String type;
	private String style;
	private String pattern;

	public ValueFormatter(String formatStyle,String formatType,String formatPattern)
	{
		style = formatStyle;
		type = formatType;
		// A null pattern becomes the FormatNotSet marker, which later branches test to choose a
		// default DecimalFormat pattern.
		pattern = formatPattern == null ? "FormatNotSet" : formatPattern;
		// '9' digit placeholders map to DecimalFormat's '#'
		if(pattern.contains("9")) {
			pattern = pattern.replace("9", "#");
		}
	}
	
	/**
	 * True only when neither style nor type equals FormatNotSet, compared ignoring case; the
	 * pattern is not checked.
	 */
	public boolean isFormatSet()
	{
		if(!style.equalsIgnoreCase("FormatNotSet") && !type.equalsIgnoreCase("FormatNotSet"))
			return true;
		else
			return false;
	}
	public String format2(String value){
		try{
		PageUtils pageUtils = new PageUtils();
		// Only all-upper or all-lower date tokens are detected, and a match replaces the whole
		// value with the number evaluateDateParts returns. Any exception here, including one from
		// a null value, is swallowed, so the null-or-empty check below can return FormatError.
		if(value.contains("@@YEAR")||value.contains("@@year")||value.contains("@@MONTH")||value.contains("@@month")||value.contains("@@DAY")||value.contains("@@day")||value.contains("@@HOUR")||value.contains("@@hour")||value.contains("@@MINUTE")||value.contains("@@minute")||value.contains("@@SECOND")||value.contains("@@second")) {
			Long longval = pageUtils.evaluateDateParts(value);
			value = longval.toString();
		}
		}catch(Exception e){
			// the value is left unchanged
		}
	    int tmpInt=0;
	    if(value == null || value.equalsIgnoreCase("")){
	        return "FormatError";
	    }
	    // The value is wrapped in a one-entry dictionary so the strict boolean reader can parse
	    // it, and any exception it throws is rethrown.
	    if(type.equalsIgnoreCase("boolean"))
	    {
	    	NSDictionary p = new NSDictionary();
			p.put("temp", new NSString(value));
			boolean val=false;
			try{
				val = ViewAttributes.readBooleanStrict(p, "temp"); 
			}
			catch(Exception e)
			{
				throw e;
			}
			
			// Style d gives 1 or 0, t gives true or false and y gives yes or no; any other style
			// gives FormatError.
			if(style.equalsIgnoreCase("d"))
			{
				if(val)
				{
					return "1";
				}
				return "0";
			}
			else if(style.equalsIgnoreCase("t"))
			{
				if(val)
				{
					return "true";
				}
				return "false";
			}
			else if(style.equalsIgnoreCase("y"))
			{
				if(val)
				{
					return "yes";
				}
				return "no";
			}
			return "FormatError";
			
	    }
	    else if(type.equalsIgnoreCase("integer"))
	    {
			if(style.equalsIgnoreCase("d"))
	        {
	            if(!pattern.equalsIgnoreCase("FormatNotSet"))
	            {
	                try{
	                    // An integer string is formatted directly; otherwise the catch retries it
	                    // as a double, and a value that is neither escapes as
	                    // NumberFormatException.
	                    tmpInt=Integer.parseInt(value);
	                    DecimalFormat numFormatter = new DecimalFormat(pattern);
	                    value= numFormatter.format(tmpInt);
	    		        return value;
	                }
	                catch (Exception e){
	                	DecimalFormat numFormatter = new DecimalFormat(pattern);
	                    value= numFormatter.format(Double.parseDouble(value));
	                    return value;
	                }

	            }
	            else
	            {
	                try{
	                    tmpInt=Integer.parseInt(value);
	                    // With no pattern, the six-hash format prints no fraction and rounds
	                    // half-even, so "3.7" becomes "4".
	                    DecimalFormat numFormatter = new DecimalFormat("######");
	                    value= numFormatter.format(tmpInt);
	                    return value;
	                }
	                catch(Exception e){
	                	DecimalFormat numFormatter = new DecimalFormat("######");
	                    value= numFormatter.format(Double.parseDouble(value));
	                    return value;
	                }
	            }
	        }
	        else if(style.equalsIgnoreCase("b"))
	        {
	            try{
	                tmpInt=Integer.parseInt(value);
	                // Negative inputs come out in 32-bit two's complement, so "-1" gives
	                // thirty-two ones, while "10" gives "1010".
	                value=Integer.toBinaryString(tmpInt);
	                return value;
	            }
	            catch(Exception e){
	                throw e;
	            }
	        }
	        else if(style.equalsIgnoreCase("o"))
	        {
	            try{
	                tmpInt=Integer.parseInt(value);
	                value=Integer.toOctalString(tmpInt);
	                return value;
	            }
	           catch(Exception e){
	                throw e;
	            }
	        }
	        else if(style.equalsIgnoreCase("x"))
	        {

	            try{
	                tmpInt=Integer.parseInt(value);
	                // Example: "255" gives "ff"; a non-integer value throws NumberFormatException
	                // to the caller.
	                value=Integer.toHexString(tmpInt);
	                return value;
	            }
	            catch(Exception e){
	                throw e;
	            }

	        }
	        else
	        {
	            return "FormatError";
	        }

	    }
	    else if(type.equalsIgnoreCase("Double"))
	    {
	        if(style.equalsIgnoreCase("f"))
	        {
	            if(!pattern.equalsIgnoreCase("FormatNotSet"))
	            {
	                try{
	                   // The counts of pattern characters before and after its point set the
	                   // output widths. A pattern with no point makes pArr[1] throw, and the
	                   // nested catch then returns FormatError.
	                   tmpInt =  Integer.parseInt(value);
	                   String[] pArr =  pattern.split("\\.");
	                   int left = pArr[0].length();
	                   int right = pArr[1].length();

	                    // An integer value gets a point and as many zeros as the pattern has
	                    // fraction characters, so "5" with "#.##" gives "5.00". A value longer
	                    // than the integer part keeps only its first left characters.
	                    if(value.length()>left)
	                    {
	                        value = value.substring(0,left);
	                        value +=".";
	                        for(int i=0;i<right;i++)
	                        {
	                            value +="0";
	                        }
	                    }
	                    else{
	                        value +=".";
	                        for(int i =0; i<right;i++)
	                        {
	                            value += "0";
	                        }
	                    }
	                    return value;
	                }
	                catch(Exception e)
	                {
	                    try{
	                        String[] pArr =  pattern.split("\\.");
	                        int left = pArr[0].length();
	                        int right = pArr[1].length();
	                        // The fraction part is truncated or zero-padded. With "#.##", "3.14159"
	                        // gives "3.14" and "3.1" gives "3.10".
	                        String[] vArr = value.split("\\.");

	                        // Fraction digits are cut, never rounded, and a value with no point
	                        // counts as having zero fraction digits.
	                        int vleft = vArr[0].length();
	                        int vright=0;
	                        if(vArr.length>1){
	                            vright=vArr[1].length();
	                        }

	                        if(vleft>left){
	                        	value=vArr[0];
	                        	if(vright > right){
	                        		value+="."+vArr[1].substring(0,right);
	                        	}
	                        	else{
	                        		value+=".";
	                        		if(vright>0){
	                        			value+=vArr[1];
	                        		}
	                        		for(int i = 0; i<(right-vright);i++)
	                        			value+="0";
	                        	}
	                        }
	                        else{
	                        	value=vArr[0];
	                        	if(vright > right){
	                        		value+="."+vArr[1].substring(0,right);
	                        	}
	                        	else{
	                        		value+=".";
	                        		if(vright>0){
	                        			value+=vArr[1];
	                        		}
	                        		for(int i = 0; i<(right-vright);i++)
	                        			value+="0";
	                        	}
	                        }

	                        return value;
	                    }
	                    catch(Exception e1){
	                        return "FormatError";
	                    }
	                }
	            }
	            else
	            {
		                try{
		                    // The default fixed style always shows five fraction digits, so "2"
		                    // gives "2.00000", with half-even rounding beyond that.
		                    DecimalFormat numFormatter = new DecimalFormat("######0.00000");
		                    value= numFormatter.format(Integer.parseInt(value));
		                    return value;
		                }
		                catch(Exception e){
		                    DecimalFormat numFormatter = new DecimalFormat("######0.00000");
		                    value= numFormatter.format(Double.parseDouble(value));
		                    return value;
		                }

	            }
	        }
	        else if(style.equalsIgnoreCase("e"))
	        {
	            if(!pattern.equalsIgnoreCase("FormatNotSet"))
	            {
		                try{
		                    tmpInt=Integer.parseInt(value);
		                    DecimalFormat numFormatter = new DecimalFormat(pattern);
		                    value= numFormatter.format(tmpInt);
		                    return value;
		                }
		                catch(Exception e){
		                    DecimalFormat numFormatter = new DecimalFormat(pattern);
		                    value= numFormatter.format(Double.parseDouble(value));
		                    return value;
		                }

	            }
	            else
	            {
		                try{
		                    tmpInt=Integer.parseInt(value);
		                    // The default scientific pattern keeps at most two fraction digits in
		                    // the mantissa.
		                    DecimalFormat numFormatter = new DecimalFormat("#.##E0");
		                    value= numFormatter.format(tmpInt);
		                    return value;
		                }
		                catch(Exception e){
		                    DecimalFormat numFormatter = new DecimalFormat("#.##E0");
		                    value= numFormatter.format(Double.parseDouble(value));
		                    return value;
		                }

	            }
	        }
	        else
	        {
	            return "FormatError";
	        }
	    }
	// Reached for any type other than boolean, integer or Double, compared ignoring case.
	return "FormatError";
	}

}
