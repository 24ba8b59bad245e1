package com.mivorio.dev137436.app339468;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide to decode images in the ARGB_8888 format.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Only the decode format preference is changed here; every other builder setting stays
		// unchanged.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
