/*
 * Shows one guide page: it cuts a hole over a target view of the host screen, copies the target's
 * current pixels into the hole, and places the step title and text beside it. The parent dialog
 * passes the index, target and text through setStep, plus extra views on the last page, before the
 * page is created. onCreateView finds the page's views. onActivityCreated then binds them and
 * posts the measuring to the target, so its on-screen rectangle is final. Positioning branches on
 * step 0, step 1, or any other step, and tapping the hole moves the parent dialog to its next
 * page.
 */
package com.cyrono.gommeme.main.guide.dialog;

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

import java.util.ArrayList;

public class GuideStepFragment extends Fragment implements View.OnClickListener {

    /**
     * This is a zero-based page index: the title shows step+1, and the layout branches on 0, 1 or
     * other.
     */
    private int step;

    /**
     * It belongs to the host activity's view tree, not this fragment's; nothing saves it, so on a
     * recreated page it is null and only the texts are bound.
     */
    private View targetView;
    /**
     * GuideDialogFragment fills this only for the last page.
     */
    private ArrayList<View> extraViews = new ArrayList<>();

    private String description;

    private HoleView holeView;
    private LinearLayout contentLayout;
    private ImageView arrowView;
    private TextView titleView;
    private TextView descriptionView;

    public void setStep(int step, View targetView, String description) {
        this.step = step;
        this.targetView = targetView;
        this.description = description;
    }

    public void addExtraView(View view) {
        this.extraViews.add(view);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.fragment_main_guide, container, false);
        holeView = (HoleView) rootView.findViewById(R.id.holeView);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.lin_txt_contents);
        arrowView = (ImageView) rootView.findViewById(R.id.img_arrow);
        titleView = (TextView) rootView.findViewById(R.id.txt_title);
        descriptionView = (TextView) rootView.findViewById(R.id.txt_description);
        // Only taps on the hole view advance the guide.
        holeView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the view fields that bindGuide uses are already set.
        bindGuide();
    }

    private void bindGuide() {

        if (targetView != null) {
            // Posting to the target queues the work behind its pending layout, so
            // getGlobalVisibleRect sees its final bounds.
            targetView.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    targetView.getGlobalVisibleRect(rect);
                    Logger.logInfo("MainGuideFragment", "Step:" + step + "] initGuide:" + rect.toShortString());

                    // The second argument is true only for index 2, the third step added.
                    holeView.showHole(rect, step == 2);

                    // The bitmap takes its size from the visible rectangle, and draw paints from
                    // the view's own top-left corner. So a 300×200 view clipped to 200 px wide
                    // gives a 200×200 bitmap of its left part.
                    Bitmap targetBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(targetBitmap);
                    targetView.draw(canvas);

                    holeView.setBitmap(targetBitmap);

                    // Each extra view is captured the same way and handed over with its own window
                    // rectangle.
                    if (extraViews.size() > 0) {
                        for (View view : extraViews) {
                            Rect extraRect = new Rect();
                            view.getGlobalVisibleRect(extraRect);
                            
                            Bitmap extraBitmap = Bitmap.createBitmap(extraRect.width(), extraRect.height(), Bitmap.Config.ARGB_8888);
                            Canvas extraCanvas = new Canvas(extraBitmap);
                            view.draw(extraCanvas);
                            
                            holeView.addExtraBitmap(extraRect, extraBitmap);
                        }
                    }

                    // These params are changed in place and only take effect when they are set
                    // back at the end of run.
                    FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                    if (step == 0) {
                        // Step 0 puts the text 6 dp above the target's top and 30 dp right of its
                        // right edge; for example, top 400, right 500 at density 2 gives topMargin
                        // 388 and leftMargin 560.
                        contentParams.topMargin = rect.top - DisplayUtils.dpToPx(getContext(), 6.0F);
                        contentParams.leftMargin = rect.right + DisplayUtils.dpToPx(getContext(), 30.0F);
                    } else if (step == 1) {
                        contentParams.topMargin = rect.top - DisplayUtils.dpToPx(getContext(), 6.0F);
                        // Step 1 sets leftMargin to left minus width and rightMargin to left; for
                        // example, left 600 and width 400 give 200 and 600.
                        contentParams.leftMargin = rect.left - rect.width();
                        contentParams.rightMargin = rect.left;
                    } else {
                        // Any other step puts the text 30 dp below the target, aligned to the end.
                        // Only this branch shows the arrow, placed 6 dp below the target and 25 dp
                        // from the end.
                        contentParams.topMargin = rect.bottom + DisplayUtils.dpToPx(getContext(), 30.0F);
                        contentParams.gravity = Gravity.END;
                        contentParams.leftMargin = DisplayUtils.dpToPx(getContext(), 12.0F);
                        contentParams.rightMargin = DisplayUtils.dpToPx(getContext(), 25.0F);


                        FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
                        arrowParams.topMargin = rect.bottom + DisplayUtils.dpToPx(getContext(), 6.0F);
                        arrowParams.gravity = Gravity.END;
                        arrowParams.rightMargin = DisplayUtils.dpToPx(getContext(), 25.0F);
                        arrowView.setImageResource(R.drawable.arrow_tuto03);
                        arrowView.setLayoutParams(arrowParams);
                        arrowView.setVisibility(View.VISIBLE);
                    }

                    contentLayout.setLayoutParams(contentParams);
                }
            });
        }

        // The texts are set at once, before the posted layout runs, because they do not depend on
        // the target's position.
        titleView.setText("STEP " + (step+1));
        descriptionView.setText(description);
    }

    @Override
    public void onClick(View v) {
        // The cast holds because GuideDialogFragment creates every page through its child fragment
        // manager.
        GuideDialogFragment dialogFragment = (GuideDialogFragment) getParentFragment();
        dialogFragment.nextPage();
    }

}
