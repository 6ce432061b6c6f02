/*
 * Builds one page of the mix guide, which marks a target view on screen and places an arrow and a
 * description above it. The dialog passes the step, target and text through setup before the page
 * is shown. Once the activity exists, showGuide waits one UI-thread turn and then reads the
 * target's on-screen rectangle. It hands holeView that rectangle, a 10dp extra value and a
 * rendering of targetLayout, then centres the arrow and text over the target. The layout is the
 * same for every step. Tapping holeView asks the parent dialog for the next page.
 */
package com.cyrono.gommeme.main.mixguide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.views.HoleView;

public class MixGuideFragment extends Fragment implements View.OnClickListener {

  private HoleView holeView;
  private LinearLayout contentLayout;
  private ImageView arrowView;
  private LinearLayout targetLayout;
  private TextView descriptionView;

  /**
   * These are set only through setup, not through arguments or saved state, so a recreated
   * fragment has a null target and skips the posted layout.
   */
  private int     step;
  private View    target;
  private String  description;


  public void setup(int step, View target, String description) {
    this.step = step;
    this.target = target;
    this.description = description;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mix_guide, container, false);
    holeView = (HoleView) view.findViewById(R.id.holeView);
    contentLayout = (LinearLayout) view.findViewById(R.id.lin_txt_contents);
    arrowView = (ImageView) view.findViewById(R.id.img_arrow);
    targetLayout = (LinearLayout) view.findViewById(R.id.lin_target);
    descriptionView = (TextView) view.findViewById(R.id.txt_description);
    holeView.setOnClickListener(this);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    showGuide();
  }

  /**
   * 구멍을 만들 위치와 대응되도록 이미지를 그려넣는다.
   * 텍스트와 화살표역시 위치를 지정하여 조절한다.
   */
  private void showGuide() {
    if (target != null) {
      // Deferred with post so that the rectangle and the view sizes are read on a later UI-thread
      // turn rather than while the page is being created.
      target.post(new Runnable() {
        @Override
        public void run() {
          Rect targetRect = new Rect();
          target.getGlobalVisibleRect(targetRect);
          Logger.logInfo("MixGuideFragment", "initGuide:" + targetRect.toShortString());
          holeView.showHole(targetRect, true, DisplayUtils.dpToPx(getContext(), 10.0F));

          // Bitmap.createBitmap needs a positive width and height, so the target must have a
          // non-empty visible rectangle here.
          Bitmap bitmap = Bitmap.createBitmap(targetRect.width(),
              targetRect.height(), Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          targetLayout.draw(canvas);
          holeView.setBitmap(bitmap);

          // 화살표 위치와 대응하도록 마진 설정.
          FrameLayout.LayoutParams arrowParam = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
          // Centres over the target: left 100, width 300 and a 40px arrow give 230.
          arrowParam.leftMargin = targetRect.left + targetRect.width() / 2 - arrowView.getWidth() / 2;
          // The arrow's bottom touches the target's top: with top 500 and a 60px-high arrow, the
          // margin is 440.
          arrowParam.topMargin = targetRect.top - arrowView.getHeight();
          arrowView.setLayoutParams(arrowParam);

          // 컨텐츠 영역은 살짝 위로 설정.
          FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
          // With the arrow top at 440, 12dp as 36px and a 100px-high block, the top is 440 - 36 -
          // 100 = 304, so the block ends 12dp above the arrow.
          contentParams.topMargin = (arrowParam.topMargin -  DisplayUtils.dpToPx(getContext(), 12.0F) - contentLayout.getHeight());
          contentParams.gravity = Gravity.CENTER_HORIZONTAL;
          contentLayout.setLayoutParams(contentParams);
        }
      });
    }
    // This runs at once, before the posted task, so the arrow already has its image when the task
    // reads the arrow's size.
    arrowView.setImageResource(R.drawable.arrow_tuto06);
    descriptionView.setText(description);
  }

  @Override
  public void onClick(View v) {
    // The cast holds because the dialog adds this fragment through its child fragment manager,
    // which makes the dialog its parent fragment.
    MixGuideDialog parent = (MixGuideDialog) getParentFragment();
    parent.showNextPage();
  }
}
