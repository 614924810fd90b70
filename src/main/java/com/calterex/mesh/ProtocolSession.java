package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * One exchange with a device: either a request waiting for its answer, or a single incoming
 * packet with nobody waiting for it (request is then null).
 */
abstract class ProtocolSession {
	final int deviceId;
	final long nonce;
	final Handler handler;

	Packet request;
	int expectedOpcode;
	Byte expectedSubCode;
	int expectedMessage;
	int requestId;
	private Runnable timeout;

	ProtocolSession(int deviceId, long nonce, Handler handler) {
		this.deviceId = deviceId;
		this.nonce = nonce;
		this.handler = handler;
	}

	void await(Packet request, int opcode, Byte subCode, int expectedMessage, int requestId) {
		this.request = request;
		this.expectedOpcode = opcode;
		this.expectedSubCode = subCode;
		this.expectedMessage = expectedMessage;
		this.requestId = requestId;
	}

	/**
	 * Handles an incoming packet and returns true when the exchange is finished.
	 */
	abstract boolean handle(Packet packet);

	/**
	 * Names the request's target in a timeout report.
	 */
	abstract void putTarget(Bundle data);

	void timedOut() {
		Bundle data = new Bundle();
		data.putInt("EXPECTEDMESSAGE", expectedMessage);
		putTarget(data);
		data.putInt("MESHREQUESTID", requestId);
		post(MeshService.MESSAGE_TIMEOUT, data);
	}

	void armTimeout(Runnable task) {
		timeout = task;
		rearmTimeout();
	}

	/**
	 * Starts the wait again, for exchanges that take more than one step.
	 */
	void rearmTimeout() {
		if (handler != null && timeout != null) {
			handler.removeCallbacks(timeout);
			handler.postDelayed(timeout, SecurityBase.RESPONSE_TIMEOUT_MS);
		}
	}

	void cancelTimeout() {
		if (handler != null && timeout != null) {
			handler.removeCallbacks(timeout);
		}
	}

	void post(int what, Bundle data) {
		if (handler != null) {
			Message message = Message.obtain(handler, what);
			message.setData(data);
			message.sendToTarget();
		}
	}
}
