/*
 * Shows one category's sounds in a RecyclerView. setSound is called before the fragment is
 * attached; onActivityCreated then builds an AssetsAdapter from that category, and onDestroyView
 * unregisters it from the event bus.
 */
package com.cyrono.gommeme.main.sound.asset;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.gson.AssetsSound;
import com.cyrono.gommeme.util.Logger;

public class AssetFragment extends Fragment {

  private RecyclerView recyclerView;

  /**
   * Held only in this field, not in the arguments, so a fragment re-created by the system has none
   * and its list stays without an adapter.
   */
  private AssetsSound sound;
  private AssetsAdapter adapter;

  public void setSound(AssetsSound sound) {
    this.sound = sound;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.logInfo("AssetFragment", "onCreate");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Logger.logInfo("AssetFragment", "onCreateView");
    View view = inflater.inflate(R.layout.fragment_sound_assets_list, container, false);
    initViews(view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.logInfo("AssetFragment", "onActivityCreated");

    if (sound != null) {
      adapter = new AssetsAdapter(getContext(), sound.getSounds(),
          sound.getCategory());
      recyclerView.setAdapter(adapter);
    }
  }

  private void initViews(View view) {
    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (adapter != null) {
      // Also drops every sticky event on the bus, so the last tapped row is no longer replayed to
      // adapters registered later.
      adapter.unregister();
    }
    Logger.logDebug("AssetFragment", "onDestroyView");
  }

}
