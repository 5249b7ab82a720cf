// Stand-in for material-intro's IntroActivity: pages through its slides with back/skip, next/finish and call-to-action buttons.
package com.heinrichreimersoftware.materialintro.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {

    private static final int BUTTON_NEXT_FUNCTION_NEXT_FINISH = 2;
    private static final int BUTTON_BACK_FUNCTION_SKIP = 2;
    private static final int BUTTON_CTA_TINT_MODE_TEXT = 2;
    private static final int PERMISSIONS_REQUEST_CODE = 34;

    private final List<Slide> slides = new ArrayList<>();
    private final List<OnNavigationBlockedListener> navigationBlockedListeners = new ArrayList<>();
    private boolean fullscreen;
    private int buttonBackFunction = BUTTON_BACK_FUNCTION_SKIP;
    private int buttonNextFunction = BUTTON_NEXT_FUNCTION_NEXT_FINISH;
    private boolean buttonBackVisible = true;
    private boolean buttonNextVisible = true;
    private boolean buttonCtaVisible;
    private int buttonCtaTintMode = BUTTON_CTA_TINT_MODE_TEXT;
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private Button buttonBack;
    private Button buttonCta;
    private Button buttonNext;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the slides are built anew by the subclass, so pages restored from before are dropped
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        transaction.commitNow();
        if (fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int index) {
                return slides.get(index).getFragment();
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int selected) {
                // A blocked swipe is undone only after the new page was selected, by snapping back
                // to the old one; the library's own pager refuses the swipe itself.
                if (selected > position && !slides.get(position).canGoForward()) {
                    pager.setCurrentItem(position);
                    notifyNavigationBlocked(position, OnNavigationBlockedListener.DIRECTION_FORWARD);
                } else if (selected < position && !slides.get(position).canGoBackward()) {
                    pager.setCurrentItem(position);
                    notifyNavigationBlocked(position, OnNavigationBlockedListener.DIRECTION_BACKWARD);
                } else {
                    position = selected;
                }
                updateButtons();
            }
        });
        frame.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttonBack = new Button(this);
        buttonBack.setOnClickListener(v -> onBackButton());
        buttonCta = new Button(this);
        buttonCta.setOnClickListener(v -> onCtaButton());
        buttonNext = new Button(this);
        buttonNext.setOnClickListener(v -> onNextButton());
        buttons.addView(buttonBack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(buttonCta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        buttons.addView(buttonNext, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        frame.addView(buttons);
        setContentView(frame);
        updateButtons();
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setButtonBackFunction(int function) {
        buttonBackFunction = function;
        updateButtons();
    }

    public void setButtonNextFunction(int function) {
        buttonNextFunction = function;
        updateButtons();
    }

    public void setButtonBackVisible(boolean visible) {
        buttonBackVisible = visible;
        updateButtons();
    }

    public void setButtonNextVisible(boolean visible) {
        buttonNextVisible = visible;
        updateButtons();
    }

    public void setButtonCtaVisible(boolean visible) {
        buttonCtaVisible = visible;
        updateButtons();
    }

    public void setButtonCtaTintMode(int tintMode) {
        buttonCtaTintMode = tintMode;
        updateButtons();
    }

    public boolean addSlide(Slide slide) {
        boolean added = slides.add(slide);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateButtons();
        return added;
    }

    public Slide getSlide(int index) {
        return slides.get(index);
    }

    public void addOnNavigationBlockedListener(OnNavigationBlockedListener listener) {
        navigationBlockedListeners.add(listener);
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    private void notifyNavigationBlocked(int index, int direction) {
        for (OnNavigationBlockedListener listener : navigationBlockedListeners) {
            listener.onNavigationBlocked(index, direction);
        }
    }

    /** Goes one slide on, or finishes on the last; a slide that can't be left yet blocks it. */
    private boolean nextSlide() {
        if (slides.isEmpty()) {
            return false;
        }
        if (!slides.get(position).canGoForward()) {
            notifyNavigationBlocked(position, OnNavigationBlockedListener.DIRECTION_FORWARD);
            return false;
        }
        if (position < slides.size() - 1) {
            pager.setCurrentItem(position + 1);
            return true;
        }
        if (buttonNextFunction == BUTTON_NEXT_FUNCTION_NEXT_FINISH) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        return false;
    }

    private void onNextButton() {
        nextSlide();
    }

    private void onBackButton() {
        if (buttonBackFunction == BUTTON_BACK_FUNCTION_SKIP) {
            // skip: on as far as the slides allow
            while (position < slides.size() - 1 && nextSlide()) {
                // moved one slide
            }
        } else if (position > 0) {
            if (slides.get(position).canGoBackward()) {
                pager.setCurrentItem(position - 1);
            } else {
                notifyNavigationBlocked(position, OnNavigationBlockedListener.DIRECTION_BACKWARD);
            }
        }
    }

    /** On a slide that asks for permissions the call-to-action asks for them; otherwise it gets the user started. */
    private void onCtaButton() {
        String[] permissions = currentPermissions();
        if (permissions != null) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
            return;
        }
        while (nextSlide()) {
            // on to the end, then finish
        }
    }

    private String[] currentPermissions() {
        if (slides.isEmpty() || !(slides.get(position) instanceof SimpleSlide)) {
            return null;
        }
        return ((SimpleSlide) slides.get(position)).getPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateButtons();
    }

    private void updateButtons() {
        if (buttonNext == null) {
            return;
        }
        boolean last = slides.isEmpty() || position >= slides.size() - 1;
        // Labels here are text symbols, where the library's buttons show icons for next, finish,
        // back and skip.
        buttonNext.setText(last && buttonNextFunction == BUTTON_NEXT_FUNCTION_NEXT_FINISH ? "\u2713" : "\u203A");
        buttonNext.setVisibility(buttonNextVisible ? View.VISIBLE : View.INVISIBLE);
        buttonBack.setText(buttonBackFunction == BUTTON_BACK_FUNCTION_SKIP ? "\u00BB" : "\u2039");
        buttonBack.setVisibility(buttonBackVisible && !last ? View.VISIBLE : View.INVISIBLE);
        boolean needsPermissions = currentPermissions() != null;
        buttonCta.setText(needsPermissions ? "Grant permissions" : "Get started");
        buttonCta.setVisibility(buttonCtaVisible || needsPermissions ? View.VISIBLE : View.GONE);
        // Only the call-to-action button takes the slide's colour here; the library also tints the
        // activity's background with it and blends the colours between slides.
        if (!slides.isEmpty()) {
            int color = ContextCompat.getColor(this, slides.get(position).getBackgroundDark() != 0
                    ? slides.get(position).getBackgroundDark() : slides.get(position).getBackground());
            if (buttonCtaTintMode == BUTTON_CTA_TINT_MODE_TEXT) {
                buttonCta.setTextColor(color);
            } else {
                buttonCta.setBackgroundColor(color);
            }
        }
    }
}
