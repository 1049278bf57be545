/*
 * Builds and parses a synchronized-text frame body. The body is a 6-byte header (encoding byte, 3
 * language bytes, timestamp-format byte, content-type byte) followed by descriptors, each a string
 * plus a 4-byte timecode. serializeBody writes the header and then the descriptors, and writes a
 * single zero byte when there are none. calculateDescriptorsSize mirrors that layout so
 * getBodySize can report the exact length. deserializeBody reads the header fields in order and
 * then rebuilds the descriptor list from the remaining bytes up to end.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase {

    public static final int CONTENTTYPE_OTHER = 0x00;
    public static final int CONTENTTYPE_LYRICS = 0x01;
    public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
    public static final int CONTENTTYPE_MOVEMENT = 0x03;
    public static final int CONTENTTYPE_EVENTS = 0x04;
    public static final int CONTENTTYPE_CHORD = 0x05;
    public static final int CONTENTTYPE_TRIVIA = 0x06;
    public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
    public static final int CONTENTTYPE_URLIMAGES = 0x08;

    public static final int TIMESTAMPFORMAT_MPEG = 0x01;
    public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

    /**
     * Written to the frame as one byte, so only the low 8 bits survive serialization.
     */
    private int textEncoding = 3;
    private String language = null;
    private byte timeStampFormat = ID3V2FrameSynchronizedText.TIMESTAMPFORMAT_MILLISECONDS;
    private byte contentType = ID3V2FrameSynchronizedText.CONTENTTYPE_OTHER;
    private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

    public ID3V2FrameSynchronizedText(String id, int flags) {
        super(id, flags);
        // serializeBody copies exactly 3 bytes of this value, so a language that encodes to fewer
        // than 3 bytes makes the arraycopy throw; the exception is logged and the returned length
        // stops short.
        language = Base64.insert("", 37 * 11);
        timeStampFormat = ID3V2FrameSynchronizedText.TIMESTAMPFORMAT_MILLISECONDS;
        contentType = ID3V2FrameSynchronizedText.CONTENTTYPE_OTHER;
        contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }

    public ID3V2FrameSynchronizedText() {
        super(FileChunk.getChars(46 - -26, ""), 0);
        language = FileChunk.getChars(18 - -56, "");
        timeStampFormat = ID3V2FrameSynchronizedText.TIMESTAMPFORMAT_MILLISECONDS;
        contentType = ID3V2FrameSynchronizedText.CONTENTTYPE_OTHER;
        contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }

    @Override
    public int serializeBody(byte[] frame, int offset) {
        int len = 0;
        try {
            frame[offset + len] = (byte) (textEncoding & 0xff);
            len++;

            // getBytes uses the platform default charset, and only the first three bytes reach the
            // frame.
            byte[] b = language.getBytes();
            System.arraycopy(b, 0, frame, offset + len, 3);
            len += 3;

            frame[offset + len] = (byte) (timeStampFormat & 0xff);
            len++;

            frame[offset + len] = (byte) (contentType & 0xff);
            len++;

            // An empty list still takes one zero byte, which calculateDescriptorsSize counts with
            // its own len++. The body is then 6 + 1 = 7 bytes.
            if (contentDescriptors.size() > 0) {
                for (ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors) {
                    // serializeString returns the bytes it wrote, and that count places the 4-byte
                    // timecode directly after the string.
                    len += serializeString(descriptor.getValue(), frame, offset + len);
                    BufferUtils.longToByteArray(descriptor.getTimecode(), frame, offset + len, 4);
                    len += 4;
                }
            } else
            {
            	frame[offset + len]=0;
            	len++;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 117 + 32) + e.toString());
        }

        return len;
    }

    /**
     * Must agree byte for byte with the descriptor part of serializeBody, because getBodySize
     * depends on it. For example, two descriptors whose serialized strings take 6 and 4 bytes give
     * 6+4 + 4+4 = 18, so the body is 24.
     */
    private final int calculateDescriptorsSize() {
        int len = 0;

        if (contentDescriptors.size() > 0) {
            for (ID3V2FrameSynchronizedTextDescriptor descriptor : contentDescriptors) {
                len += serializeStringLen(descriptor.getValue());
                len += 4;
            }
        } else
        {
        	len++;
        }

        return len;
    }

    @Override
    public void deserializeBody(byte[] frame, int offset, int end) {
        try {
            int len = 0;

            // Each header field is read only while more than one byte remains after its start, and
            // the checks are nested. When a check fails, that field and every later one, including
            // the descriptor list, keep their previous values.
            if ((offset + len) + 1 < end) {
                textEncoding = frame[offset + len] & 0xff;
                len++;

                if ((offset + len) + 3 < end) {
                    language = BufferUtils.byteArrayToString(frame, offset + len, 3);
                    len += 3;

                    if ((offset + len) + 1 < end) {
                        timeStampFormat = (byte) (frame[offset + len] & 0xff);
                        len++;

                        if ((offset + len) + 1 < end) {
                            contentType = (byte) (frame[offset + len] & 0xff);
                            len++;

                            // The list is cleared only after all four header fields have been
                            // read, so a truncated header leaves the old descriptors in place.
                            contentDescriptors.clear();

                            String descriptor;
                            long timecode;
                            while (true) {
                                // The loop stops on a null or empty string, or when fewer than 4
                                // bytes remain for the timecode. In that last case the string just
                                // read is dropped.
                                descriptor = deserializeString(frame, offset + len, end);
                                if (descriptor == null || descriptor.length() <= 0)
                                    break;

                                // Advances by the string's character count plus one byte for its
                                // terminator.
                                len += descriptor.length() + 1;

                                if ((offset + len) + 4 > end)
                                    break;

                                timecode = BufferUtils.byteArrayToLong(frame, offset + len, 4);
                                len += 4;

                                contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, descriptor));
                            }

                        }
                    }
                }
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 5 * 37) + e.toString());
        }

    }

    @Override
    public int getBodySize() {
        // The 6 is 1 encoding byte + 3 language bytes + 1 timestamp-format byte + 1 content-type
        // byte.
        return 6 + calculateDescriptorsSize();
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding) {
        this.textEncoding = textEncoding;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public byte getTimeStampFormat() {
        return timeStampFormat;
    }

    public void setTimeStampFormat(byte timeStampFormat) {
        this.timeStampFormat = timeStampFormat;
    }

    public byte getContentType() {
        return contentType;
    }

    public void setContentType(byte contentType) {
        this.contentType = contentType;
    }

    public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
        // Returns the live list, so changes made through it change what serializeBody writes.
        return contentDescriptors;
    }

    public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor) {
        contentDescriptors.add(contentDescriptor);
    }

    public void addContentDescriptor(long timecode, String value) {
        contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
    }
}
