package com.google.android.exoplayer2.source.dash;

import dash.DashManifest;

import loading.LoaderErrorThrower;
import loading.TransferListener;

import format.Format;

import player.PlayerId;

import java.util.List;

import chunk.ChunkSource;

import baseurl.BaseUrlExclusionList;

import manifest.Manifest;

/**
 * A {@link ChunkSource} for DASH streams.
 */
public interface a_2 extends ChunkSource {

    /**
     * Creates chunk sources.
     */
    interface a_3 {

        /**
         * Each call yields a new a_2 bound to one periodIndex of the given manifest and to the
         * adaptation sets listed in adaptationSetIndices.
         */
        a_2 a(
                LoaderErrorThrower manifestLoaderErrorThrower,
                Manifest manifest,
                BaseUrlExclusionList baseUrlExclusionList,
                int periodIndex,
                int[] adaptationSetIndices,
                DashManifest trackSelection,
                int trackType,
                long elapsedRealtimeOffset,
                boolean enableEventMessageTrack,
                List<Format> closedCaptionFormats,
                e_2.c_2 playerEmsgHandler,
                TransferListener transferListener,
                PlayerId playerId);
    }

    void c(DashManifest eventStream);

    /**
     * Takes the same manifest and period index pair the factory receives, so an existing source
     * can move to new values without being rebuilt.
     */
    void f(Manifest newPeriod, int periodIndex);
}
