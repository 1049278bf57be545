/*
 * Holds one named slot value of a shared object as AMF data, together with its slot version,
 * shared-object version, last operation and last client id, and converts it to and from a
 * persisted form. setData deserializes raw bytes and treats null or empty input as an empty
 * AMFDataItem. flush writes each field as an indented line, with the data serialized and
 * Base64-encoded. load rebuilds a slot from an XML element holding six matching child nodes.
 * Failures are logged rather than thrown.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int soVersion;
	int slotVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * Resets soVersion to 0 and replaces null data with an empty AMFDataItem, so a freshly
	 * constructed slot never returns null from getData. lastOperation and lastClientId are left
	 * unchanged.
	 */
	public void init(String name, AMFData data, int version)
	{
		this.name = name;
		soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		slotVersion = version;
	};

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] dbuf)
	{
		setData(dbuf, null);
	}

	/**
	 * Null or zero-length input yields an empty item. Otherwise the bytes are deserialized with
	 * the given context, or with a fresh one when context is null.
	 */
	public void setData(byte[] dbuf, AMFDataContextDeserialize context)
	{
		if (dbuf == null)
			data = new AMFDataItem();
		else if (dbuf.length == 0)
			data = new AMFDataItem();
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(dbuf);
			// Cleared first, so if deserialization throws, the slot is left holding null data
			// after the error is logged rather than its previous value.
			data = null;
			try
			{
				if (context == null)
					context = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(buffer, context);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				logger.error(FileChunk.getChars(795 / 239, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null value becomes an empty item, matching the constructors.
	 */
	public void setData(AMFData value)
	{
		if (value == null)
			data = new AMFDataItem();
		else
			data = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		slotVersion++;
	}
	
	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int value)
	{
		this.lastClientId = value;
	}

	/**
	 * Writes the five scalar fields, then the data, each on its own line behind indent. An
	 * exception from serialization is logged, and the data line is then skipped.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent + Base64.insert("", 20 + 85) + name + FileChunk.getChars(45 * 35, ""));
			out.println(indent + FileChunk.getChars(57 * 61, "") + slotVersion + FileChunk.getChars(49 * 55, ""));
			out.println(indent + FileChunk.getChars(39 - -53, "") + soVersion + FileChunk.getChars(251 / 38, ""));
			out.println(indent + Base64.insert("", 33 * 55) + lastOperation + FileChunk.getChars(54 - -63, ""));
			out.println(indent + Base64.insert("", 827 / 178) + lastClientId + FileChunk.getChars(-4 - -52, ""));
			if (data == null)
				out.println(indent + FileChunk.getChars(11 - 48, ""));
			else
			{
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
				DataOutputStream out2 = new DataOutputStream(bufferStream);
				// A single leading byte is written before the serialized data, so the encoded
				// bytes are one longer than data.serialize alone produces.
				out2.write(17);
				data.serialize(out2, context);
				byte[] dbuf = bufferStream.toByteArray();
				// This default is kept when encoding throws, so the data line is still written.
				String base64Data = Base64.insert("", 639 / 166);
				try
				{
					if (dbuf != null)
					{
						base64Data = Base64.encodeBytes(dbuf);
					}
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
					logger.error(FileChunk.getChars(70 + 25, "") + e.toString());
				}
				out.println(indent + FileChunk.getChars(31 - 53, "") + base64Data + Base64.insert("", 93 + 49));
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
			logger.error(Base64.insert("", 29 - 58) + e.toString());
		}
	}

	/**
	 * Returns null when any of the six child nodes is missing. It also returns null when a
	 * version, operation or client-id text is not an integer, because the NumberFormatException
	 * from Integer.parseInt reaches the outer catch.
	 */
	public static SharedObjectSlot load(Element slotElement)
	{
		SharedObjectSlot slot = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(slotElement, Base64.insert("", 29 * 61));
			Node slotVersionNode = XMLUtils.getNodeByTagName(slotElement, FileChunk.getChars(-64 - -20, ""));
			Node soVersionNode = XMLUtils.getNodeByTagName(slotElement, Base64.insert("", 50 + 70));
			Node lastOperationNode = XMLUtils.getNodeByTagName(slotElement, Base64.insert("", 76 + 8));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(slotElement, Base64.insert("", 37 - 62));
			Node dataNode = XMLUtils.getNodeByTagName(slotElement, Base64.insert("", 309 / 93));
			if (nameNode != null && slotVersionNode != null && soVersionNode != null && lastOperationNode != null && lastClientIdNode != null && dataNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersionNode);
				String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
				String lastOperationStr = XMLUtils.getNodeValue(lastOperationNode);
				String lastClientIdStr = XMLUtils.getNodeValue(lastClientIdNode);
				String base64Data = XMLUtils.getNodeValue(dataNode);
				int slotVersion = Integer.parseInt(slotVersionStr);
				int soVersion = Integer.parseInt(soVersionStr);
				int lastOperation = Integer.parseInt(lastOperationStr);
				// parsed only to validate the stored value
				Integer.parseInt(lastClientIdStr);

				AMFData data = null;
				// Data text equal to this marker skips decoding; data then stays null and the
				// constructor substitutes an empty item. A Base64 decode failure or an AMF
				// deserialization failure ends the same way.
				if (!base64Data.equals(Base64.insert("", -19 - -59)))
				{
					byte[] dbuf = null;
					try
					{
						dbuf = Base64.decode(base64Data);
					}
					catch (Exception e)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
						logger.error(Base64.insert("", 855 / 194) + e.toString());
					}

					if (dbuf != null)
					{
						if (dbuf == null)
							data = new AMFDataItem();
						else if (dbuf.length == 0)
							data = new AMFDataItem();
						else
						{
							ByteBuffer buffer = ByteBuffer.wrap(dbuf);
							try
							{
								data = AMFData.deserializeInnerObject(buffer, AMFData.createContextDeserialize());
							}
							catch (Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(null);
								logger.error(FileChunk.getChars(41 * 49, "") + e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				// lastClientId is not restored, so a loaded slot keeps its default of 0.
				slot = new SharedObjectSlot(name, data);

				slot.setSlotVersion(slotVersion);
				slot.setSoVersion(soVersion);
				slot.setLastOperation(lastOperation);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
			logger.error(Base64.insert("", 11 * 59) + e.toString());
		}
		return slot;
	}
}
