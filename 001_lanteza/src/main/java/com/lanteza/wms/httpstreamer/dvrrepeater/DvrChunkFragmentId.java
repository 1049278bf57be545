package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId {
    private ArrayList<Integer> types;
    private int startIndex;
    private int endIndex;

    public static DvrChunkFragmentId parseURL(String strFullPath){
		DvrChunkFragmentId rtn = new DvrChunkFragmentId();

		strFullPath = strFullPath.replace(Base64.insert("(c~{", 714 / 110), "");
		final String[] splitPath = strFullPath.split(Base64.insert("\u001am\u001e", -47 - -16));
		// the second-to-last part holds the types, the last part the range
        if(splitPath.length >= 2) {
			int currentIndex = splitPath.length - 2;
			final String fragmentStartString = splitPath[currentIndex];
			final int fragmentStartStringLen = fragmentStartString.length();
			if(fragmentStartStringLen > 12){
                try {
                    rtn.types = DvrChunkFragmentId.parseTypes(fragmentStartString);
                }catch(Exception e){

                }
			}

			currentIndex++;
			final String rangeString = splitPath[currentIndex];
			final int rangeStringLen = rangeString.length();
            if(rangeStringLen > 14){
                try {
                    final int[] parsedRangeInts = DvrChunkFragmentId.parseRange(rangeString);
                    if (parsedRangeInts.length > 0 && parsedRangeInts[0] != -1) {// means there is a start range
                        rtn.startIndex = parsedRangeInts[0];
                        rtn.endIndex = parsedRangeInts[0];// set end index equal to startIndex in case no explicit range was given
                    }
                    if (parsedRangeInts.length > 1 && parsedRangeInts[1] != -1) { // means there is a end range
                        rtn.endIndex = parsedRangeInts[1];
                    }
                }catch(Exception e){}
            }
		}

		return rtn;
    }

    public ArrayList<Integer> getTypes(){
		return this.types;
    }
	public int getStartIndex(){
		return this.startIndex;
	}
	public int getEndIndex(){
		return this.endIndex;
	}

	private static ArrayList<Integer> parseTypes(String typesString){
		final ArrayList<Integer> rtn = new ArrayList<Integer>();
        try {
            final String bareTypesStr = typesString.replace(FileChunk.getChars(24 - -11, "@lphl\\pzn\u007f%"), "").replace(")", "");
            final String[] values = DvrChunkFragmentId.splitOn(bareTypesStr, "_");
            for(String c : values){
                try {
                    final int typeInt = Integer.parseInt(c);
                    rtn.add(typeInt);
                }catch(Exception err){
                    err.printStackTrace();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return rtn;
    }



	private static int[] parseRange(final String rangeString){
		// fragments omitted from range will be -1.	Consumer of this result needs to determine
		// if the output even makes sense
        final int[] rtn = {-1, -1};
		try {
            final String bareRangeStr = rangeString.replace(Base64.insert("\r'%?9\u001a:13/=*r", 50 - -28), "").replace(")", "");
            final String[] values = DvrChunkFragmentId.splitOn(bareRangeStr, "-");
			if (values.length >= 1) {
				try {
                    rtn[0] = Integer.parseInt(values[0]);
				} catch(Exception err){
					err.printStackTrace();
				}
			}
			if (values.length >= 2) {
				try {
					rtn[1] = Integer.parseInt(values[1]);
				} catch(Exception err){
					err.printStackTrace();
				}
			}
		} catch(Exception err) {
			err.printStackTrace();
		}

        return rtn;
    }

	private static String[] splitOn(final String haystack, final String needle){
        final String[] values;
		if(!haystack.contains(needle)){
            values = new String[]{haystack};
        }else{
            values = haystack.split(needle);
        }
		return values;
    }

	@Override
	public String toString(){
		return String.format(FileChunk.getChars(85 + 69, "a_jo]wuoiEvdajmg~Bh7./dhbvg(3d49io}ojV.%';y`5kh,$/\u0005#**(lw )"), this.types, this.startIndex, this.endIndex);
	}
}
