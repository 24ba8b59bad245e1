/*
 * Sets Glide's preferred bitmap decode format to ARGB_8888 through the builder and registers no
 * extra components.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures Glide to decode images in the ARGB_8888 format.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide's default components are used unchanged.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
