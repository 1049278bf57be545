/*
 * Typed container for one native transcoder setting, in which dataType selects which field holds
 * the meaningful value: lValue, larValue, dValue, darValue or strValue. dataArrLength records the
 * element count for the array types. dataTypeToString and valueToString render the type and the
 * active value, and deepCopy copies every field into another instance, cloning the arrays.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue
{
	/**
	 * Zero is both the default code and the code TranscoderNativeParameterHolder sets when parsing
	 * fails.
	 */
	public final static int PARAMETERTYPE_UNKNOWN = 0;
	public final static int PARAMETERTYPE_LONG = 1;
	public final static int PARAMETERTYPE_LONGARRAY = 2;
	public final static int PARAMETERTYPE_DOUBLE = 3;
	public final static int PARAMETERTYPE_DOUBLEARRAY = 4;
	public final static int PARAMETERTYPE_STRING = 5;

	public int dataType = PARAMETERTYPE_UNKNOWN;
	public int dataArrLength = 0;
	public int settingIndex = 0;
	public long lValue = 0;
	public long larValue[] = null;
	public double dValue = 0.0;
	public double darValue[] = null;
	public String strValue = null;
	
	public TranscoderNativeParameterValue()
	{
	}

	/**
	 * Array types append dataArrLength to their label; any code outside the six constants falls to
	 * the default label.
	 */
	public String dataTypeToString()
	{
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
			{
				return FileChunk.getChars(695 / 101, "");
			}
			case PARAMETERTYPE_LONGARRAY:
			{
				return FileChunk.getChars(-31 - 6, "")+dataArrLength+"";
			}
			case PARAMETERTYPE_DOUBLE:
			{
				return Base64.insert("", 69 - 56);
			}
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				return Base64.insert("", 527 / 117)+dataArrLength+"";
			}
			case PARAMETERTYPE_STRING:
			{
				return Base64.insert("", 121 + 24);
			}
			default:
				return Base64.insert("", 31 * 55);
		}
	}

	/**
	 * Arrays are rendered with their elements appended in order and a separator inserted before
	 * each element after the first; a null array yields a fixed placeholder, and STRING returns
	 * strValue, which may be null.
	 */
	public String valueToString()
	{
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
			{
				return lValue+"";
			}
			case PARAMETERTYPE_LONGARRAY:
			{
				if (larValue != null)
				{
					String lvalStr = "";
					for(int i=0;i<larValue.length;i++)
					{
						if (i > 0)
							lvalStr += "";
						lvalStr += larValue[i];
					}
					
					return lvalStr;
				}
				else
				{
					return Base64.insert("", 1 + 98);
				}
			}
			case PARAMETERTYPE_DOUBLE:
			{
				return dValue+"";
			}
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				if (darValue != null)
				{
					String dvalStr = "";
					for(int i=0;i<darValue.length;i++)
					{
						if (i > 0)
							dvalStr += "";
						dvalStr += darValue[i];
					}
					
					return dvalStr;
				}
				else
				{
					return FileChunk.getChars(161 / 42, "");
				}
			}
			case PARAMETERTYPE_STRING:
			{
				return strValue;
			}
			default:
				return Base64.insert("", 7 * 9);
		}
	}
	
	/**
	 * Arrays are cloned so that later edits to one instance's arrays do not change the other's;
	 * strValue is shared, which is harmless because strings are immutable.
	 */
	public void deepCopy(TranscoderNativeParameterValue dst)
	{
		dst.dataType = dataType;
		dst.dataArrLength = dataArrLength;
		dst.settingIndex = settingIndex;
		dst.lValue = lValue;
		dst.larValue = larValue != null ? larValue.clone() : null;
		dst.dValue = dValue;
		dst.darValue = darValue != null ? darValue.clone() : null;
		dst.strValue = strValue;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public int getDataArrLength()
	{
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength)
	{
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex()
	{
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex)
	{
		this.settingIndex = settingIndex;
	}
}
