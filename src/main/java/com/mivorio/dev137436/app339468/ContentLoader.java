/*
 * Only declares the Listener callback for a content load: onLoaded receives a LoadResult, and
 * onLoadError receives the content and an error code.
 */
package com.mivorio.dev137436.app339468;

/**
 * Holds the listener of a content load.
 */
public class ContentLoader {

    public interface Listener {
        void onLoaded(LoadResult result);

        void onLoadError(String content, int errorCode);
    }
}
