/*
 * A one-method callback that receives the URI and its new cache state.
 */
package com.mivorio.dev516013.app727475;

/** Told of every status change in a cache map; may be called on any thread. */
public interface CacheListener {

    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
