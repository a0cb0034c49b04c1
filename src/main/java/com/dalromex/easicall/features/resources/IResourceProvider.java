/*
 * Receives the string that ResourceGeter fetched; it is called on ResourceGeter's worker thread,
 * not the caller's.
 */
package com.dalromex.easicall.features.resources;

public interface IResourceProvider
{
	void onResource(String resource);
}
