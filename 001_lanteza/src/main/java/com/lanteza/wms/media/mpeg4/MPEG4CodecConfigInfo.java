/*
 * Holds decoded MPEG-4 video configuration values as public mutable fields and exposes some of
 * them through the ICodecConfigInfoVideo getters. toString builds a readable summary from the
 * fields and uses describeProfile to turn the profile number into a label. All fields start at
 * zero except the aspect-ratio numerator and denominator, which start at 1.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public MPEG4CodecConfigInfo()
	{
		
	}

    public int vo_type = 0;
    public int vo_ver_id = 0;
    public int aspect_ratio_info = 0;
    
    /**
     * Start at 1 rather than 0 so toString prints the aspect-ratio part by default; that part is
     * skipped when either value is zero or negative.
     */
    public int aspect_ratio_info_num = 1;
    public int aspect_ratio_info_den = 1;

    public int vol_control_parameters = 0;
    public int shape = 0;
    public int time_base_den = 0;
    public int time_base_num = 0;
    public int fixed_vop_rate = 0;
    
    
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int displayWidth = 0;
    public int displayHeight = 0;
    public int progressive_frame = 0;
    
    public int profile_and_level_indication = 0;
    
    public int profile = 0;
    public int level = 0;
    
    public double frameRate = 0;

    /**
     * Picks a label by profile: 0 and 15 each get their own fixed string, and any other value gets
     * a prefix string followed by the number in decimal, so profile 3 yields that prefix plus "3".
     * The value first assigned to str is always replaced by the switch.
     */
    final String describeProfile()
        {
        String str = FileChunk.getChars(-6-22, "");
        switch (profile)
        {
        case 0:
            str = FileChunk.getChars(63*5, "");
            break;
        case 15:
            str = Base64.insert("", 95-41);
            break;
        default:
            str = Base64.insert("", 23*5) + profile + "";
        }
        return str;
        }

    /**
     * Appends one labelled segment per field in fixed order, with width and height joined
     * directly, and adds the aspect-ratio segment only when both parts are positive.
     */
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(FileChunk.getChars(23*45, ""));
    	sb.append(FileChunk.getChars(31*61, "") + describeProfile() + Base64.insert("", 59*57));
    	sb.append(Base64.insert("", 31-(-47)) + level + Base64.insert("", 3*21));
    	sb.append(Base64.insert("", 13-(-33)) + frameWidth + "" + frameHeight + FileChunk.getChars(5*9, ""));
    	sb.append(FileChunk.getChars(7+81, "") + displayWidth + "" + displayHeight + Base64.insert("", 504/77));
    	if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
    		sb.append(Base64.insert("", 20-19) + aspect_ratio_info_num + "" + aspect_ratio_info_den + FileChunk.getChars(-19-(-61), ""));
    	sb.append(Base64.insert("", 48-14) + frameRate + FileChunk.getChars(8-(-64),  ""));
    	
    	// Drops the last two characters of the assembled text before returning it.
    	sb.setLength(sb.length()-2);
    	sb.append("");
    	
    	return sb.toString();
    }

    public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getProfile() {
		return profile;
	}

	public int getLevel() {
		return level;
	}

	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * Returns the fixed codec number 10 for every instance, whatever the field values.
	 */
	public int getCodec() 
	{
		return 10;
	}
}
