/*
 * Callbacks through which RecomendationProvider reports recommender lookups and set results,
 * invoked from its worker threads.
 */
package com.dalromex.easicall.features.recomend;

public interface IRecomendationProvider
{
	public void onWhoRecomendsResponse(String type, String value);
	public void onRecomenderSetResponse(String errorCode);
	public void onRecomenderAlreadySet(String value);
}
