/*
 * Works on owner.webDialog, which each dialog job sets when it shows its dialog and clears in its
 * completion listener.
 */
package com.evvivan.u3d.plugins.facebook;

/**
 * Dismisses the web dialog on screen, if any. The dialog tells its own listener that it was
 * cancelled, so the job that opened it reports the outcome.
 */
class CloseDialogRunnable implements Runnable {
	final FacebookSns owner;
	
	CloseDialogRunnable(FacebookSns owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.webDialog != null) {
			owner.webDialog.dismiss();
			// Cleared here as well, so a second close does nothing.
			owner.webDialog = null;
		}
	}
}
