package com.mivorio.dev886230.app1016302;

import android.widget.Toast;

final class Audio575720$19 implements Runnable {

    final Audio575720 this$0;

    Audio575720$19(Audio575720 audio575720)
    {
        this.this$0 = audio575720;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 before the failure toast appears.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
