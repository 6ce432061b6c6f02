/*
 * Shows the bundled sounds as a tabbed pager with one page per category. After the activity is
 * created, loadSounds runs on a new thread. It parses the raw JSON resource with Gson into
 * AssetsSound entries and builds one AssetFragment per entry inside a new SoundPagerAdapter. It
 * then sends a delayed message whose handling hides the progress bar and installs that adapter on
 * the pager, which the tab layout follows because setupWithViewPager linked them in initViews.
 */
package com.cyrono.gommeme.main.sound.asset;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.gson.AssetsSound;
import com.cyrono.gommeme.main.sound.SoundPagerAdapter;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.WeakCallbackHandler;
import com.cyrono.gommeme.views.tablayout.DachshundTabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AssetCategoryFragment extends Fragment implements Handler.Callback {

  private ProgressBar progressBar;
  private ViewPager viewPager;
  private DachshundTabLayout tabLayout;
  /**
   * Replaced wholesale by the parsed list in loadSounds; the clear before that only empties the
   * old list object.
   */
  private ArrayList<AssetsSound> sounds = new ArrayList<>();
  private SoundPagerAdapter adapter;

  private WeakCallbackHandler<AssetCategoryFragment> handler =
      new WeakCallbackHandler<>(this);

  /**
   * Runs for the message sent 200 ms after loading ends; old tabs are removed before the adapter
   * is set so the tab strip is rebuilt from the new adapter's titles.
   */
  @Override
  public boolean handleMessage(Message msg) {
    progressBar.setVisibility(View.GONE);
    tabLayout.removeAllTabs();
    viewPager.setAdapter(adapter);
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.logInfo("AssetCategoryFragment", "onCreate");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Logger.logInfo("AssetCategoryFragment", "onCreateView");
    View view = inflater.inflate(R.layout.fragment_sound_assets_category, container, false);
    initViews(view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.logInfo("AssetCategoryFragment", "onActivityCreated");
    // Reading and parsing the resource happen off the main thread; only handleMessage touches the
    // views.
    new Thread(new Runnable() {
      @Override
      public void run() {
        loadSounds();
      }
    }).start();
  }

  private void initViews(View view) {
    progressBar = (ProgressBar) view.findViewById(R.id.progress);
    viewPager = (ViewPager) view.findViewById(R.id.viewpager);
    tabLayout = (DachshundTabLayout) view.findViewById(R.id.tabs);
    tabLayout.setSelectedTabIndicatorColor(
        ContextCompat.getColor(getContext(), R.color.LightSlateBlue_100_9874FF));
    tabLayout.setupWithViewPager(viewPager);
  }

  // Reads the bundled JSON sound list and builds one page per category
  public void loadSounds() {
    try {
      InputStream is = getResources().openRawResource(R.raw.sounds);

      if (is != null) {
        try {
          BufferedReader reader = new BufferedReader(new InputStreamReader(is));
          StringBuilder json = new StringBuilder();
          String line;

          // Lines are joined without their line breaks, which JSON parsing does not need.
          while ((line = reader.readLine()) != null) {
            json.append(line);
          }
          reader.close();
          Gson gson = new Gson();
          Type type = new TypeToken<List<AssetsSound>>() { }.getType();

          if (sounds != null && sounds.size() > 0) {
            sounds.clear();
          }
          // If the resource is empty, Gson returns null, the loop below throws, and the outer
          // catch only logs it, leaving the progress bar showing.
          sounds = gson.fromJson(json.toString(), type);
          ArrayList<Fragment> fragments = new ArrayList<>();
          ArrayList<String> titles = new ArrayList<>();
          // Example: a JSON array of three categories yields three titles and three AssetFragments
          // in the same order, so title i labels page i.
          for (AssetsSound sound : sounds) {
            titles.add(sound.getCategory());
            AssetFragment assetFragment = new AssetFragment();
            assetFragment.setSound(sound);
            fragments.add(assetFragment);
          }
          // getChildFragmentManager ties the category pages to this fragment rather than to the
          // activity.
          adapter = new SoundPagerAdapter(getChildFragmentManager(), fragments);
          adapter.setTitles(titles);
          handler.sendEmptyMessageDelayed(0, 200);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Logger.logDebug("AssetCategoryFragment", "onDestroyView");
  }

}
