/*
 * Immutable outcome of a participants download, created only through the static factories because
 * the constructor is private. Each factory fixes a result code, and ok() also records how many
 * participants changed. Callers test getResultCode or hasParticipantsAffected, and toString turns
 * the code into a log label.
 */
package com.jalmebex.sympla.api;

public class ParticipantsDownloadResult {
    /**
     * Codes are -1 error, 0 ok, 1 no connection and 2 invalid response.
     */
    private int resultCode;
    /**
     * Only ok() sets this; every other result keeps 0.
     */
    private int affectedCount;

    /**
     * Internal constructor
     */
    private ParticipantsDownloadResult() {
    }

    public static ParticipantsDownloadResult noConnection() {
        ParticipantsDownloadResult result = new ParticipantsDownloadResult();
        result.resultCode = 1;
        return result;
    }

    /**
     * For example, ok(3) prints as FILL_PARTICIPANT_OK {3 participants affected}, and
     * hasParticipantsAffected returns true.
     */
    public static ParticipantsDownloadResult ok(int affected) {
        ParticipantsDownloadResult result = new ParticipantsDownloadResult();
        result.resultCode = 0;
        result.affectedCount = affected;
        return result;
    }

    public static ParticipantsDownloadResult error() {
        ParticipantsDownloadResult result = new ParticipantsDownloadResult();
        result.resultCode = -1;
        return result;
    }

    public static ParticipantsDownloadResult invalidResponse() {
        ParticipantsDownloadResult result = new ParticipantsDownloadResult();
        result.resultCode = 2;
        return result;
    }

    /**
     * False for every non-ok result and also for ok(0).
     */
    public boolean hasParticipantsAffected() {
        return affectedCount > 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        String desc;
        switch (resultCode) {
            case -1:
                desc = "FILL_PARTICIPANT_ERROR";
                break;
            case 0:
                desc = String.format("FILL_PARTICIPANT_OK {%d participants affected}", affectedCount);
                break;
            case 1:
                desc = "FILL_PARTICIPANT_NO_CONNECTION";
                break;
            case 2:
                desc = "INVALID_RESPONSE";
                break;
            default:
                desc = "Unrecognized ParticipantsDownloadResult";
                break;
        }
        return desc;
    }
}
