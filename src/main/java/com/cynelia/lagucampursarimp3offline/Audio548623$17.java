package com.cynelia.lagucampursarimp3offline;

final class Audio548623$17 implements
        ResultCallback {

    Audio548623$17(Audio548623 audio548623, AudioItem audioitem) {
        this$0 = audio548623;
        val$track = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        // Dialog 3 is removed before any fields change.
        this$0.removeDialog(3);
        Audio548623.access$5300(this$0);
        this$0.trackTitle = val$track.title;
        // With no track info, the fields are set to empty strings so values from an earlier track
        // are not shown.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$track.description;
        Audio548623.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio548623.access$5500(this$0);
        // The track fields are all set before dialog 2 is shown.
        this$0.showDialog(2);
    }

    final Audio548623 this$0;
    final AudioItem val$track;
}
