/*
 * Holds a long, an int and a String-to-Long map; the no-argument constructor fixes them at 60000,
 * 10 and a map presized to 10.
 */
package com.google.android.gms.common.a;

import android.support.v4.util.SimpleArrayMap;

public class d {
	private final long a;
	private final int b;
	private final SimpleArrayMap<String, Long> c;

	public d() {
		a = 60000L;
		b = 10;
		c = new SimpleArrayMap<String, Long>(10);
	}

	public d(int b, long a) {
		this.a = a;
		this.b = b;
		this.c = new SimpleArrayMap<String, Long>();
	}
}
