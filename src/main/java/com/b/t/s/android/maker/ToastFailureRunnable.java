package com.b.t.s.android.maker;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {
	final Audio458560 outer;

	ToastFailureRunnable(Audio458560 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removes the loading dialog before showing the failure toast.
		this.outer.removeDialog(Audio458560.DIALOG_PROGRESS);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
