/*
 * Lists one category's sounds and marks the one being previewed. Each adapter registers on the
 * default EventBus when constructed. Tapping a row posts a sticky EventBusItem with the sound's
 * title and file; every registered adapter receives it to update selectedPath and rebind, and
 * SoundListFragment uses it to start the preview. The select button on the marked row posts the
 * string SELECTED, and unregister is called when the owning view goes away so no further events
 * reach this adapter.
 */
package com.cyrono.gommeme.main.sound.asset;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.Transformation;
import com.cyrono.gommeme.R;
import com.cyrono.gommeme.gson.AssetsSound.SoundInfo;
import com.cyrono.gommeme.gson.EventBusItem;
import com.cyrono.gommeme.image.ImageLoader;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.ToastHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetsAdapter extends RecyclerView.Adapter<AssetsAdapter.ItemViewHolder> {

  private Context context;
  private ArrayList<SoundInfo> sounds;
  /**
   * File of the sound last tapped in any category; only a row whose file equals it shows the
   * select button and playing icon.
   */
  private String selectedPath = null;
  private String category;
  private ToastHelper toastHelper = new ToastHelper();

  public AssetsAdapter(Context context,
      ArrayList<SoundInfo> sounds,
      String category) {
    this.context = context;
    this.sounds = sounds;
    // The subscription is sticky, so registering immediately delivers the last sticky EventBusItem
    // the bus still holds, and a new page starts with the current row marked.
    EventBus.getDefault().register(this);
    Logger.logInfo("AssetsAdapter", "EventBus register:" + category);
    this.category = category;
  }

  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.listitem_sound, parent, false);
    return new ItemViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return sounds.size();
  }

  @Override
  public void onBindViewHolder(ItemViewHolder itemHolder, int position) {
    SoundInfo sound = sounds.get(position);
    itemHolder.titleText.setText(sound.getTitle());
    itemHolder.durationText.setText(sound.getDuration());

    // Corners are rounded by 10 dp converted to pixels, after a center crop.
    RequestOptions requestOptions = new RequestOptions()
        .transform(new Transformation[]{new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(context, 10.0F))});
    ImageLoader.with(context).load(R.drawable.sound_default)
        .apply(requestOptions)
        .into(itemHolder.albumArt);

    // Rows are recycled, so every bind first resets the unselected look before the match below may
    // switch it.
    itemHolder.itemView.setSelected(false);
    itemHolder.selectButton.setVisibility(View.GONE);
    itemHolder.paddingView.setVisibility(View.VISIBLE);
    itemHolder.playingIcon.setVisibility(View.GONE);

    if (!TextUtils.isEmpty(selectedPath) && selectedPath.equals(sound.getFile())) {
      itemHolder.itemView.setSelected(true);
      itemHolder.selectButton.setVisibility(View.VISIBLE);
      itemHolder.paddingView.setVisibility(View.GONE);
      itemHolder.playingIcon.setVisibility(View.VISIBLE);
      ImageLoader.with(context).load(R.drawable.sound_active)
          .apply(requestOptions)
          .into(itemHolder.playingIcon);
    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
  public void onMessage(EventBusItem event) {
    Logger.logVerbose("AssetsAdapter", "onMessage:" + event);
    // The path is stored even when it belongs to another category; the rebind then finds no
    // matching row here.
    selectedPath = event.getPath();
    notifyDataSetChanged();
  }

  public void unregister() {
    // Removes sticky events of every type on the default bus, not just those this adapter
    // received.
    EventBus.getDefault().removeAllStickyEvents();
    EventBus.getDefault().unregister(this);
    Logger.logDebug("AssetsAdapter", "EventBus unregister:" + category);
  }

  class ItemViewHolder extends RecyclerView.ViewHolder {

    private ImageView albumArt;
    private ImageView playingIcon;
    private TextView titleText;
    private TextView durationText;
    private Button selectButton;
    private View paddingView;

    private ItemViewHolder(View view) {
      super(view);
      albumArt = (ImageView) view.findViewById(R.id.img_albumart);
      playingIcon = (ImageView) view.findViewById(R.id.img_playing);
      titleText = (TextView) view.findViewById(R.id.txt_title);
      durationText = (TextView) view.findViewById(R.id.txt_duration);
      selectButton = (Button) view.findViewById(R.id.btn_select);
      paddingView = view.findViewById(R.id.view_padding);

      selectButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // getAdapterPosition is negative while the holder has no bound position, so taps during
          // such changes are ignored.
          int position = ItemViewHolder.this.getAdapterPosition();
          if (position >= 0) {
            // The button only shows on the marked row, so this confirms the sound last sent as an
            // EventBusItem.
            EventBus.getDefault().post("SELECTED");
          }
        }
      });

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int position = ItemViewHolder.this.getAdapterPosition();
          if (position >= 0) {
            // Sticky posting keeps the event for adapters that register later and still reaches
            // current subscribers at once.
            EventBus.getDefault().postSticky(
                new EventBusItem(sounds.get(position).getTitle(),
                    sounds.get(position).getFile()));
          }
        }
      });

      if (!Locale.getDefault().equals(Locale.KOREA)) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            int position = ItemViewHolder.this.getAdapterPosition();
            if (position >= 0) {
              toastHelper.showToast(context, sounds.get(position).getCopyright());
            }
            // Returning true consumes the long press so no click follows.
            return true;
          }
        });
      }
    }
  }

}
