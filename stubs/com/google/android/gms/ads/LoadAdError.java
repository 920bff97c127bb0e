// Stand-in for the ad service's load error: there is no ad service here.
package com.google.android.gms.ads;

public final class LoadAdError {
	public static final int ERROR_CODE_NO_FILL = 3;

	private final int _code;
	private final String _message;

	public LoadAdError(int code, String message) {
		_code = code;
		_message = message;
	}

	public int getCode() {
		return _code;
	}

	public String getMessage() {
		return _message;
	}
}
