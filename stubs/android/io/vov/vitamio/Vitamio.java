// Stand-in for the Vitamio player library (not served by the registries here): only the members
// that VitamioActivity calls. There are no native decoders to unpack, so it is always ready.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    public static boolean isInitialized(Context context) {
        return true;
    }
}
