package com.fenvofen.sm;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * The host's image decoder reading a file descriptor: Robolectric's legacy ImageDecoder shadow
 * reads streams but has no file-descriptor source on SDK 35, which files and content providers
 * (MediaStore thumbnails, ThumbnailUtils) decode through. It reads the descriptor as a stream.
 * Registered in robolectric.properties. (That shadow cannot sample down: ThumbnailUtils'
 * createImageThumbnail throws for a photo twice the thumbnail's size or more.)
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 31)
public class ImageDecoderFdShadow extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
