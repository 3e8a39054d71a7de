package com.sun.image.codec.jpeg;

/**
 * Stand-in for the old JDK's JPEG encoding parameters: only the quality.
 */
public class JPEGEncodeParam {

	float quality = 0.75f;

	/**
	 * Quality from 0 to 1; the baseline flag is not used.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
