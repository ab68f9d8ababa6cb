/*
 * Callback that receives the outcome of one participants download.
 */
package com.jalmebex.sympla.api;

public interface ParticipantsCallback
{

    public void onResult(ParticipantsDownloadResult result);
}
