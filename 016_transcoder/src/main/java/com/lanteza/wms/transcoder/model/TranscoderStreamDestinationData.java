/*
 * Data part of a destination, adding only a constructor that binds the owner and a toString
 * returning fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", -20 - 23));
		return sb.toString();
	}
}
