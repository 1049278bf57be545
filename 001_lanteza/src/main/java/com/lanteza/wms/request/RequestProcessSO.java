/*
 * Parses a shared object message body and applies each action it holds for the client. The body
 * starts with the shared object path, a persistence flag and two ignored integers. Then comes a
 * sequence of actions, each a one-byte code and a four-byte size. Each action becomes a connect,
 * disconnect, send, delete or set-value call on SharedObjectActions, all sharing one deserialize
 * context.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO
{
	public static void execute(IVHost vhost, IClient client, RequestFunction function)
	{
		byte[] data = function.getData();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		try
		{
			// Type 19 bodies start directly with the path; other types carry one extra leading
			// byte that is skipped.
			if (function.getType() != 19)
				dis.read();

			String soPath = dis.readUTF();
			dis.readInt();
			// Only the value 2 makes the shared object persistent.
			boolean persistent = dis.readInt() == 2;
			dis.readInt();

			// One context is created per message and passed to every action, so whatever it holds
			// spans all actions of this message.
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();

			while (true)
			{
				// There is no end marker: readByte throwing EOFException after the last action is
				// what ends this loop normally.
				byte action = dis.readByte();
				int actionDataSize = dis.readInt();

				switch (action)
				{
					case 1:
					{
						SharedObjectActions.connect(client, soPath, persistent, context);
					}
					break;
					case 2:
					{
						SharedObjectActions.disconnect(client, soPath, persistent, context);
					}
					break;
					case 6:
					{
						dis.readByte();
						String name = dis.readUTF();

						// The action size covers the skipped byte, the two-byte UTF length prefix
						// and the name, so the rest is payload; size 20 with name "abc" leaves 20
						// - (3 + 2 + 1) = 14 bytes. The length is capped at what the stream still
						// holds, and zero or less sends a null payload.
						int length = actionDataSize - (name.length() + 2 + 1);
						if (length > dis.available())
							length = dis.available();

						byte[] datam = null;
						if (length > 0)
						{
							datam = new byte[length];
							dis.read(datam);
						}

						SharedObjectActions.send(client, soPath, persistent, name, datam, context);
					}
					break;
					case 10:
					{
						String propetyName = dis.readUTF();
						SharedObjectActions.delete(client, soPath, persistent, propetyName, context);
					}
					break;
					case 3:
					{
						String propetyName = dis.readUTF();

						// Same sum without the skipped byte: size 20 with property "abc" leaves 20
						// - (3 + 2) = 15 value bytes, capped at what remains and null when none.
						int length = actionDataSize - (propetyName.length() + 2);
						if (length > dis.available())
							length = dis.available();

						byte[] datam = null;
						if (length > 0)
						{
							datam = new byte[length];
							dis.read(datam);
						}

						SharedObjectActions.setValue(client, soPath, persistent, propetyName, datam, context);
					}
					break;
					default:
					{
						WMSLoggerFactory.getLogger(RequestProcessSO.class).error(FileChunk.getChars(-46 + 104, "") + action);
					}
				}
			}
		}
		catch (EOFException eofe)
		{
			// end of the action list
		}
		catch (Exception e)
		{
			// Any other failure stops the remaining actions and is logged with the exception
			// message.
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error(FileChunk.getChars(42 - 52, "") + e.getMessage());
		}
	}
}
