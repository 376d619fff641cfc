// Stands in for ExoPlayer's PlayerEmsgHandler under its obfuscated name, with c_2 =
// PlayerTrackEmsgHandler (named by source.dash.a_2 only): empty types.
package com.google.android.exoplayer2.source.dash;

public final class e_2 {
    public static final class c_2 {
    }
}
