// Stand-in for material-intro's SimpleSlide: a page with title, description, image and background colour, optionally asking for permissions.
package com.heinrichreimersoftware.materialintro.slide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class SimpleSlide implements Slide {

    private final Builder builder;
    private final SimpleSlideFragment fragment;

    protected SimpleSlide(Builder builder) {
        this.builder = builder;
        this.fragment = SimpleSlideFragment.newInstance(builder.title, builder.description, builder.image,
                builder.background, builder.scrollable);
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public int getBackground() {
        return builder.background;
    }

    @Override
    public int getBackgroundDark() {
        return builder.backgroundDark;
    }

    /** A slide that asks for permissions lets the user go on only once they are all granted. */
    @Override
    public boolean canGoForward() {
        Context context = fragment.getContext();
        if (builder.permissions == null || context == null) {
            return builder.permissions == null;
        }
        for (String permission : builder.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canGoBackward() {
        return builder.canGoBackward;
    }

    /** The permissions still to ask for, or null when there are none. */
    public String[] getPermissions() {
        return canGoForward() ? null : builder.permissions;
    }

    public static class Builder {
        private int title;
        private int description;
        private int image;
        private int background;
        private int backgroundDark;
        private boolean scrollable;
        private boolean canGoBackward = true;
        private String[] permissions;

        public Builder title(int titleRes) {
            this.title = titleRes;
            return this;
        }

        public Builder description(int descriptionRes) {
            this.description = descriptionRes;
            return this;
        }

        public Builder image(int imageRes) {
            this.image = imageRes;
            return this;
        }

        public Builder background(int backgroundRes) {
            this.background = backgroundRes;
            return this;
        }

        public Builder backgroundDark(int backgroundDarkRes) {
            this.backgroundDark = backgroundDarkRes;
            return this;
        }

        public Builder scrollable(boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        public Builder canGoBackward(boolean canGoBackward) {
            this.canGoBackward = canGoBackward;
            return this;
        }

        public Builder permissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public SimpleSlide build() {
            if (background == 0) {
                throw new IllegalArgumentException("You must set a background.");
            }
            return new SimpleSlide(this);
        }
    }

    public static class SimpleSlideFragment extends Fragment {
        private static final String ARGUMENT_TITLE_RES = "title_res";
        private static final String ARGUMENT_DESCRIPTION_RES = "description_res";
        private static final String ARGUMENT_IMAGE_RES = "image_res";
        private static final String ARGUMENT_BACKGROUND_RES = "background_res";
        private static final String ARGUMENT_SCROLLABLE = "scrollable";

        public static SimpleSlideFragment newInstance(int title, int description, int image, int background,
                                                      boolean scrollable) {
            Bundle arguments = new Bundle();
            arguments.putInt(ARGUMENT_TITLE_RES, title);
            arguments.putInt(ARGUMENT_DESCRIPTION_RES, description);
            arguments.putInt(ARGUMENT_IMAGE_RES, image);
            arguments.putInt(ARGUMENT_BACKGROUND_RES, background);
            arguments.putBoolean(ARGUMENT_SCROLLABLE, scrollable);
            SimpleSlideFragment fragment = new SimpleSlideFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        public SimpleSlideFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle arguments = requireArguments();
            Context context = requireContext();
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            int padding = (int) (24 * density);
            page.setPadding(padding, padding, padding, padding);
            if (arguments.getInt(ARGUMENT_IMAGE_RES) != 0) {
                ImageView image = new ImageView(context);
                image.setImageResource(arguments.getInt(ARGUMENT_IMAGE_RES));
                image.setAdjustViewBounds(true);
                page.addView(image, new LinearLayout.LayoutParams((int) (160 * density), (int) (160 * density)));
            }
            if (arguments.getInt(ARGUMENT_TITLE_RES) != 0) {
                TextView title = new TextView(context);
                title.setText(arguments.getInt(ARGUMENT_TITLE_RES));
                title.setTextSize(24);
                title.setGravity(Gravity.CENTER);
                page.addView(title);
            }
            if (arguments.getInt(ARGUMENT_DESCRIPTION_RES) != 0) {
                TextView description = new TextView(context);
                description.setText(arguments.getInt(ARGUMENT_DESCRIPTION_RES));
                description.setTextSize(16);
                description.setGravity(Gravity.CENTER);
                page.addView(description);
            }
            View root = page;
            if (arguments.getBoolean(ARGUMENT_SCROLLABLE)) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.setFillViewport(true);
                scrollView.addView(page);
                root = scrollView;
            }
            root.setBackgroundColor(ContextCompat.getColor(context, arguments.getInt(ARGUMENT_BACKGROUND_RES)));
            return root;
        }
    }
}
