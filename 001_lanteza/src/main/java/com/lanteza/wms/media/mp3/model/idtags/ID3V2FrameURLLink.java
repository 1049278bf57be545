/*
 * Reads and writes a URL-link frame body as raw URL bytes, with no encoding byte and no
 * terminator. serializeBody encodes the URL with the charset named by Base64.insert.
 * deserializeBody takes every byte from offset to end as the URL. textEncoding is kept and exposed
 * through accessors, but neither body method reads or writes it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase {

    private int textEncoding = 3;
    private String url = null;

    public ID3V2FrameURLLink(String id, int flags) {
        super(id, flags);
    }

    public ID3V2FrameURLLink(String id) {
        super(id, 0);

    }

    @Override
    public int serializeBody(byte[] frame, int offset) {

        int len = 0;

        try {

            // A null url writes nothing and returns 0.
            if (url != null) {
                byte[] b = url.getBytes(Base64.insert("", 3 * 15));
                System.arraycopy(b, 0, frame, len + offset, b.length);
                len += b.length;
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-9 - -50, "") + e.toString());
        }

        return len;

    }

    @Override
    public void deserializeBody(byte[] frame, int offset, int end) {
        try {

            int len = 0;

            // len is still 0 here, so l is end - offset. A zero or negative l leaves url
            // unchanged.
            int l = end - (offset + len);

            if (l > 0) {
                url = BufferUtils.byteArrayToString(frame, offset + len, l);
                len += l;
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 57 + 102) + e.toString());
        }

    }

    @Override
    public int getBodySize() {
        // byteStringLen from the base class sizes the URL bytes, the only content serializeBody
        // writes.
        return byteStringLen(url);
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding) {
        this.textEncoding = textEncoding;
    }

}
