package com.mivorio.dev886230.app1016302;

import android.widget.Toast;

final class Audio575723$19 implements Runnable {
	final Audio575723 this$0;

	Audio575723$19(Audio575723 audio575723) {
		this.this$0 = audio575723;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so it does not stay open behind the failure toast.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1 /* Toast.LENGTH_LONG */).show();
	}
}
