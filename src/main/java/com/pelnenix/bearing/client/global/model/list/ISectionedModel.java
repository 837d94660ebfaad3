package com.pelnenix.bearing.client.global.model.list;

/**
 * A model whose flat list of items holds section headers among its rows.
 */
public interface ISectionedModel {

    /**
     * @param position a position in the model's list
     * @return the header title when the position is a section header, otherwise {@code null}
     */
    String getHeaderStringForPosition(int position);
}
