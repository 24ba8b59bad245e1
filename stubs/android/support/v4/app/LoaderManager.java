// Stand-in for the support library's LoaderManager: hands on to the activity's framework
// android.app.LoaderManager, translating its callbacks to the stand-in Loader.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final android.app.LoaderManager manager;

    LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        Bridge<D> bridge = new Bridge<>(id, callback);
        return bridge.wrapperFor(manager.initLoader(id, args, bridge));
    }

    private static final class Bridge<D> implements android.app.LoaderManager.LoaderCallbacks<D> {
        private final int id;
        private final LoaderCallbacks<D> callback;
        private Loader<D> wrapper;

        Bridge(int id, LoaderCallbacks<D> callback) {
            this.id = id;
            this.callback = callback;
        }

        // The framework keeps a loader across a restart and then hands it to a new bridge.
        Loader<D> wrapperFor(android.content.Loader<D> loader) {
            if (wrapper == null || wrapper.framework() != loader) {
                wrapper = new Loader<>(loader);
                wrapper.n = id;
            }
            return wrapper;
        }

        @Override
        public android.content.Loader<D> onCreateLoader(int loaderId, Bundle args) {
            wrapper = callback.onCreateLoader(loaderId, args);
            wrapper.n = loaderId;
            return wrapper.framework();
        }

        @Override
        public void onLoadFinished(android.content.Loader<D> loader, D data) {
            callback.onLoadFinished(wrapperFor(loader), data);
        }

        @Override
        public void onLoaderReset(android.content.Loader<D> loader) {
            callback.onLoaderReset(wrapperFor(loader));
        }
    }
}
