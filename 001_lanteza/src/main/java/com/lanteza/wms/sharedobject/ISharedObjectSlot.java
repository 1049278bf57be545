package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import java.io.PrintWriter;

/**
 * One named value of a shared object, with the versions and last operation recorded when it
 * changes.
 */
public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int version);
	public AMFData getData();
	public void setData(byte[] dbuf);
	public void setData(byte[] dbuf, AMFDataContextDeserialize context);
	public void setData(AMFData value);
	public String getName();
	public void setName(String name);
	public void setSlotVersion(int slotVersion);
	public void setSoVersion(int soVersion);
	public void setLastOperation(int lastOperation);
	public void flush(PrintWriter out, String indent);
}
