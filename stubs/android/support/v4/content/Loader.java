// Stand-in for the support library's Loader: wraps a framework android.content.Loader; field n is the
// loader id.
package android.support.v4.content;

public class Loader<D> {
    public int n;
    private final android.content.Loader<D> loader;

    public Loader(android.content.Loader<D> loader) {
        this.loader = loader;
    }

    public android.content.Loader<D> framework() {
        return loader;
    }
}
