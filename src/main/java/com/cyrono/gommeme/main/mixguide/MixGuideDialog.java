/*
 * Shows a full-screen, pageable guide built from caller-queued view/description pairs, each
 * wrapped in a MixGuideFragment whose step is its index. The dot indicator is built but hidden,
 * and the skip checkbox is visible from the start. Because of this, the page listener only keeps
 * the hidden indicator in step. A tap on a page advances through showNextPage and the close button
 * dismisses. A ticked checkbox is reported to AppPrefs when the dialog is destroyed.
 */
package com.cyrono.gommeme.main.mixguide;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.main.guide.GuidePagerAdapter;
import com.cyrono.gommeme.util.AppPrefs;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.views.CircleAnimIndicator;

import java.util.ArrayList;

public class MixGuideDialog extends DialogFragment {

  private ViewPager pager;
  private CircleAnimIndicator indicator;
  private CheckBox skipCheckBox;
  /**
   * Parallel lists that addPage keeps the same length; index i in both becomes page i and that
   * page's step.
   */
  private ArrayList<View> views = new ArrayList<>();
  private ArrayList<String> descriptions = new ArrayList<>();

  /**
   * Must be called before onCreateView, the only place pages are turned into fragments.
   */
  public void addPage(View view, String description) {
    views.add(view);
    descriptions.add(description);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    /**
     * fullscreen
     */
    setStyle(DialogFragment.STYLE_NO_TITLE,
        R.style.NoTitleFullScreenTransparentDialog);
    // The later setStyle call's style is the one in effect, so the dialog is frameless with the
    // transparent full-screen theme.
    setStyle(DialogFragment.STYLE_NO_FRAME,
        R.style.NoTitleFullScreenTransparentDialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_guide, container, false);
    pager = (ViewPager) view.findViewById(R.id.viewpager);
    indicator = (CircleAnimIndicator) view.findViewById(R.id.indicator);
    skipCheckBox = (CheckBox) view.findViewById(R.id.chk_skip);
    // Shown on every page, since nothing in this dialog hides it again.
    skipCheckBox.setVisibility(View.VISIBLE);
    ArrayList<Fragment> list = new ArrayList<>();
    for (int i = 0; i < views.size(); i++) {
      MixGuideFragment fragment = new MixGuideFragment();
      fragment.setup(i, views.get(i), descriptions.get(i));
      list.add(fragment);
    }
    GuidePagerAdapter adapter = new GuidePagerAdapter(getChildFragmentManager(), list);
    pager.setAdapter(adapter);
    // A limit equal to the page count keeps every page fragment alive, so each page lays out its
    // guide once.
    pager.setOffscreenPageLimit(list.size());
    pager.addOnPageChangeListener(pageListener);
    indicator.setItemMargin(DisplayUtils.dpToPx(getContext(), 5.0F));
    indicator.initIndicators(list.size(), R.drawable.bg_circle_dot_unselect, R.drawable.bg_circle_dot_select);
    // The dots are still created and kept in step by the page listener, but the indicator is
    // removed from the layout.
    indicator.setVisibility(View.GONE);
    view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // Restored with a recreated screen, the dialog has lost its pages: the screen shows a new
    // guide if one is still due.
    if (views.isEmpty()) {
      dismiss();
    }
    return view;
  }

  @Override
  public void onResume() {
    try {
      // Any exception here, such as from a null dialog or window, is printed and ignored so that
      // resume still goes on.
      getDialog().getWindow().getDecorView().setSystemUiVisibility(DisplayUtils.getImmersiveFlags());
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onResume();
  }

  private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      indicator.selectIndicator(position);
    }
  };

  public void showNextPage() {
    int next = pager.getCurrentItem() + 1;
    // Clamps to the last page: with 2 pages and current item 1, next is 2 and is set back to 1.
    if (next >= views.size()) {
      next = views.size() - 1;
    }
    pager.setCurrentItem(next, true);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Only the checkbox state at destroy time decides whether AppPrefs.markMixGuideShown is
    // called.
    if (skipCheckBox.isChecked()) {
      AppPrefs.markMixGuideShown(getContext());
    }
  }
}
