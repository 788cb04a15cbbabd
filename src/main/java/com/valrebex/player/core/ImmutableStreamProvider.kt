package com.valrebex.player.core

/**
 * A stream provider whose [url] never changes.
 */
public class ImmutableStreamProvider(public val url: String)
