/*
 * Background task that refreshes the fragment's current node from the device layer and, back on
 * the UI thread, either installs a new list adapter or shows an error toast. loadData picks the
 * call by node kind and by the fragment's type, and returns a status code where zero means
 * success. onPreExecute hides the list and, when setShowProgress(true) was called before execute,
 * turns on the loading indicator that onLoadResult turns off again.
 */
package com.selravia.mcu;

import android.os.AsyncTask;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.ErrorMessages;

import app.device.ChannelGroup;
import app.device.Domain;
import app.device.SelfTarget;

import java.util.ArrayList;

class LoadDataTask extends AsyncTask<Void, Void, Integer> {
	
	final ResourceListFragment host;
	private boolean showProgress;

    LoadDataTask(ResourceListFragment host){
		this.host = host;
	}
	
	public LoadDataTask setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
		return this;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return loadData(params);
	}

	protected Integer loadData(Void... params) {
		int ret = 0;
		if (host.node instanceof Domain) {
			// Type 1 lists logical groups: a new list is filled by validateGroups and then
			// attached to the domain, and the adapter later reads the same host.items.
			if (host.type == 1) {
				host.items = new ArrayList();
				ret = ChannelGroup.validateGroups(host.manager, host.items);
				((Domain) host.node).setLogicGroups(host.items);
			} else {
				Domain domain = (Domain) host.node;
				// On a non-extended manager the own target is sent first and is added to the
				// domain only when the send returns zero.
				if (!host.manager.isExtended()) {
					SelfTarget user = (SelfTarget) SelfTarget.create();
					ret = user.sendSelfNow();
					if (ret == 0) {
						domain.replaceOrAddChild(user);
					}
				} else {
					ret = domain.registerNow();
				}
			}
		} else if (host.node instanceof SelfTarget) {
			SelfTarget user = (SelfTarget) host.node;
			ret = user.sendSelf();
		} else if (host.node instanceof ChannelGroup) {
			ChannelGroup group = (ChannelGroup) host.node;
			ret = group.sync();
		}

		return ret;
	}

	protected void onLoadResult(Integer result) {
		super.onPostExecute(result);
		// Any nonzero code is turned into readable text by ErrorMessages for the toast, and the
		// list stays hidden.
		if (result == 0) {
			host.setListAdapter(new ResourceListAdapter(host));
			host.setListShown(true);
			if (!host.isHidden()) {
				host.updateTitle();
			}
		} else {
			Toast.makeText(
					host.getActivity(),
					host.getString(R.string._getResourceUnsuccessfull,
							ErrorMessages.getMessage(host.getActivity(), result)), Toast.LENGTH_SHORT)
					.show();
		}

		if (showProgress) {
			host.setLoadingState(false);
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		onLoadResult(result);
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		host.setListShown(false);
		if (showProgress) {
			host.setLoadingState(true);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
