/*
 * Callback interface that delivers one String of data through onSubscriberSuccess.
 */
package com.lorriro.ui.pump.helpers;

public interface Subscriber {
	public void onSubscriberSuccess(String data);
}
