package com.cytenor.engine.api.search;

/**
 * An event that the search engine sends to its consumer while it runs.
 */
public interface u {
}
