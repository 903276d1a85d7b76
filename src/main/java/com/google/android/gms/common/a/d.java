package com.google.android.gms.common.a;

import android.support.v4.i.j;

public class d {
	private final long a;
	private final int b;
	private final j<String, Long> c;

	public d() {
		a = 60000L;
		b = 10;
		c = new j<String, Long>(10);
	}

	public d(int b, long a) {
		this.a = a;
		this.b = b;
		this.c = new j<String, Long>();
	}
}
