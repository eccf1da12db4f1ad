package com.cynelia.lagucampursarimp3offline;

final class Audio548623$16
    implements StreamMetadataFetcher.PlaylistListener
{

    /**
     * Keeps the enclosing instance and the track that the metadata request was made for.
     */
    Audio548623$16(Audio548623 audio548623, AudioItem audioitem)
    {
        this$0 = audio548623;
        val$track = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        // Hands the metadata on together with the track it was requested for.
        Audio548623.access$3300(this$0, val$track, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        case -2:
        case 0:
        case 1:
        default:
            break;

        // Only these two codes record the message; every other code is ignored.
        case -1:
        case -3: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    final AudioItem val$track;
    final Audio548623 this$0;
}
