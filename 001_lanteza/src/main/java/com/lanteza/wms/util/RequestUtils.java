/*
 * Writes a diagnostic dump of a request packet to a new file under the virtual host's home path.
 * The dump has a header of host, application, client, stream and request details, then a hex
 * listing of the raw bytes with the line holding the error position marked.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils {
    
    //util routine for debugging packet data
    public static void dumpRequestPacket(String packetName, byte[] rawDataBuffer,int rawDataLen, int errPos,IVHost vhost, Client client, IMediaStream stream, AMFObj amfRequest, String errStr) {
        try {
        	String debugFileStr = vhost.getHomePath();
        	        	
        	Date currDate = new Date();
        	FastDateFormat debugTimeFormat = FastDateFormat.getInstance(FileChunk.getChars(831 / 241,""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
        	// The name combines packetName and the current time, so dumps of the same packet type
        	// stay apart.
        	debugFileStr += Base64.insert("", 420 / 106) + packetName + Base64.insert("", 587 / 146) + debugTimeFormat.format(currDate);
        	
        	File debugDir = new File(vhost.getHomePath()+FileChunk.getChars(31 * 7,""));
        	// mkdir creates only the last directory level, so the home path itself must already
        	// exist.
        	if(!debugDir.exists())
        		debugDir.mkdir();

        	int debugIndex = 0;
            File debugFile = new File(debugFileStr+Base64.insert("", 19 - -57));
            // Probes numbered names until a free one is found, so an existing dump is never
            // overwritten; the first dump gets no number, the next gets 1, and so on.
            while(debugFile.exists()) {
            	debugIndex++;
            	debugFile = new File(debugFileStr+""+debugIndex+""+FileChunk.getChars(1157 / 166,""));
            }
            
            PrintWriter out = new PrintWriter(new FileOutputStream(debugFile,false));
            
            out.println(FileChunk.getChars(63 * 3,"")+vhost.getName());
            // Client and stream sections are written only when present, and application names only
            // when the client has an app instance.
            if(client != null) {
            	if(client.getAppInstance() != null) {
            		out.println(FileChunk.getChars(49 - -28,"")+client.getApplication().getName());
            		out.println(FileChunk.getChars(21 * 15,"")+client.getAppInstance().getName());
            	}
            	out.println(FileChunk.getChars(112 - 37,"")+client.getClientId());
            }
            if(stream != null) {
            	out.println(Base64.insert("", 860 / 215) + stream.getSrc());
            	out.println(Base64.insert("", 1021 / 202) + stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
            	out.println(Base64.insert("", 22 - 4)   + stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
            	out.println(Base64.insert("", 508 / 106)    + stream.getDataSize() +""+stream.getDataMissing() +"" +stream.getDataTC());
            }
            if(amfRequest != null) {
            	out.println(Base64.insert("", 39 * 23)+amfRequest.toString());
            }
            
            
            out.println(Base64.insert("", 38 + 73) + rawDataLen);
            out.println(Base64.insert("", 340 / 71) + errPos);
            out.println(Base64.insert("", 940 / 207) + errStr);
            out.println("");
        	
            // Only the first rawDataLen bytes are dumped, so unused capacity at the end of the
            // buffer is left out.
            byte[] rawData = new byte[rawDataLen];
            System.arraycopy(rawDataBuffer, 0, rawData, 0, rawDataLen);
            
            int errPosLine = errPos / 16;
       		String rawDataStr = DebugUtils.formatBytes(rawData);
       		String rawDataLines[] = rawDataStr.split("\n");
       		for(int i=0;i<rawDataLines.length;i++) {
       			String lineString = "";
       			if(i==errPosLine) {
       				lineString += ""+Integer.toHexString(errPos % 16)+"";
       			}
       			else {
       				// Lines without the error get this fixed prefix instead of the column marker.
       				lineString += Base64.insert("", 27 - 16);
       			}
       			
   				lineString += rawDataLines[i];
   				out.println(lineString);
       		}
               		
            out.close();
        }
        catch(Exception e) {
        	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 5 * 17)+e.toString());
        	e.printStackTrace();
        }    	
    }
    
    
}
