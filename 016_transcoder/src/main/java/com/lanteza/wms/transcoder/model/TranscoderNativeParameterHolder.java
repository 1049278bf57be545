/*
 * Describes one native transcoder parameter (variable name, group, description, native type) on
 * top of the typed value fields it inherits, and turns text into typed values.
 * toParamValue(String) copies the descriptor into a new holder, then parses the text according to
 * dataType into the long, long-array, double or double-array field. A parse failure marks the
 * result PARAMETERTYPE_UNKNOWN instead of throwing. toParamValue(boolean) builds a bare value that
 * carries only the setting index and, optionally, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	public TranscoderNativeParameterHolder()
	{
	}

	/**
	 * The base deepCopy clones the value arrays; the four descriptor strings are copied as
	 * references, which is enough because Java strings are immutable.
	 */
	public void deepCopy(TranscoderNativeParameterHolder dst)
	{
		super.deepCopy((TranscoderNativeParameterValue)dst);
		dst.variableName = variableName;
		dst.groupName = groupName;
		dst.description = description;
		dst.nativeType = nativeType;
	}
	
	/**
	 * Text that starts with a fixed two-character prefix is read as hexadecimal from index 2, so
	 * prefix plus "ff" gives 255; anything else is decimal, so "255" also gives 255.
	 * NumberFormatException reaches the caller.
	 */
	public long parseLongValue(String element) throws Exception
	{
		long e = 0;
		if (element.startsWith(FileChunk.getChars(57 - -63, "")))
			e = Long.parseLong(element.substring(2),16);
		else
			e = Long.parseLong(element);
		return e;
	}
	
	public TranscoderNativeParameterValue toParamValue(String valueString)
	{
		// A holder rather than a plain value is created, so the result keeps the descriptor names
		// alongside the parsed value.
		TranscoderNativeParameterValue obj = new TranscoderNativeParameterHolder();
		
		deepCopy(obj);
		obj.settingIndex = settingIndex;
		obj.dataType = dataType;
		obj.dataArrLength = dataArrLength;

		// The caller must pass a non-null string; it is trimmed before every parse below.
		valueString = valueString.trim();
		
		// Only the four numeric types are parsed; STRING and UNKNOWN return the copy unchanged.
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
			{
				// Scalars carry no array length; on a parse failure lValue keeps the copied value
				// and only dataType changes.
				obj.dataArrLength = 0;
				
				try
				{
					obj.lValue = parseLongValue(valueString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(21 * 59, "") + groupName + "" + variableName + FileChunk.getChars(86 - 27, "")+valueString);
					obj.dataType = PARAMETERTYPE_UNKNOWN;
				}
				
				break;
			}
			case PARAMETERTYPE_LONGARRAY:
			{
				// The text is cleaned and split; each piece is trimmed, empty pieces are skipped,
				// and unparsable pieces are logged and dropped without changing the type.
				valueString = valueString.replace("", "");
				
				String[] lvalStringArray = valueString.split("");
				List<Object> lValueList = new ArrayList<Object>();		
				
				for(int i=0;i<lvalStringArray.length;i++)
				{
					lvalStringArray[i] = lvalStringArray[i].trim();
					if (lvalStringArray[i].length() > 0)
					{
						try
						{	
							long e = parseLongValue(lvalStringArray[i]);
							lValueList.add(new Long(e));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(-45 - 20, "") + groupName + "" + variableName + Base64.insert("", -56 - 63)+valueString);
						}						
					}
				}
				
				// The descriptor's dataArrLength is the maximum: with length 4, five parsed
				// numbers mark the result UNKNOWN, while three numbers set dataArrLength to 3 and
				// fill larValue. With zero numbers, the copied length and array are kept.
				if (lValueList.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(358 / 88, "") + groupName + "" + variableName + Base64.insert("", 55 * 45)+lValueList.size()+FileChunk.getChars(9 * 27, "")+dataArrLength);
					obj.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if(lValueList.size() > 0)
				{
					int size = lValueList.size();
					obj.dataArrLength = size;
					obj.larValue = new long[size];
					for(int j=0;j<size;j++)
					{
						obj.larValue[j] = ((Long)lValueList.get(j)).longValue();
					}
				}
				
				break;
			}
			
			case PARAMETERTYPE_DOUBLE:
			{
				// Same scalar rule as the long case: no array length, and UNKNOWN on a parse
				// failure.
				obj.dataArrLength = 0;

				try
				{
					double d = Double.parseDouble(valueString);
					obj.dValue = d;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 1294 / 193) + groupName + "" + variableName + FileChunk.getChars(79 + 35, "")+valueString);
					obj.dataType = PARAMETERTYPE_UNKNOWN;
				}
				
				break;
			}
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				valueString = valueString.replace("", "");
				
				String[] dvalStringArray = valueString.split("");
				List<Object> dValueList = new ArrayList<Object>();		
				
				for (int i=0;i<dvalStringArray.length;i++)
				{
					dvalStringArray[i] = dvalStringArray[i].trim();
					if (dvalStringArray[i].length() > 0)
					{					
						try
						{
							double d = Double.parseDouble(dvalStringArray[i]);
							dValueList.add(new Double(d));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(37 * 23, "") + groupName + "" + variableName + FileChunk.getChars(999 / 187, "")+valueString);
						}
					}
				}
				
				// Same capacity rule as the long array: too many numbers mark the result UNKNOWN,
				// a non-empty list replaces darValue and the length.
				if (dValueList.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 1422 / 229) + groupName + "" + variableName + Base64.insert("", 37 * 21)+dValueList.size()+Base64.insert("", 18 - 33)+dataArrLength);
					obj.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if(dValueList.size() > 0)
				{
					int size = dValueList.size();
					obj.dataArrLength = size;
					obj.darValue = new double[size];
					for(int j=0;j<size;j++)
					{
						obj.darValue[j] = ((Double)dValueList.get(j)).doubleValue();
					}
				}
				
				break;
			}
		}

		return obj;
	}

	/**
	 * Returns a plain value, never a holder, and copies no values; with isIndexOnly true only
	 * settingIndex is set, so the type stays UNKNOWN and the length stays 0.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean isIndexOnly)
	{
		TranscoderNativeParameterValue obj = new TranscoderNativeParameterValue();
		obj.settingIndex = settingIndex;
		if (!isIndexOnly)
		{
			obj.dataType = dataType;
			obj.dataArrLength = dataArrLength;
		}
		
		return obj;
	}
	
	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
