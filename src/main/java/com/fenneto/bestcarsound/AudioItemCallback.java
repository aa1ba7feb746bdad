package com.fenneto.bestcarsound;

final class AudioItemCallback implements ItemQuery.ItemCallback {
    final Audioplayer_1590776725_b5f90ed4ae this$0;
    final AudioItem item;

    AudioItemCallback(Audioplayer_1590776725_b5f90ed4ae audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult)
    {
        Audioplayer_1590776725_b5f90ed4ae.access$2900(this$0, item, itemresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 replace itemStatusMessage. Any other code keeps the previous
        // message.
        if(i != -3 && i != -1)
            return;
        else
            this$0.itemStatusMessage = s;
        return;
    }
}
