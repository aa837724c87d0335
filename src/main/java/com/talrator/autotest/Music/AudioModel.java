/*
 * Holds a plain, mutable record of one audio item: a name, a type string and a boolean status,
 * each read and set through its own accessor pair with no checks.
 */
package com.talrator.autotest.Music;

public class AudioModel {
    private String audioName;
    private boolean audioStatus;
    private String audioType;

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public boolean isAudioStatus() {
        return audioStatus;
    }

    public void setAudioStatus(boolean audioStatus) {
        this.audioStatus = audioStatus;
    }

    public String getAudioType() {
        return audioType;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

}
