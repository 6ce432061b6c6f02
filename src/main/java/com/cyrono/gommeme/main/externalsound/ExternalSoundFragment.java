/*
 * Queries the media store for audio whose path ends in .mp3, sorted by title. Each row becomes a
 * JSON object holding the title, the file path and an m:ss duration. The rows form one category,
 * which setSound hands to the inherited AssetFragment list before that parent sets itself up.
 */
package com.cyrono.gommeme.main.externalsound;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cyrono.gommeme.gson.AssetsSound;
import com.cyrono.gommeme.main.sound.asset.AssetFragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The "mp3" page: the device's mp3 files from the media store, shown and picked like a bundled
 * category. The file value is the absolute path, which SoundListFragment plays directly.
 */
public class ExternalSoundFragment extends AssetFragment {

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Set before the super call, so the list is in place when AssetFragment's onActivityCreated
    // runs.
    setSound(loadSounds());
    super.onActivityCreated(savedInstanceState);
  }

  private AssetsSound loadSounds() {
    JsonArray sounds = new JsonArray();
    // Only the title, path and duration columns are read.
    Cursor cursor = getContext().getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION},
        MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{"%.mp3"},
        MediaStore.Audio.Media.TITLE);
    // A null cursor leaves sounds empty, so the page gets the mp3 category with no rows.
    if (cursor != null) {
      while (cursor.moveToNext()) {
        // Shown as the bundled list shows it, e.g. 4200 ms as "0:04".
        long seconds = Math.round(cursor.getLong(
            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000.0);
        JsonObject sound = new JsonObject();
        sound.addProperty("title",
            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        sound.addProperty("file",
            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
        // Minutes are not capped at 59: 3725 s shows as 62:05.
        sound.addProperty("duration",
            String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        sounds.add(sound);
      }
      cursor.close();
    }
    // Read through the bundled list's Gson model, so AssetsAdapter serves these rows as well.
    JsonObject category = new JsonObject();
    category.addProperty("category", "mp3");
    category.add("sound", sounds);
    // Field names match AssetsSound's JSON, so Gson builds the same model the bundled categories
    // use.
    return new Gson().fromJson(category, AssetsSound.class);
  }
}
