/*
 * Declares a way to request cancellation and check whether it was requested.
 */
package com.gallatra.bitpufapp.video.util;

public interface Cancellable
{
	public void cancel();
	
	public boolean wasCancelled();
}
