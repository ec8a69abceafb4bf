/*
 * Lets the user set the shape of the cut-out that the border path follows. initViews creates
 * ScreenEdgeSettings, the preview and every control, and fills each seek bar from its stored
 * value. One seek listener maps the moved bar to its setter. One click listener maps the tapped
 * choice to an int type, then updateChoices repaints the choices and swaps the visible settings
 * group. The types are plain ints: notch 0, hole 1, infinity 2; hole circle 0, pill 1; infinity U
 * 0, V 1.
 */
package com.telbevan.screenedgelighthemeapp;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telbevan.screenedgelighthemeapp.borderdraw.LivePreview;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;
import com.telbevan.screenedgelighthemeapp.borderdraw.WindowService;

/**
 * Screen for the notch cut-out: its type (notch, punch hole or infinity), the hole and infinity
 * sub-types and every size of each, with a live preview. Each change is stored at once, and the
 * preview's preference listener rebuilds the border path.
 */
public class NotchPage extends AppCompatActivity {

    LivePreview livePreview;
    ImageView backButton;
    TextView notchButton, holeButton, infinityButton;
    TextView circleButton, pillButton, infinityUButton, infinityVButton;
    View notchGroup, holeGroup, infinityGroup;
    SeekBar notchWidthSeek, notchHeightSeek, notchRadiusTopSeek, notchRadiusBottomSeek, notchFullnessSeek;
    SeekBar holeLeftSeek, holeTopSeek, holeRadiusSeek, holeWidthSeek, holeHeightSeek;
    SeekBar infinityWidthSeek, infinityHeightSeek, infinityTopRadiusSeek, infinityBottomRadiusSeek;

