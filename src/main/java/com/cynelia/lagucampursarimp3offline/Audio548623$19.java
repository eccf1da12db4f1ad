package com.cynelia.lagucampursarimp3offline;

import android.widget.Toast;

final class Audio548623$19
    implements Runnable
{

    Audio548623$19(Audio548623 audio548623)
    {
        this$0 = audio548623;
    }

    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
    	// The enclosing instance serves as the Context for the toast.
    	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }

    final Audio548623 this$0;
}
