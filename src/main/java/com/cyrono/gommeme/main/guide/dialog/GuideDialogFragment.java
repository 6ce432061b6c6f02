/*
 * Runs a full-screen guide that highlights views of the host screen one page at a time. The host
 * calls addStep for each view and its text before show. onCreateView turns each pair into a
 * GuideStepFragment page inside a ViewPager, gives the last page every earlier view as well, and
 * sets up a dot indicator with one dot per page. Tapping a page's highlight calls nextPage, the
 * start button appears only on the last page, and either button dismisses the guide. Destroying
 * the dialog records the guide as shown.
 */
package com.cyrono.gommeme.main.guide.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.main.guide.GuidePagerAdapter;
import com.cyrono.gommeme.util.AppPrefs;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.views.CircleAnimIndicator;

import java.util.ArrayList;

public class GuideDialogFragment extends DialogFragment {

    private ViewPager viewPager;
    private CircleAnimIndicator indicator;
    private Button startButton;

    /**
     * This list and descriptions are parallel, one index per step; they are filled only by addStep
     * and are not saved when the dialog is recreated.
     */
    private ArrayList<View> views = new ArrayList<>();
    private ArrayList<String> descriptions = new ArrayList<>();



    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageSelected(int position) {
            indicator.selectIndicator(position);
            // onPageSelected does not fire for the first page shown, so the start button's
            // visibility at first comes from the layout.
            startButton.setVisibility(position == views.size()-1 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Only steps added before onCreateView become pages.
     */
    public void addStep(View view, String description) {
        views.add(view);
        descriptions.add(description);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dialog styles: no title, then no frame
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NoTitleFullScreenTransparentDialog);
        // The second call replaces the first's style value, so STYLE_NO_FRAME is the one in
        // effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NoTitleFullScreenTransparentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_guide_main, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        indicator = (CircleAnimIndicator) rootView.findViewById(R.id.indicator);
        startButton = (Button) rootView.findViewById(R.id.btn_start);


        ArrayList<Fragment> fragments = new ArrayList<>();

        for (int i=0; i<views.size(); i++) {

            GuideStepFragment stepFragment = new GuideStepFragment();
            stepFragment.setStep(i, views.get(i), descriptions.get(i));


            // The last page also receives every earlier target, so it can draw all of them
            // together with its own.
            if (i==views.size()-1) {
                for (int j=0; j<views.size()-1; j++) {
                    stepFragment.addExtraView(views.get(j));
                }
            }

            fragments.add(stepFragment);
        }
        // The child fragment manager makes each page's getParentFragment return this dialog, which
        // GuideStepFragment.onClick relies on.
        GuidePagerAdapter adapter = new GuidePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Keeping every page alive means each page measures and draws its target once, when the
        // adapter first creates it, and not again on each swipe.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(pageListener);
        indicator.setItemMargin(DisplayUtils.dpToPx(getContext(), 5.0F));
        indicator.initIndicators(fragments.size(), R.drawable.bg_circle_dot_unselect, R.drawable.bg_circle_dot_select);

        rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Back presses and touches outside no longer dismiss the dialog, so only the close and
        // start buttons end the guide.
        setCancelable(false);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Restored with a recreated screen, the dialog has lost its steps: the screen shows a new
        // guide if one is still due.
        if (views.isEmpty()) {
            dismissAllowingStateLoss();
        }
        return rootView;
    }


    public void nextPage() {
        int nextIndex = viewPager.getCurrentItem() + 1;
        // Clamps to the last page: with 3 steps on page 2, the next index 3 becomes 2, so taps on
        // the last page leave it where it is.
        nextIndex = nextIndex >= views.size() ? views.size()-1 : nextIndex;
        viewPager.setCurrentItem(nextIndex, true);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs however the dialog ends, including the immediate dismissal of a restored empty
        // dialog, so the guide is marked shown in every case.
        AppPrefs.markMainGuideShown(getContext());
    }
}
