/*
 * Lists the two ways a remote episode that is not yet downloaded can be played.
 */
package com.mivorio.dev137436.app339468;

/**
 * How the episode screen plays a remote item that is not downloaded yet.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
