package com.fenvofen.sm.uploadimage;

import android.graphics.Bitmap;

/**
 * An image loaded over HTTP and its type ("png", "jpeg", ...).
 */
public class HttpImageObj {
	private Bitmap imageBitmap;
	private String imageType;

	public HttpImageObj(Bitmap imageBitmap, String imageType) {
		this.imageBitmap = imageBitmap;
		this.imageType = imageType;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public String getImageType() {
		return imageType;
	}
}
