package me.gall.totalpay.android;

/**
 * Declares resume, suspend and cancel operations for a controllable task.
 */
interface TaskControl {

	public void resume();

	public void suspend();

	public void cancel();

}
