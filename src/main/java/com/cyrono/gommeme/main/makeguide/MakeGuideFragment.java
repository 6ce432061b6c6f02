/*
 * Builds one page of the make guide, which marks a target view on screen and places an arrow and a
 * description next to it. The owning dialog passes the step, target and text through setup before
 * the page is shown. Once the activity exists, showGuide waits one UI-thread turn and then reads
 * the target's on-screen rectangle. It hands that rectangle and a rendered image to holeView and
 * positions the arrow and text, choosing one layout for step 0 and another for every later step.
 * Tapping holeView asks the parent dialog for the next page.
 */
package com.cyrono.gommeme.main.makeguide;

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

public class MakeGuideFragment extends Fragment implements View.OnClickListener {

  private HoleView holeView;
  private LinearLayout contentLayout;
  private ImageView arrowView;
  private ImageView targetImage;
  private TextView descriptionView;

  /**
   * These are set only through setup, not through arguments or saved state, so a recreated
   * fragment has a null target and draws no hole or arrow.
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
    View view = inflater.inflate(R.layout.fragment_make_guide, container, false);
    holeView = (HoleView) view.findViewById(R.id.holeView);
    contentLayout = (LinearLayout) view.findViewById(R.id.lin_txt_contents);
    arrowView = (ImageView) view.findViewById(R.id.img_arrow);
    targetImage = (ImageView) view.findViewById(R.id.img_target);
    // Kept invisible; it is used only as the source drawn into the bitmap handed to holeView.
    targetImage.setVisibility(View.INVISIBLE);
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
          Logger.logInfo("MakeGuideFragment", "initGuide:" + targetRect.toShortString());
          holeView.showHole(targetRect, true);
          FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
          if (step == 0) {
            // spoid
            targetImage.setImageResource(R.drawable.t_spoid);
            // Bitmap.createBitmap needs a positive width and height, so the target must have a
            // non-empty visible rectangle here.
            Bitmap bitmap = Bitmap.createBitmap(targetRect.width(),
                targetRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            targetImage.draw(canvas);
            holeView.setBitmap(bitmap);


            // 화살표는 타겟의 가로 중앙, 타겟 위쪽에 배치한다.
            arrowView.setImageResource(R.drawable.arrow_tuto04);
            FrameLayout.LayoutParams arrowParam = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
            // At density 3, with the target at left 100, width 200 and top 500 and a 60px-high
            // arrow, left is 200 and top is 500 - 24 - 60 = 416, so the arrow's left edge sits at
            // the target's centre.
            arrowParam.leftMargin = targetRect.left + targetRect.width() / 2;
            arrowParam.topMargin = targetRect.top - DisplayUtils.dpToPx(getContext(), 8.0F) - arrowView.getHeight();
            arrowView.setLayoutParams(arrowParam);

            // contentLayout은 오른쪽의 특정 지점을 기준으로 정렬한다
            contentParams.topMargin =
                (arrowParam.topMargin) - contentLayout.getHeight() / 2;
            // Continuing the example with a 100px-high block, its top is 416 - 50 = 366, which
            // centres the block on the arrow's top edge, and its left is 200 + 36 + a 40px arrow
            // width = 276.
            contentParams.leftMargin = arrowParam.leftMargin + DisplayUtils.dpToPx(getContext(), 12.0F) + arrowView.getWidth();
          } else {
            // Every step other than 0 takes this branch, with the palette image and the arrow at
            // the target's left edge.
            targetImage.setImageResource(R.drawable.t_palette);
            Bitmap bitmap = Bitmap.createBitmap(targetRect.width(),
                targetRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            targetImage.draw(canvas);
            holeView.setBitmap(bitmap);

            // 화살표는 타겟의 왼쪽 끝, 타겟 위쪽에 배치한다.
            arrowView.setImageResource(R.drawable.arrow_tuto05);
            FrameLayout.LayoutParams arrowParam = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
            arrowParam.leftMargin = targetRect.left;
            arrowParam.topMargin = targetRect.top - DisplayUtils.dpToPx(getContext(), 8.0F) - arrowView.getHeight();
            arrowView.setLayoutParams(arrowParam);

            // 컨텐츠 레이아웃은 화살표 위쪽에 가로 중앙으로 배치한다.
            contentParams.topMargin = arrowParam.topMargin - DisplayUtils.dpToPx(getContext(), 12.0F) - contentLayout.getHeight();
            contentParams.gravity = Gravity.CENTER_HORIZONTAL;
            contentParams.leftMargin = DisplayUtils.dpToPx(getContext(), 12.0F);
            contentParams.rightMargin = DisplayUtils.dpToPx(getContext(), 12.0F);
          }
          contentLayout.setLayoutParams(contentParams);
        }
      });
    }
    // These lines run at once rather than in the posted task, so the text and arrow appear even
    // when target is null.
    descriptionView.setText(description);
    arrowView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View v) {
    // The cast holds because the dialog adds this fragment through its child fragment manager,
    // which makes the dialog its parent fragment.
    MakeGuideDialog parent = (MakeGuideDialog) getParentFragment();
    parent.showNextPage();
  }
}
