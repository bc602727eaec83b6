package com.facebook.android;

/** Stand-in for the Facebook SDK's error from its sign-in dialog. */
public class DialogError extends Throwable {
}
