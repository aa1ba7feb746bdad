package com.fenneto.bestcarsound;

final class Audioplayer_1590776725_c9efef9cd4$16 implements ItemQuery.ItemCallback
{
    final Audioplayer_1590776725_c9efef9cd4 audioPlayer;
    final AudioItem item;

    Audioplayer_1590776725_c9efef9cd4$16(Audioplayer_1590776725_c9efef9cd4 audioPlayer, AudioItem item)
    {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    public final void onResult(ItemResult items)
    {
        Audioplayer_1590776725_c9efef9cd4.access$2900(audioPlayer, item, items);
    }

    /**
     * The message is kept only for error codes -3 and -1; other codes are dropped without a trace.
     */
    public final void onError(String message, int error)
    {
        if (error == -3 || error == -1) {
            audioPlayer.lastErrorMessage = message;
        }
    }
}
