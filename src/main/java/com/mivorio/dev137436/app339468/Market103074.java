/*
 * Opens the app's store page from a sublink string resource, choosing the target by which store
 * installed the app and passing a native URI plus a web URL to MarketUtils.openWithFallback.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.widget.Toast;

public class Market103074 {

    public void runIntent(Context context){
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market103074_sublink);

        if (MarketUtils.isInstalledFromAmazon()) { // Amazon context
            final String amazonPath = MarketUtils.amazonSublink(sublink);
            // An empty converted path shows a toast instead of opening anything.
            if (amazonPath.length() > 0)
                MarketUtils.openWithFallback(context, "amzn://apps/" + amazonPath, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketUtils.isInstalledFromSamsung()) {
            final String deepLink = MarketUtils.samsungDeepLink(context, sublink);
            // A null or empty deep link opens nothing and, unlike the first branch, shows no
            // toast.
            if(deepLink != null && !deepLink.equals("")){
                MarketUtils.openWithFallback(context, deepLink, deepLink);
            }
        } else /* Google Play context */ {
            final String detailsPrefix = "details?";
            final String developerPrefix = "developer?";

            // Sublinks starting with details? or developer? get the apps path over http, dev? the
            // apps path over https, and anything else the store root over http; the market: URI
            // uses the sublink unchanged.
            final String prefix =
                    sublink.startsWith(detailsPrefix) || sublink.startsWith(developerPrefix)
                            ? "http://play.google.com/store/apps/" :
                            sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/";

            MarketUtils.openWithFallback(context, "market://" + sublink, prefix + sublink);
        }
    }
}
