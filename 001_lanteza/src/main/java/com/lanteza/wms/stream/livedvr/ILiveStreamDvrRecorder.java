package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Recorder for one live stream, set up by init and fed packet by packet through handlePacket;
 * recording is switched by startRecording and stopRecording.
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IMediaStream getStream();
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void setDvrRecorderId(int id);
	public IDvrStreamManager startRecording();
	public boolean stopRecording();
	public boolean isRecording();
	public LicenseHolder getLicenseHolder();
}
