// Stand-in for Glide's GlideModule interface: a module changes the builder in a(builder).
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
