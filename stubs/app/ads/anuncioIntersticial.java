// Stand-in for the ad network's interstitial ad, which is not rebuilt here: it only logs that an ad was asked for.
package ads;

import android.app.Activity;
import android.util.Log;

public class anuncioIntersticial {
    public static void mostrar(Activity activity)
    {
        Log.i("ads", "interstitial ad asked for by " + activity.getLocalClassName());
    }
}
