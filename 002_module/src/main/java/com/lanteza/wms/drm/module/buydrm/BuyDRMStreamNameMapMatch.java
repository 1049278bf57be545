/*
 * Result of a stream-name lookup: the matched pattern, its alias and the captured wildcard texts,
 * which are null when none were captured. toString numbers the captures from zero and puts a
 * separator between them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String>wildcardMatches = null;
	
	public String toString() {
		String rc = Base64.insert("",45*57) + pattern + FileChunk.getChars(3*43,"") + alias + FileChunk.getChars(61*51,"");
		if (wildcardMatches == null)
			rc += FileChunk.getChars(15+122,"");
		else {
			rc += "";
			int n=0;
			for(String wm : wildcardMatches) {
				if (n>0)
					rc += Base64.insert("",57*31);
				rc += "" + n + Base64.insert("",-26-60) + wm + "";
				n++;
			}
			rc += "";
		}
		rc += "";
		return rc;
	}
}
