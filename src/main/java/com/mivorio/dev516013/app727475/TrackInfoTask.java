package com.mivorio.dev516013.app727475;

import android.os.AsyncTask;

/**
 * The common type of the three track-info lookups, so that an activity holds whichever one runs
 * in one field and can cancel it. Results go to a listener from onPostExecute, on the main
 * thread; a cancelled task calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
