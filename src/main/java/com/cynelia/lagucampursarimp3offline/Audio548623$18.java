package com.cynelia.lagucampursarimp3offline;

final class Audio548623$18
    implements Runnable
{

    Audio548623$18(Audio548623 audio548623, AudioItem audioitem)
    {
        this$0 = audio548623;
        val$track = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback used without track info: only the title and description are shown.
        this$0.removeDialog(3);
        Audio548623.access$5300(this$0);
        Audio548623.access$5500(this$0);
        this$0.trackTitle = val$track.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$track.description;
        Audio548623.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // Fields are set before dialog 2 is shown.
        this$0.showDialog(2);
    }

    final AudioItem val$track;
    final Audio548623 this$0;
}
