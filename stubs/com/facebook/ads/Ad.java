package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network ad type, which cannot be had here: what the listener
 * callbacks name as their source.
 */
public interface Ad {
}
