package com.pelnenix.bearing.client.global.model.list;

/**
 * A source of list data that loads itself and reports its progress to {@link IModelDelegate}s.
 */
public interface IModel {

    /**
     * Loads the model's data.
     *
     * @param more {@code true} to load the next part of the data, {@code false} to load from the start
     */
    void loadWithMore(boolean more);
}
