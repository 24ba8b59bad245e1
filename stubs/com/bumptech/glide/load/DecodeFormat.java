// Stand-in for Glide's DecodeFormat: the bitmap format preference.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
