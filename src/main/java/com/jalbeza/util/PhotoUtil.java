/*
 * Works out how far a photo must be turned to stand upright, from its Exif orientation, and
 * rotates bitmaps by such an angle. getOrientation parses a JPEG byte array by hand, using pack to
 * read multi-byte fields in either byte order. getPhotoRotation and readPictureDegree ask
 * ExifInterface for the same tag from a stream or a file path. All three give 0 for missing or
 * unreadable data and for orientations outside the plain rotations, and rotateBitmap applies the
 * resulting degrees.
 */
package com.jalbeza.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.InputStream;

public class PhotoUtil {

    /**
     * Returns 0, 90, 180 or 270. Null input gives 0 at once, and malformed data, a missing tag or
     * any other orientation value gives 0 with a log line.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }

        int offset = 0;
        int length = 0;

        // Walk the JPEG markers until the Exif segment is found.
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                // offset is left on this 0xFF, so the next pass treats it as the prefix and fill
                // bytes are skipped one at a time.
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Get the length and check if it is reasonable.
            length = pack(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length) {
                Log.e("librivox", "Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8
                    && pack(jpeg, offset + 2, 4, false) == 0x45786966
                    && pack(jpeg, offset + 6, 2, false) == 0) {
                // Skipping 8 bytes passes the length field and the six-byte Exif identifier. This
                // leaves offset on the TIFF header and length as the size of the TIFF data.
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            length = 0;
        }

        // Parse the TIFF header and the first IFD of the Exif data.
        if (length > 8) {
            // Identify the byte order.
            int tag = pack(jpeg, offset, 4, false);
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                Log.e("librivox", "Invalid byte order");
                return 0;
            }
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                Log.e("librivox", "Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;

            // Get the count and go through all the elements.
            count = pack(jpeg, offset - 2, 2, littleEndian);
            // Each IFD entry is 12 bytes (tag, type, count, then value), which is why the
            // orientation is read at offset + 8. The loop also stops once fewer than 12 bytes
            // remain.
            while (count-- > 0 && length >= 12) {
                // Get the tag and check if it is orientation.
                tag = pack(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112) {
                    int orientation = pack(jpeg, offset + 8, 2, littleEndian);
                    switch (orientation) {
                        case 1:
                            return 0;
                        case 3:
                            return 180;
                        case 6:
                            return 90;
                        case 8:
                            return 270;
                    }
                    Log.e("librivox", "Unsupported orientation");
                    return 0;
                }
                offset += 12;
                length -= 12;
            }
        }

        Log.e("librivox", "Orientation not found");
        return 0;
    }

    /**
     * Reads length bytes, at most 4, as an unsigned number, big-endian by default; little-endian
     * starts at the last byte and steps back. Example: bytes 0x12 0x34 give 0x1234 big-endian and
     * 0x3412 little-endian. Four bytes with a first byte of 0x80 or more come out negative,
     * because the result is an int.
     */
    private static int pack(byte[] bytes, int offset, int length,
                            boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }


    /**
     * Reads the orientation from a stream. Values other than the three rotations, such as mirrored
     * ones, leave 0, and any exception is logged and also gives 0.
     */
    public static float getPhotoRotation(InputStream inputStream) {
        float rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(inputStream);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (Exception e) {
            Log.e("librivox", e.getLocalizedMessage(), e);
        }
        return rotate;
    }


    /**
     * Same mapping as getPhotoRotation, but read from a file path.
     */
    public static float readPictureDegree(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degree = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
            return degree;
        } catch (Exception e) {
            Log.e("librivox", path, e);
        }
        return 0;
    }

    /**
     * Rotation is about the origin, and createBitmap sizes the result to the rotated bounds, so 90
     * or 270 degrees swaps width and height: a 400x300 bitmap becomes 300x400. filter true smooths
     * the resampled pixels.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotate) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
