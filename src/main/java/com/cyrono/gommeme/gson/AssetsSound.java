package com.cyrono.gommeme.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AssetsSound {

    @SerializedName(value = "category")
    private String category;

    /**
     * The JSON key is the singular "sound", though it holds the whole list.
     */
    @SerializedName(value = "sound")
    private ArrayList<SoundInfo> sounds;

    /**
     * SoundInfo is a non-static inner class, so each instance belongs to an AssetsSound.
     */
    public class SoundInfo {

        @SerializedName(value = "title")
        private String title;
        @SerializedName(value = "copyright")
        private String copyright;
        @SerializedName(value = "file")
        private String file;
        @SerializedName(value = "duration")
        private String duration;

        public String getTitle() {
            return title;
        }

        public String getCopyright() {
            return copyright;
        }

        public String getFile() {
            return file;
        }

        public String getDuration() {
            return duration;
        }
    }

    public String getCategory() {
        return category;
    }


    public ArrayList<SoundInfo> getSounds() {
        return sounds;
    }

    @Override
    public String toString() {
        // Calls sounds.size(), so it needs the "sound" array to have been present when parsing.
        return category + " count:" + sounds.size();
    }
}
