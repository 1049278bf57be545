/*
 * Reads and writes a text-information frame body: one encoding byte, the text value, and an
 * optional trailing zero byte. serializeBody encodes the value with the charset named by
 * FileChunk.getChars. getBodySize counts the same pieces using byteStringLen. deserializeBody
 * treats every byte after the encoding byte, up to end, as the value and then trims a trailing
 * zero from it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase {

    private int textEncoding = 3;

    private String value = null;

    /**
     * Protected so subclasses can turn it on. getBodySize adds one byte when it is set.
     */
    protected boolean addTrailingZero = false;

    public ID3V2FrameTextInformation(String id, int flags) {
        super(id, flags);
    }

    public ID3V2FrameTextInformation(String id) {
        super(id, 0);

    }

    @Override
    public int serializeBody(byte[] frame, int offset) {

        int len = 0;

        try {
            frame[len + offset] = (byte) (textEncoding & 0xff);
            len++;

            if (value != null) {
                // With a null value, only the encoding byte and the optional zero are written.
                byte[] b = value.getBytes(FileChunk.getChars(1078 / 158, ""));
                System.arraycopy(b, 0, frame, len + offset, b.length);
                len += b.length;
            }
            if (addTrailingZero) {
                frame[len + offset] = 0;
                len++;
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 739 / 130) + e.toString());
        }

        return len;

    }

    @Override
    public void deserializeBody(byte[] frame, int offset, int end) {
        try {

            int len = 0;

            // required
            if (offset + len + 1 < end) {
                // Needs at least two bytes before end. A one-byte body leaves both the encoding
                // and the value unchanged.
                textEncoding = (frame[offset + len] & 0xff);
                len++;

                // Example: offset 10 and end 15 read the encoding at 10, so l = 4 and the value
                // spans bytes 11 to 14.
                int l = end - (offset + len);

                if (l > 0) {
                    value = BufferUtils.byteArrayToString(frame, offset + len, l);
                    len += l;

                    value = trimTrailingZero(value);
                }
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(220 / 41, "") + e.toString());
        }

    }

    @Override
    public int getBodySize() {
        // The 1 is the encoding byte, and the last term is the optional trailing zero written by
        // serializeBody.
        return 1 + byteStringLen(value) + (addTrailingZero ? 1 : 0);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding) {
        this.textEncoding = textEncoding;
    }

}
