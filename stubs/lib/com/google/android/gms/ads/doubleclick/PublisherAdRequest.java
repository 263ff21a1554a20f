// A plain stand-in for Google Mobile Ads / DFP (PublisherAdRequest), not the real library.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

	public static class Builder {
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
