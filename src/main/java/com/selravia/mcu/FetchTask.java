/*
 * Runs a storage query for a StorageFragment off the UI thread and shows the result in its list.
 * doInBackground delegates to fetch, and onPostExecute casts the returned code back to Integer for
 * onFetched. A code of zero loads the storager's entries into a new RecordingAdapter; any other
 * code shows a long toast with that error's message and reveals the list area.
 */
package com.selravia.mcu;

import android.os.AsyncTask;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.ErrorMessages;

class FetchTask extends AsyncTask {
    final StorageFragment fragment;

    FetchTask(StorageFragment fragment) {
        super();
        this.fragment = fragment;
    }

    protected Integer fetch(Object... params) {
        // Both times are divided by 1000 before the query, so 5000 becomes 5; the fixed 0 and 2000
        // are passed as the last two arguments.
        return fragment.storager.query(fragment.objRes, fragment.queryRecord, fragment.beginTime / 1000l, fragment.endTime / 1000l, 0, 2000);
    }
    protected void onFetched(Integer result) {
        super.onPostExecute(result);

        if (result == 0) {
            fragment.files = fragment.storager.getEntries();
            fragment.setListAdapter(new RecordingAdapter(fragment));
        } else {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string._getResourceUnsuccessfull, ErrorMessages.getMessage(fragment.getActivity(), result)), Toast.LENGTH_LONG).show();
            fragment.setListShown(true);
        }
    }
    @Override
    protected Object doInBackground(Object... params) {
        return fetch(params);
    }
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
    @Override
    protected void onPostExecute(Object result) {
        onFetched((Integer) result);
    }
}
