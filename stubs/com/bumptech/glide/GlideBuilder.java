// Stand-in for Glide's GlideBuilder: holds the decode format a Glide module sets (field g).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
