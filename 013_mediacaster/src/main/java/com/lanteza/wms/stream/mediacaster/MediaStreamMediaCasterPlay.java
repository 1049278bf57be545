package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay {
    protected String mediaCasterType = Base64.insert("", 19);
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;

    public MediaStreamMediaCasterPlay() {
    }

    public void init(IMediaStream stream, MediaStreamMap streams) {
        super.init(stream, streams);

        WMSProperties props = this.getParent().getProperties();
        if (props != null) {
            this.mediaCasterType = props.getPropertyStr(FileChunk.getChars(130, ""), this.mediaCasterType);
        }

        IApplicationInstance appInstance = streams.getAppInstance();
        this.mediaCasterStreams = appInstance.getMediaCasterStreams();
        this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(this.mediaCasterType);
        if (this.mediaCasterDef == null) {
            WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.insert("", 52) + this.mediaCasterType);
        }

    }

    public void startPlay() {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(104, ""));
        if (this.parent.isMediaCasterPlay()) {
            this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
        }

        super.startPlay();
    }

    public void switchPlay() {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 315));
        if (this.parent.isMediaCasterPlay()) {
            this.mediaCasterStreams.registerPlayer(this, this.mediaCasterDef);
        }

        super.switchPlay();
    }

    public void close() {
        WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 135));
        super.close();
        if (this.parent.isMediaCasterPlay()) {
            this.mediaCasterStreams.unregisterPlayer(this, this.mediaCasterDef);
        }

    }

    public int play(OutputStream outStream, AMFObj amfRequest, AMFObj amfResponse, AMFObj amfRequestHeaders, long[] chunkInfo) {
        IMediaStream playStream = this.getParent();
        String mediaCasterIdStr = MediaCasterItem.getIdString(playStream.getName(), playStream.getLiveStreamPacketizer(), playStream.getLiveStreamRepeater());
        IMediaStream stream = this.getParent().getStreams().getStream(mediaCasterIdStr);
        return stream == null ? 0 : super.play(stream, outStream, amfRequest, amfResponse, amfRequestHeaders, chunkInfo);
    }

    public boolean play() {
        IMediaStream playStream = this.getParent();
        String mediaCasterIdStr = MediaCasterItem.getIdString(playStream.getName(), playStream.getLiveStreamPacketizer(), playStream.getLiveStreamRepeater());
        IMediaStream stream = this.getParent().getStreams().getStream(mediaCasterIdStr);
        return stream == null ? false : super.play(stream);
    }
}
