package com.rd.recorder;

import android.media.MediaPlayer;

/**
 * A player whose frames the native renderer draws.
 */
public class RdMediaPlayer extends MediaPlayer {
}
