/*
 * Hosts the sound picker: a two-tab pager of bundled sound categories and external sounds, a
 * preview player, and the hand-off of the choice to the editor. Tapping a row posts an
 * EventBusItem; onMessage stores its title and path, and preparePlayer starts a looping preview
 * once MediaPlayer reports it is prepared. A later "SELECTED" string, or the finish button, pops
 * the back stack. onDestroyView then passes path, title and duration to EditorActivity.selectSound
 * when a selection was made, or calls its play method otherwise. The fields path, title, selected,
 * isPrepared and duration carry this state between the bus callbacks, the player callbacks and
 * onDestroyView.
 */
package com.cyrono.gommeme.main.sound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.gson.EventBusItem;
import com.cyrono.gommeme.main.sound.asset.AssetCategoryFragment;
import com.cyrono.gommeme.main.externalsound.ExternalSoundFragment;
import com.cyrono.gommeme.record.EditorActivity;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.views.NonSwipeViewPager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SoundListFragment extends Fragment
    implements TabLayout.OnTabSelectedListener {

  private TabLayout tabLayout;
  private NonSwipeViewPager viewPager;
  private MediaPlayer mediaPlayer;
  /**
   * True only from onPrepared until the next releasePlayer; onResume and the SELECTED handler
   * check it so they never touch a player that is still preparing.
   */
  private boolean isPrepared;
  private String path = null;
  private String title = null;
  /**
   * Set by the SELECTED message and never cleared here; onPrepared and onDestroyView read it to
   * decide whether to hand the sound over.
   */
  private boolean selected = false;
  /**
   * Length in milliseconds from the last prepared player; stays 0 if no preview finished
   * preparing.
   */
  private int duration = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.logInfo("SoundListFragment", "onCreate");
    // Stays registered until onDestroyView, so row taps and SELECTED reach this fragment while its
    // view exists.
    EventBus.getDefault().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Logger.logInfo("SoundListFragment", "onCreateView");
    View view = inflater.inflate(R.layout.fragment_sound_list, container, false);

    setupViews(view);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.logInfo("SoundListFragment", "onActivityCreated");
  }

  @Override
  public void onPause() {
    super.onPause();

    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.logVerbose("SoundListFragment", "onResume");
    // Restarts a paused preview when the screen returns; a player still preparing is left to start
    // itself in onPrepared.
    if (mediaPlayer != null && isPrepared) {
      mediaPlayer.start();
    }
  }

  private void setupViews(View view) {
    tabLayout = (TabLayout) view.findViewById(R.id.tabs);
    tabLayout.addTab(tabLayout.newTab().setText(R.string.app_name));
    tabLayout.addTab(tabLayout.newTab().setText("mp3"));
    tabLayout.addOnTabSelectedListener(this);

    viewPager = (NonSwipeViewPager) view.findViewById(R.id.viewpager);
    ArrayList<Fragment> fragments = new ArrayList<>();
    fragments.add(new AssetCategoryFragment());
    fragments.add(new ExternalSoundFragment());

    SoundPagerAdapter adapter = new SoundPagerAdapter(getChildFragmentManager(), fragments);
    viewPager.setAdapter(adapter);
    // A limit equal to the page count keeps both pages alive, so switching tabs does not destroy
    // their views and row adapters.
    viewPager.setOffscreenPageLimit(fragments.size());
    viewPager.setPagingEnabled(false);

    view.findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishSelection();
      }
    });
  }

  /**
   * Clears isPrepared before freeing the player so callers never treat a released player as ready;
   * with no player it only resets the flag.
   */
  private void releasePlayer() {
    isPrepared = false;
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  private void preparePlayer() {
    // Each new sound replaces the previous player, so only one preview plays at a time.
    releasePlayer();

    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        Logger.logInfo("SoundListFragment", "onPrepared");
        isPrepared = true;
        mp.setLooping(true);
        mp.start();
        mp.setVolume(0.5f, 0.5f);
        duration = mp.getDuration();
        // A sound selected before its prepare finished is handed over now, with its own duration.
        if (selected) {
          finishSelection();
        }
      }
    });

    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        Logger.logDebug("SoundListFragment", "onCompletion");
      }
    });

    // Bundled sounds are addressed as "asset:///..." and read from the APK assets
    if (path.startsWith("asset")) {
      try {
        AssetFileDescriptor assetFileDescriptor =
            getContext().getAssets().openFd(path.replace("asset:///", ""));
        // The offset and length pick out the sound's region of the descriptor, which can cover
        // more than this one file.
        mediaPlayer.setDataSource(
            assetFileDescriptor.getFileDescriptor(),
            assetFileDescriptor.getStartOffset(),
            assetFileDescriptor.getLength());
        assetFileDescriptor.close();
        mediaPlayer.prepareAsync();
      } catch (Exception e) {
        e.printStackTrace();
        // A sound that can't be opened is not handed to the editor.
        path = null;
      }
    } else {
      try {
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
      } catch (Exception e) {
        e.printStackTrace();
        path = null;
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessage(EventBusItem event) {
    Logger.logVerbose("SoundListFragment", "onMessage 1:" + event);
    if (event == null) {
      return;
    }

    // Events with an empty path are ignored, leaving the current preview playing.
    if (!TextUtils.isEmpty(event.getPath())) {
      title = event.getTitle();
      path = event.getPath();
      preparePlayer();
    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessage(String event) {
    Logger.logVerbose("SoundListFragment", "onMessage 2:" + event);
    if (TextUtils.isEmpty(event)) {
      return;
    }
    // Sent by a row's select button. It marks the previewed sound to be handed over on destroy,
    // once its prepare has given its duration.
    if (event.equals("SELECTED")) {
      selected = true;
      if (isPrepared) {
        finishSelection();
      }
    }
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    viewPager.setCurrentItem(tab.getPosition());
  }

  private void finishSelection() {
    try {
      // When this fragment was added to the back stack, popping it leads to onDestroyView, where
      // the hand-off happens; failures here are only logged.
      getFragmentManager().popBackStack();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    releasePlayer();
    tabLayout.clearOnTabSelectedListeners();
    EventBus.getDefault().unregister(this);
    Logger.logDebug("SoundListFragment", "onDestroyView");

    FragmentActivity currentActivity = getActivity();
    // Example: a row is tapped, then selected before prepare ends; onPrepared stores a duration
    // such as 3000 and pops the stack, and this call receives path, title and 3000. Leaving
    // through the finish button without selecting resumes the editor through play instead.
    if (currentActivity != null && currentActivity instanceof EditorActivity) {
      if (selected) {
        ((EditorActivity) currentActivity).selectSound(path, title, duration);
      } else {
        ((EditorActivity) currentActivity).play();
      }
    }
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {

  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }

}
