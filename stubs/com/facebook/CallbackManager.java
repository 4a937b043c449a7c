// Stand-in for the Facebook SDK's CallbackManager (it needs the maker's Facebook app id): keeps the activity results
// handed to it so a test can read them back, and logs them.
package com.facebook;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallbackManager {
    // requestCode and resultCode of each result, in order.
    public final List<int[]> results = new ArrayList<>();

    public static CallbackManager create() {
        return new CallbackManager();
    }

    /**
     * Returns nothing here; Facebook's version returns a handled flag.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        results.add(new int[]{requestCode, resultCode});
        Log.i("Facebook", "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }
}
