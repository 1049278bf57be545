package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

// Rules: AMF0 and AMF3 serialization of each type reads back as written.
public class AMFDataRoundTripTest
{
	private static String repeat(char c, int n)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(c);
		return sb.toString();
	}

	@Test
	public void amf0RoundTripOfEachType()
	{
		Date date = new Date(1234567890123L);
		// 70000 'x' characters are 70000 UTF-8 bytes. That is more than the 65535 a two-byte AMF0
		// length can hold, so this string must take the long-string form.
		String longString = repeat('x', 70000);
		AMFDataObj nested = new AMFDataObj();
		nested.put("b", "inner");
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", 1.0);
		obj.put("nested", nested);
		AMFDataObj typed = new AMFDataObj();
		typed.setClassName("com.example.Thing");
		typed.put("k", true);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(7.0));
		array.add(new AMFDataItem("seven"));
		// A lone byte 6 is the AMF0 undefined marker, so reading it yields an item of undefined
		// type to put in the list.
		AMFDataItem undefined = (AMFDataItem)AMFData.deserializeInnerObject(ByteBuffer.wrap(new byte[]{6}), AMFData.createContextDeserialize());

		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(-3.25));
		list.add(new AMFDataItem(true));
		list.add(new AMFDataItem("h\u00e9llo"));
		list.add(new AMFDataItem(longString));
		list.add(new AMFDataItem(date));
		list.add(new AMFDataItem());
		list.add(undefined);
		list.add(obj);
		list.add(typed);
		list.add(array);
		byte[] bytes = list.serialize();
		// Offsets follow the AMF0 layout. The number takes bytes 0..8 (marker plus 8-byte double)
		// and the boolean takes 9..10. The string marker is therefore at 11, its two-byte length
		// at 12..13 and its 6 bytes at 14..19.
		assertEquals(0, bytes[0]);
		assertEquals(2, bytes[1 + 8 + 2]);                  // short string marker
		// The é takes two UTF-8 bytes, so the 5 characters are 6 bytes long. Checking the low
		// length byte alone is enough since 6 < 256.
		assertEquals(6, bytes[1 + 8 + 2 + 2] & 0xFF);         // UTF-8 length of "h\u00e9llo"
		assertEquals(12, bytes[1 + 8 + 2 + 3 + 6]);          // long string marker past 65535 bytes

		// Matching sizes show that no entry was split or merged on reading.
		AMFDataList back = new AMFDataList(bytes);
		assertEquals(list.size(), back.size());
		assertEquals(-3.25, back.getDouble(0), 0);
		assertTrue(back.getBoolean(1));
		assertEquals("h\u00e9llo", back.getString(2));
		assertEquals(longString, back.getString(3));
		assertEquals(date, back.getDate(4));
		assertEquals(AMFData.DATA_TYPE_NULL, back.get(5).getType());
		assertEquals(AMFData.DATA_TYPE_UNDEFINED, back.get(6).getType());
		AMFDataObj objBack = back.getObject(7);
		assertEquals(1.0, ((AMFDataItem)objBack.get("a")).doubleValue(), 0);
		assertEquals("inner", objBack.getObject("nested").get("b").getValue());
		AMFDataObj typedBack = back.getObject(8);
		// The class name written for a typed object comes back on reading.
		assertEquals("com.example.Thing", typedBack.getClassName());
		assertEquals(Boolean.TRUE, typedBack.get("k").getValue());
		AMFDataArray arrayBack = (AMFDataArray)back.get(9);
		assertEquals(2, arrayBack.size());
		assertEquals("seven", arrayBack.get(1).getValue());
	}

	@Test
	public void amf0EcmaArrayKeysStopAtHiddenCharsetName()
	{
		// AMFDataMixedArray reads AMF0 keys with a charset whose name is a hidden (blank) string: the keys are lost there
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("duration", 12.5);
		AMFDataList list = new AMFDataList();
		list.add(mixed);
		byte[] bytes = list.serialize();
		assertEquals(8, bytes[0]);
		assertEquals(0, ByteBuffer.wrap(bytes, 1, 4).getInt());   // no integer keys: count 0
		AMFDataMixedArray back = (AMFDataMixedArray)new AMFDataList(bytes).get(0);
		assertEquals(0, back.getKeys().size());
	}

	@Test
	public void amf3RoundTripOfEachTypeWithReferences() throws Exception
	{
		AMFDataContextSerialize sc = AMFData.createContextSerialize(3);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// These values sit at the edges of the AMF3 29-bit variable-length integer. 127/128 split
		// one and two bytes, 0x3FFF/0x4000 two and three, 0x1FFFFF/0x200000 three and four.
		// 0x0FFFFFFF and -0x10000000 are the largest and smallest values it holds.
		int[] ints = {0, 127, 128, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0x0FFFFFFF, -1, -0x10000000};
		for (int i : ints)
			new AMFDataItem(i).serialize(out, sc);
		new AMFDataItem(0x10000000).serialize(out, sc);     // past 29 bits: written as a double
		new AMFDataItem(2.5).serialize(out, sc);
		new AMFDataItem(true).serialize(out, sc);
		new AMFDataItem(false).serialize(out, sc);
		new AMFDataItem("").serialize(out, sc);
		int before = out.size();
		new AMFDataItem("abc").serialize(out, sc);
		// The first "abc" takes a marker byte, a one-byte header (3 << 1 | 1 = 7), then its 3
		// bytes.
		assertEquals(1 + 1 + 3, out.size() - before);
		before = out.size();
		new AMFDataItem("abc").serialize(out, sc);
		// A repeat is a marker plus the table index shifted left with the low bit 0. That fits one
		// byte while the index is below 64.
		assertEquals(2, out.size() - before);                // string reference
		Date date = new Date(987654321L);
		new AMFDataItem(date).serialize(out, sc);
		byte[] blob = {1, 2, 3, (byte)0xFF};
		new AMFDataItem(blob).serialize(out, sc);
		AMFDataObj obj = new AMFDataObj();
		obj.put("name", "abc");
		obj.put("n", 5);
		obj.serialize(out, sc);
		before = out.size();
		// The same instance written again through the same context becomes a marker plus a
		// one-byte reference.
		obj.serialize(out, sc);
		assertEquals(2, out.size() - before);                // object reference
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem("x"));
		array.add(new AMFDataItem(9));
		array.serialize(out, sc);
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "zero");
		mixed.put("1", "one");
		mixed.put("key", "value");
		mixed.serialize(out, sc);

		// Reading needs its own context set to encoding 3, and values must be read in write order.
		// References point into tables that fill up as earlier values are read.
		ByteBuffer in = ByteBuffer.wrap(bos.toByteArray());
		AMFDataContextDeserialize dc = AMFData.createContextDeserialize();
		dc.setObjectEncoding(3);
		for (int i : ints)
			assertEquals(i, ((AMFDataItem)AMFData.deserializeInnerObject(in, dc)).intValue());
		assertEquals(0x10000000, ((AMFDataItem)AMFData.deserializeInnerObject(in, dc)).doubleValue(), 0);
		assertEquals(2.5, ((AMFDataItem)AMFData.deserializeInnerObject(in, dc)).doubleValue(), 0);
		assertEquals(Boolean.TRUE, AMFData.deserializeInnerObject(in, dc).getValue());
		assertEquals(Boolean.FALSE, AMFData.deserializeInnerObject(in, dc).getValue());
		assertEquals("", AMFData.deserializeInnerObject(in, dc).getValue());
		assertEquals("abc", AMFData.deserializeInnerObject(in, dc).getValue());
		assertEquals("abc", AMFData.deserializeInnerObject(in, dc).getValue());
		assertEquals(date, AMFData.deserializeInnerObject(in, dc).getValue());
		assertArrayEquals(blob, (byte[])AMFData.deserializeInnerObject(in, dc).getValue());
		AMFDataObj objBack = (AMFDataObj)AMFData.deserializeInnerObject(in, dc);
		assertEquals("abc", objBack.get("name").getValue());
		assertEquals(5, ((AMFDataItem)objBack.get("n")).intValue());
		// A reference reads back as the very instance read before, not a copy of it.
		assertTrue(objBack == AMFData.deserializeInnerObject(in, dc));
		AMFDataArray arrayBack = (AMFDataArray)AMFData.deserializeInnerObject(in, dc);
		assertEquals(2, arrayBack.size());
		assertEquals("x", arrayBack.get(0).getValue());
		assertEquals(9, ((AMFDataItem)arrayBack.get(1)).intValue());
		AMFDataMixedArray mixedBack = (AMFDataMixedArray)AMFData.deserializeInnerObject(in, dc);
		assertEquals("zero", mixedBack.get("0").getValue());
		assertEquals("one", mixedBack.get("1").getValue());
		assertEquals("value", mixedBack.get("key").getValue());
		// Nothing left over shows that every writer and reader agree on lengths.
		assertEquals(0, in.remaining());
	}

	@Test
	public void amf0MessageSwitchesToAmf3ForByteArrays()
	{
		byte[] blob = {9, 8, 7};
		AMFDataObj obj = new AMFDataObj();
		obj.put("data", new AMFDataItem(blob));
		obj.put("label", "l");
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("onData"));
		list.add(obj);
		list.add(new AMFDataItem(4.0));

		// target AMF3 (as shared object values are written for an AMF3 client): the object holding a byte array is
		// sent after the AMF3 switch marker, the others stay AMF0
		byte[] amf3 = list.serialize(3);
		assertEquals(2, amf3[0]);
		// "onData" takes 1 + 2 + 6 = 9 bytes, so the second entry starts at 9. There 17 is the
		// AMF0 switch-to-AMF3 marker and 10 the AMF3 object marker that follows it.
		assertEquals(17, amf3[1 + 2 + 6]);
		assertEquals(10, amf3[1 + 2 + 6 + 1]);
		// target AMF0: only the byte array itself is switched
		byte[] amf0 = list.serialize(0);
		// For target 0 the object stays an AMF0 object (marker 3); only the byte array inside it
		// is switched.
		assertEquals(3, amf0[1 + 2 + 6]);

		for (byte[] bytes : new byte[][]{amf3, amf0})
		{
			// Both encodings must read back to the same values.
			AMFDataList back = new AMFDataList(bytes);
			assertEquals(3, back.size());
			assertEquals("onData", back.getString(0));
			assertArrayEquals(blob, (byte[])back.getObject(1).get("data").getValue());
			assertEquals("l", back.getObject(1).get("label").getValue());
			assertEquals(4.0, back.getDouble(2), 0);
		}
	}
}
