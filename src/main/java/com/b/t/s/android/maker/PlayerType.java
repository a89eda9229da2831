/*
 * Only value is STREAM, the fallback PodcastPreferences returns when unset.
 */
package com.b.t.s.android.maker;

/**
 * How podcast tracks are played.
 */
public enum PlayerType {
    STREAM
}