    /**
     * Every bar gets a new but identical listener, so the moved bar is found by reference against
     * the fields. A bar that matches none of them stores nothing, but its label is still updated.
     */
    private SeekBar.OnSeekBarChangeListener createSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fields are assigned only after initSeek returns, which is after setProgress,
                // so the initial progress never reaches this chain.
                if (seekBar == notchWidthSeek) {
                    ScreenEdgeSettings.setNotchWidth(progress);
                } else if (seekBar == notchHeightSeek) {
                    ScreenEdgeSettings.setNotchHeight(progress);
                } else if (seekBar == notchRadiusTopSeek) {
                    ScreenEdgeSettings.setNotchRadiusTop(progress);
                } else if (seekBar == notchRadiusBottomSeek) {
                    ScreenEdgeSettings.setNotchRadiusBottom(progress);
                } else if (seekBar == notchFullnessSeek) {
                    ScreenEdgeSettings.setNotchBottomFullness(progress);
                } else if (seekBar == holeLeftSeek) {
                    ScreenEdgeSettings.setHoleLeft(progress);
                } else if (seekBar == holeTopSeek) {
                    ScreenEdgeSettings.setHoleTop(progress);
                } else if (seekBar == holeRadiusSeek) {
                    ScreenEdgeSettings.setHoleRadius(progress);
                } else if (seekBar == holeWidthSeek) {
                    ScreenEdgeSettings.setHoleWidth(progress);
                } else if (seekBar == holeHeightSeek) {
                    ScreenEdgeSettings.setHoleHeight(progress);
                } else if (seekBar == infinityWidthSeek) {
                    ScreenEdgeSettings.setInfinityWidth(progress);
                } else if (seekBar == infinityHeightSeek) {
                    ScreenEdgeSettings.setInfinityHeight(progress);
                } else if (seekBar == infinityTopRadiusSeek) {
                    ScreenEdgeSettings.setInfinityTopRadius(progress);
                } else if (seekBar == infinityBottomRadiusSeek) {
                    ScreenEdgeSettings.setInfinityBottomRadius(progress);
                }
                ((TextView) seekBar.getTag()).setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns early and skips updateChoices, since the page is leaving.
                if (v == backButton) {
                    onBackPressed();
                    return;
                } else if (v == notchButton) {
                    ScreenEdgeSettings.setNotchType(0);
                } else if (v == holeButton) {
                    ScreenEdgeSettings.setNotchType(1);
                } else if (v == infinityButton) {
                    ScreenEdgeSettings.setNotchType(2);
                } else if (v == circleButton) {
                    ScreenEdgeSettings.setHoleType(0);
                } else if (v == pillButton) {
                    ScreenEdgeSettings.setHoleType(1);
                } else if (v == infinityUButton) {
                    ScreenEdgeSettings.setInfinityType(0);
                } else if (v == infinityVButton) {
                    ScreenEdgeSettings.setInfinityType(1);
                }
                // Runs after every choice, even a tap on one already chosen, so the lit buttons
                // and groups always follow what is stored.
                updateChoices();
            }
        };
    }

    /** Lights the chosen type and sub-types and shows only the chosen type's settings. */
    private void updateChoices() {
        // Read once, so the three buttons and the three groups are judged on one value. A stored
        // type outside 0..2 lights no button and hides all three groups.
        int notchType = ScreenEdgeSettings.getNotchType();
        select(notchButton, notchType == 0);
        select(holeButton, notchType == 1);
        select(infinityButton, notchType == 2);
        // Sub-type buttons are lit even while their group is hidden, so the earlier sub-choice
        // shows again when its type is picked.
        select(circleButton, ScreenEdgeSettings.getHoleType() == 0);
        select(pillButton, ScreenEdgeSettings.getHoleType() == 1);
        select(infinityUButton, ScreenEdgeSettings.getInfinityType() == 0);
        select(infinityVButton, ScreenEdgeSettings.getInfinityType() == 1);
        notchGroup.setVisibility(notchType == 0 ? View.VISIBLE : View.GONE);
        holeGroup.setVisibility(notchType == 1 ? View.VISIBLE : View.GONE);
        infinityGroup.setVisibility(notchType == 2 ? View.VISIBLE : View.GONE);
    }

    private void select(TextView choice, boolean selected) {
        // Choice state is shown only by background colour: one colour for selected, another for
        // not selected.
        choice.setBackgroundColor(selected ? 0xff00c853 : 0xff616161);
    }

    /** Sets the bar from the stored value before its listener is attached, so nothing is written back. */
    private SeekBar initSeek(int seekId, int labelId, int value) {
        SeekBar seekBar = findViewById(seekId);
        TextView label = findViewById(labelId);
        // setProgress clamps to the bar's range, so the label reads getProgress back rather than
        // value. For example, a stored 150 on a bar with max 100 shows 100, while the store keeps
        // 150 until the bar is moved.
        seekBar.setProgress(value);
        label.setText(String.valueOf(seekBar.getProgress()));
        seekBar.setTag(label);
        seekBar.setOnSeekBarChangeListener(createSeekListener());
        return seekBar;
    }

    private TextView initChoice(int id) {
        TextView choice = findViewById(id);
        choice.setOnClickListener(createClickListener());
        return choice;
    }

    private void initViews() {
        // Constructed before any static ScreenEdgeSettings call below; the instance itself is not
        // kept.
        new ScreenEdgeSettings(this);
        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(createClickListener());
        SurfaceView liveView = findViewById(R.id.liveView);
        livePreview = new LivePreview(this, liveView);
        // initDisplay runs here, before start is possibly called at the end of this method.
        livePreview.initDisplay();

        notchButton = initChoice(R.id.tvNotch);
        holeButton = initChoice(R.id.tvHole);
        infinityButton = initChoice(R.id.tvInfinity);
        circleButton = initChoice(R.id.tvCircle);
        pillButton = initChoice(R.id.tvPill);
        infinityUButton = initChoice(R.id.tvInfinityU);
        infinityVButton = initChoice(R.id.tvInfinityV);
        notchGroup = findViewById(R.id.llNotch);
        holeGroup = findViewById(R.id.llHole);
        infinityGroup = findViewById(R.id.llInfinity);

        notchWidthSeek = initSeek(R.id.sbNotchWidth, R.id.tvNotchWidth, ScreenEdgeSettings.getNotchWidth());
        notchHeightSeek = initSeek(R.id.sbNotchHeight, R.id.tvNotchHeight, ScreenEdgeSettings.getNotchHeight());
        notchRadiusTopSeek = initSeek(R.id.sbNotchRadiusTop, R.id.tvNotchRadiusTop, ScreenEdgeSettings.getNotchRadiusTop());
        notchRadiusBottomSeek = initSeek(R.id.sbNotchRadiusBottom, R.id.tvNotchRadiusBottom, ScreenEdgeSettings.getNotchRadiusBottom());
        notchFullnessSeek = initSeek(R.id.sbNotchFullness, R.id.tvNotchFullness, ScreenEdgeSettings.getNotchBottomFullness());
        holeLeftSeek = initSeek(R.id.sbHoleLeft, R.id.tvHoleLeft, ScreenEdgeSettings.getHoleLeft());
        holeTopSeek = initSeek(R.id.sbHoleTop, R.id.tvHoleTop, ScreenEdgeSettings.getHoleTop());
        holeRadiusSeek = initSeek(R.id.sbHoleRadius, R.id.tvHoleRadius, ScreenEdgeSettings.getHoleRadius());
        holeWidthSeek = initSeek(R.id.sbHoleWidth, R.id.tvHoleWidth, ScreenEdgeSettings.getHoleWidth());
        holeHeightSeek = initSeek(R.id.sbHoleHeight, R.id.tvHoleHeight, ScreenEdgeSettings.getHoleHeight());
        infinityWidthSeek = initSeek(R.id.sbInfinityWidth, R.id.tvInfinityWidth, ScreenEdgeSettings.getInfinityWidth());
        infinityHeightSeek = initSeek(R.id.sbInfinityHeight, R.id.tvInfinityHeight, ScreenEdgeSettings.getInfinityHeight());
        infinityTopRadiusSeek = initSeek(R.id.sbInfinityTopRadius, R.id.tvInfinityTopRadius, ScreenEdgeSettings.getInfinityTopRadius());
        infinityBottomRadiusSeek = initSeek(R.id.sbInfinityBottomRadius, R.id.tvInfinityBottomRadius, ScreenEdgeSettings.getInfinityBottomRadius());
        // Shows the stored type and sub-types before any tap; the choice fields must already be
        // set.
        updateChoices();

        // The preview animation starts only when WindowService is not running.
        if (!ScreenEdgeSettings.isServiceRunning(this, WindowService.class)) {
            livePreview.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_notch);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called whether or not initViews started the preview.
        livePreview.stop();
    }
}
