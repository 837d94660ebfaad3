/*
 * Two no-argument callbacks for setting up an empty list, one for each authentication case.
 */
package com.pelnenix.bearing.client.view;

public interface EmptyListListener 
{
	void setupAuthenticatedEmptyList();

	void setupNotAuthenticatedEmptyList();
}
