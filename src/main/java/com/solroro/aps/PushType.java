/*
 * The push transports the library knows; GCM is the only one and is the default when none is
 * stored.
 */
package com.solroro.aps;

public enum PushType {
	GCM
}
