package org.apache.mina.common.support;

// Stands in for the product's MINA addition: a listener told when a session's write request is queued, partly written and completed (see WriteListenerFilter).
public interface IWriteListener
{
	public void onQueWriteRequest(TrackedWriteRequest writeRequest);

	public void onWriteWriteRequest(TrackedWriteRequest writeRequest, long bytesWritten);

	public void onCompleteWriteRequest(TrackedWriteRequest writeRequest);
}
