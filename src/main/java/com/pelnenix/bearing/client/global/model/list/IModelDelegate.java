package com.pelnenix.bearing.client.global.model.list;

/**
 * Receives the state changes of an {@link IModel}: load started, finished, failed or cancelled,
 * and changes that make the current data outdated.
 */
public interface IModelDelegate {

    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidFailLoadWithError(IModel model, String errorMessage);

    void modelDidCancelLoad(IModel model);

    /**
     * Called after the model marked itself as needing a load; the data it holds is outdated.
     */
    void modelDidChange(IModel model);
}
