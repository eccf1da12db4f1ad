/*
 * serviceReference.get() returns null once the service object has been garbage collected, so a
 * client must check for null.
 */
package com.cynelia.lagucampursarimp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind: a bound client reaches the service itself through
 * serviceReference. The reference is weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
