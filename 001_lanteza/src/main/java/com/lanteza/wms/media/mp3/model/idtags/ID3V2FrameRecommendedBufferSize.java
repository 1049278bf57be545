/*
 * Holds the three fields of a recommended-buffer-size frame body and converts them to and from a
 * fixed 8-byte layout: 3 bytes of buffer size, 1 flag byte and 4 bytes of offset to the next tag.
 * serializeBody writes at the given offset and returns the count of bytes written. deserializeBody
 * reads the same positions without going past end. getBodySize reports the same 8 bytes, so
 * callers can size the frame array before serializing.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase {

    /**
     * These defaults stay in place when the input is too short for a field, because
     * deserializeBody leaves a field unchanged if its bytes do not fit before end.
     */
    private int bufferSize = 10000;
    private byte embeddedFlag = 0x00;
    private long offsetToNextTag = 0;

    public ID3V2FrameRecommendedBufferSize(String id, int flags) {
        super(id, flags);
    }

    public ID3V2FrameRecommendedBufferSize() {
        super(Base64.insert("", 37 * 47), 0);
    }

    @Override
    public int serializeBody(byte[] frame, int offset) {

        // len grows only after each write succeeds, so the returned count covers only the bytes
        // written before any exception. For example, a failure in the 4-byte offset write returns
        // 4.
        int len = 0;
        try {
            BufferUtils.intToByteArray(bufferSize, frame, offset + len, 3);
            len += 3;
            frame[offset + len] = (byte) (embeddedFlag & 0xff);
            len++;

            BufferUtils.longToByteArray(offsetToNextTag, frame, offset + len, 4);
            len += 4;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 28 + 102) + e.toString());
        }

        return len;
    }

    @Override
    public void deserializeBody(byte[] frame, int offset, int end) {

        try {
            int len = 0;

            // 3 bytes : recommended buffer size
            if (offset + len + 3 <= end)
                bufferSize = BufferUtils.byteArrayToInt(frame, offset + len, 3);
            // len advances even when a field is skipped, so later fields keep their fixed
            // positions. For example, with end = offset + 5 the buffer size and the flag are read,
            // but the 4-byte offset is not.
            len += 3;

            // 1 byte : embedded info flag
            if (offset + len + 1 <= end)
                embeddedFlag = (byte) (frame[offset + len] & 0xff);
            len++;

            // 4 bytes : offset to the next tag
            if (offset + len + 4 <= end)
                offsetToNextTag = BufferUtils.byteArrayToLong(frame, (offset + len), 4);
            len += 4;

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(60 - 25, "") + e.toString());
        }
    }

    @Override
    public int getBodySize() {
        // The 8 is 3 + 1 + 4, the bytes serializeBody writes.
        return 8;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public byte getEmbeddedFlag() {
        return embeddedFlag;
    }

    public void setEmbeddedFlag(byte embeddedFlag) {
        this.embeddedFlag = embeddedFlag;
    }

    public long getOffsetToNextTag() {
        return offsetToNextTag;
    }

    public void setOffsetToNextTag(long offsetToNextTag) {
        this.offsetToNextTag = offsetToNextTag;
    }

}
