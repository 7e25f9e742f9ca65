package com.taldalio.opengl;

public final class R {

	private R() {}
}
