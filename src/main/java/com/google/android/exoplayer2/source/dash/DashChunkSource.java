package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.analytics.PlayerId;

import java.util.List;

import com.google.android.exoplayer2.source.chunk.ChunkSource;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

/**
 * A {@link ChunkSource} for DASH streams.
 */
public interface DashChunkSource extends ChunkSource {

    /**
     * Creates chunk sources.
     */
    interface Factory {

        /**
         * Each call yields a new DashChunkSource bound to one periodIndex of the given manifest and
         * to the adaptation sets listed in adaptationSetIndices.
         */
        DashChunkSource createDashChunkSource(
                LoaderErrorThrower manifestLoaderErrorThrower,
                DashManifest manifest,
                BaseUrlExclusionList baseUrlExclusionList,
                int periodIndex,
                int[] adaptationSetIndices,
                ExoTrackSelection trackSelection,
                int trackType,
                long elapsedRealtimeOffset,
                boolean enableEventMessageTrack,
                List<Format> closedCaptionFormats,
                PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler,
                TransferListener transferListener,
                PlayerId playerId);
    }

    void updateTrackSelection(ExoTrackSelection trackSelection);

    /**
     * Takes the same manifest and period index pair the factory receives, so an existing source
     * can move to new values without being rebuilt.
     */
    void updateManifest(DashManifest newManifest, int periodIndex);
}
