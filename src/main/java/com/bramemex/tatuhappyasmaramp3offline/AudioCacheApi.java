/*
 * Declares the one query the audio cache exposes: the path of its cache directory.
 */
package com.bramemex.tatuhappyasmaramp3offline;

/**
 * What the audio cache offers the rest of the app.
 */
public interface AudioCacheApi {
    String getCacheDirectory();
}
