package com.lorroVio;

/**
 * How podcast episodes are played. STREAM plays them from the network.
 */
public enum PodcastMode {
    STREAM
}
