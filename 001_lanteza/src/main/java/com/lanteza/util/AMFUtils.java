/*
 * Converts an array of plain Java values into AMF data values, one output slot per input slot, so
 * ordinary objects can be passed where AMF parameters are expected. Each element is matched
 * against a fixed order of type checks. A failing conversion is replaced by a substitute item
 * rather than aborting the whole array.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils {
	
	/**
	 * Returns null, not an empty array, when params is null or has length zero; otherwise the
	 * result has exactly params.length entries in input order.
	 */
	public static AMFData[] convertParams(Object params[])
	{
		AMFData outParams[] = null;
		
		if (params != null && params.length > 0)
		{
			outParams = new AMFData[params.length];
			
			for(int i=0;i<params.length; i++)
			{
				Object item = params[i];
				
				// The order of checks matters: the specific boxed types come before the general
				// Number branch, so a Long keeps its long value and a Short or Byte is widened to
				// int, while any other Number subclass becomes a double; a ByteBuffer contributes
				// its whole backing array, not just the bytes between position and limit.
				try {
					if (item == null)
					{
						// A null element becomes an AMFDataItem built with no argument, so no
						// output slot is left null.
						outParams[i] = new AMFDataItem();
					}
					else if (item instanceof Double)
						outParams[i] = new AMFDataItem(((Double)item).doubleValue());
					else if (item instanceof Float)
						outParams[i] = new AMFDataItem(((Float)item).doubleValue());
					else if (item instanceof Long)
						outParams[i] = new AMFDataItem(((Long)item).longValue());
					else if (item instanceof Integer)
						outParams[i] = new AMFDataItem(((Integer)item).intValue());
					else if (item instanceof Short)
						outParams[i] = new AMFDataItem(((Short)item).intValue());
					else if (item instanceof Byte)
						outParams[i] = new AMFDataItem(((Byte)item).intValue());
					else if (item instanceof Number)
						outParams[i] = new AMFDataItem(((Number)item).doubleValue());
					else if (item instanceof Date)
						outParams[i] = new AMFDataItem(((Date)item));
					else if (item instanceof Boolean)
						outParams[i] = new AMFDataItem(((Boolean)item).booleanValue());
					else if (item instanceof String)
						outParams[i] = new AMFDataItem((String)item);
					else if (item instanceof StringBuffer)
						outParams[i] = new AMFDataItem(((StringBuffer)item).toString());
					else if (item instanceof byte[])
						outParams[i] = new AMFDataItem((byte[])item);
					else if (item instanceof ByteBuffer)
						outParams[i] = new AMFDataItem(((ByteBuffer)item).array());
					else if (item instanceof AMFData
							|| item instanceof AMFDataMixedArray
							|| item instanceof AMFDataArray
							|| item instanceof AMFDataItem
							|| item instanceof AMFDataList
							|| item instanceof AMFDataObj
							)
					{
						// Values that already are AMF data are passed through as the same object;
						// anything unmatched falls back to its toString() text.
						outParams[i] = (AMFData)item;
					}
					else
						outParams[i] = new AMFDataItem(item.toString());
				}
				catch(Exception e)
				{
					// On any exception the slot gets a substitute string item, and an error with
					// the element's class name and the exception text is logged, so the loop goes
					// on with the next element.
					outParams[i] = new AMFDataItem(FileChunk.getChars(-5 - 43, "5# <&"));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.insert("hccxjbeBrft{d\"9", 61 - 50)+item.getClass().getName()+Base64.insert("8#", 94 - 70)+e.toString());
				}
			}
		}
		
		return outParams;
	}

}
