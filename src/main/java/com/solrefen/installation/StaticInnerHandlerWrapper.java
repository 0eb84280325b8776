package com.solrefen.installation;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler for a static inner class: it holds its outer instance weakly, so a queued
 * message does not keep that instance alive.
 */
public class StaticInnerHandlerWrapper<T> extends Handler {

	private final WeakReference<T> mOuterInstance;

	public StaticInnerHandlerWrapper(T outerInstance) {
		super(Looper.getMainLooper());
		mOuterInstance = new WeakReference<T>(outerInstance);
	}

	/** The outer instance, or null once it is gone. */
	public T getOuterInstance() {
		return mOuterInstance.get();
	}
}
