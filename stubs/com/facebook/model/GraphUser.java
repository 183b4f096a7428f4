// Stand-in for the Facebook SDK 3.x: a Facebook user as the friend picker hands it out.
package com.facebook.model;

/**
 * The real interface extends GraphObject and has more getters.
 */
public interface GraphUser {

	String getId();

	String getName();
}
