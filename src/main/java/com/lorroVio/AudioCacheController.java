package com.lorroVio;

/**
 * The audio cache as the screens hold it while a cache request waits; AudioCacheService implements
 * it. The screens keep it only as a field type, so it declares no members.
 */
public interface AudioCacheController {
}
