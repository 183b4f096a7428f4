// Stand-in for Amazon's in-app purchasing v1 API: the position from which purchase updates are
// asked for. The stand-in service always answers with every receipt, whatever the offset.
package com.amazon.inapp.purchasing;

public final class Offset {

	/** From the first purchase on. */
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
