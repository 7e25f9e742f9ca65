/*
 * Wraps one insertion-ordered LinkedHashMap, created once and never reassigned.
 */
package com.taldalio.opengl;

import java.util.LinkedHashMap;

public final class LinkedMapHolder {
	public final LinkedHashMap map;

	public LinkedMapHolder() {
		map = new LinkedHashMap();
	}
}
