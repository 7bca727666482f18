/*
 * Contract with Activity lifecycle hooks, each given the Activity, plus start and stop, a send
 * that takes an int, and a query that answers an int with a boolean.
 */
package game.engine;

import android.app.Activity;

interface ActivityCallbacks {
    void start();

    void send(int i);

    void onCreate(Activity activity);

    void stop();

    void onStart(Activity activity);

    boolean query(int i);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);
}
