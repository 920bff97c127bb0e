/*
 * Static factories that each build one Android media object: an audio track builder, a codec
 * encryption pattern, and builders for media playback metrics events. Every call returns a fresh
 * instance and the class keeps no state.
 */
package com.google.android.gms.internal.ads;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

public final class zzg$$ExternalSyntheticApiModelOutline0 {
    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    /**
     * The first argument is the count of encrypted blocks and the second the count of clear blocks
     * in each repeating pattern.
     */
    public static MediaCodec.CryptoInfo.Pattern m(int i, int i2) {
        return new MediaCodec.CryptoInfo.Pattern(i, i2);
    }

    public static NetworkEvent.Builder m_2() {
        return new NetworkEvent.Builder();
    }

    public static PlaybackErrorEvent.Builder m_3() {
        return new PlaybackErrorEvent.Builder();
    }

    public static PlaybackMetrics.Builder m_4() {
        return new PlaybackMetrics.Builder();
    }

    public static PlaybackStateEvent.Builder m_5() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The argument sets the kind of track whose change the event reports.
     */
    public static TrackChangeEvent.Builder m(int i) {
        return new TrackChangeEvent.Builder(i);
    }

    public static void m_6() {
    }
}
