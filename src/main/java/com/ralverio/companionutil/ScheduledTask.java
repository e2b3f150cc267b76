package com.ralverio.companionutil;

class ScheduledTask{
	private long	deadline;
	/**
	 * Never assigned here, so notifyHandler needs this field set elsewhere.
	 */
	private CallbackPoster	handler;

	long getDeadline() { return deadline; }

	void notifyHandler( int event ) { handler.notifyListener(event); }
}
