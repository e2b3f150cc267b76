/*
 * Pairs a deadline value with a CallbackPoster and forwards notifyHandler events to its
 * notifyListener.
 */
package com.ralverio.companionutil;

class ScheduledTask{
	private long	deadline;
	private CallbackPoster	handler;

	ScheduledTask( long deadline, CallbackPoster handler ) {
		this.deadline = deadline;
		this.handler = handler;
	}

	long getDeadline() { return deadline; }

	void notifyHandler( int event ) { handler.notifyListener(event); }
}
