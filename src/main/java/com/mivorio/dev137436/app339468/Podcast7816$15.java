package com.mivorio.dev137436.app339468;

final class Podcast7816$15 implements ContentLoader.Listener {
    private /* synthetic */ Podcast7816 this$0;
    private /* synthetic */ AudioItem val$item;

    Podcast7816$15(Podcast7816 podcast, AudioItem item) {
        this.this$0 = podcast;
        this.val$item = item;
    }

    @Override
    public final void onLoadError(String content, int errorCode) {
        // Only error codes -1 and -3 keep the returned content in lastBadHtml. Every other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = content;
            default:
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Podcast7816.access$2600(this.this$0, this.val$item, result);
    }
}
