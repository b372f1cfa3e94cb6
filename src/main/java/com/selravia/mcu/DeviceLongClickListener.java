package com.selravia.mcu;

import android.view.View;
import android.widget.AdapterView;

import app.device.VideoChannel;

/**
 * Installed only for types 0 and 1, the only types where the stream dialog and handler exist.
 */
class DeviceLongClickListener implements
        android.widget.AdapterView.OnItemLongClickListener {
    final ResourceListFragment fragment;

    DeviceLongClickListener(ResourceListFragment fragment) {
        this.fragment = fragment;
    }
    /**
     * Callback method to be invoked when an item in this AdapterView has been
     * clicked and held.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need to access
     * the data associated with the selected item.
     * @param parent
     *            The AdapterView where the click happened.
     * @param view
     *            The view within the AdapterView that was clicked (this will be
     *            a view provided by the adapter)
     * @param position
     *            The position of the view in the adapter.
     * @param id
     *            The row id of the item that was clicked.
     * @return true if the callback consumed the long click, false otherwise.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view,
            int position, long id) {
        Object selectedItem = parent.getItemAtPosition(position);
        // Only video channels open the dialog, and target is set before show so the choice applies
        // to this row. Other rows return false, leaving the long click unconsumed.
        if (selectedItem instanceof VideoChannel) {
            fragment.streamTypeHandler.target = (VideoChannel) selectedItem;
            fragment.streamTypeDialog.show();
            return true;
        }
        return false;
    }
}
