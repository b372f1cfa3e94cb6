/*
 * Backs the storage list with the fragment's files list, reading it on every call so the rows
 * follow whatever files holds at that moment. Each row is a single TextView with the entry's name
 * and a record or snapshot icon chosen by the fragment's queryRecord flag.
 */
package com.selravia.mcu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;
import app.device.MediaTarget;

class RecordingAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    final StorageFragment fragment;

    public RecordingAdapter(StorageFragment fragment) {
        super();
        this.fragment = fragment;
        this.inflater = fragment.getActivity().getLayoutInflater();
    }

    @Override
    public int getCount() {
        return fragment.files.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.files.get(position);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the row id, so an id belongs to a place in the list, not to an
        // entry.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item;
        // Inflates only when there is no recycled row to reuse; the cast below relies on the row
        // layout's root being a TextView.
        if (convertView == null) {
            item = inflater.inflate(R.layout.resourcelist_item, parent,
                    false);
        } else {
            item = convertView;
        }
        
        TextView view = (TextView) item;
        view.setText(((MediaTarget) getItem(position)).name);
        view.setCompoundDrawablesWithIntrinsicBounds(fragment.queryRecord ? R.drawable.record : R.drawable.snapshot,
                0, 0, 0);
        return item;
    }

}
