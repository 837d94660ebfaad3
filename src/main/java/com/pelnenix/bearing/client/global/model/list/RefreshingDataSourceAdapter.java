/*
 * Keeps a loading indicator View in step with the model's load cycle. The view is hidden at
 * construction, shown when a load starts or the model changes, and hidden again when a load
 * finishes, fails or is cancelled. Each override calls super first, then sets visibility.
 */
package com.pelnenix.bearing.client.global.model.list;

import android.view.View;

import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;

public abstract class RefreshingDataSourceAdapter extends ADataSourceAdapter {

	private View loadingView;
	
	/**
	 * Constructor.  Pass in the View that refreshes as you pass through state changes on
	 * the Model.
	 * @param loadingView The View being refreshed.
	 */
	public RefreshingDataSourceAdapter(View loadingView) {
		super();
		this.loadingView = loadingView;
		// Starts hidden; a null view throws here, since it is used at once.
		this.loadingView.setVisibility(View.GONE);
	}

	@Override
	public void setModel(Model<?> model) {
		super.setModel(model);
		// Any state other than loaded calls reload(), so a newly set model fetches its data right
		// away.
		if(model.getState() != Model.ModelState.loaded) {
			reload();
		}
	}

	@Override
	public void modelDidStartLoad(IModel model) {
		super.modelDidStartLoad(model);
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void modelDidFinishLoad(IModel model) {
		super.modelDidFinishLoad(model);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void modelDidFailLoadWithError(IModel model, String error) {
		super.modelDidFailLoadWithError(model, error);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void modelDidCancelLoad(IModel model) {
		super.modelDidCancelLoad(model);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void modelDidChange(IModel model) {
		super.modelDidChange(model);
		loadingView.setVisibility(View.VISIBLE);
	}
}
