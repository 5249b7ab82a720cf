/*
 * Shows one image full screen, loaded by Glide from the "image" string in the launching intent's
 * "bundle" extra, with the system bars hidden until the user swipes them in. Before loading,
 * onCreate reads the shared preferences to pick the task color shown in the recents screen. It
 * uses the dynamic color when the dynamic palette switch is on and the device runs API 31 or
 * later, and otherwise the themeColors entry indexed by the stored ingress_faction number.
 * exitFullScreenImage takes a View so it can serve as a click callback, and closes the screen.
 */
package net.dalsaro.intellox.ui.activities;

import com.bumptech.glide.request.RequestOptions;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;

import java.util.Objects;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import net.dalsaro.intellox.R;

import app.theme.ThemeLists;

public final class FullScreenImage extends Activity {
    /**
     * Exit fullscreen mode by returning to last activity
     *
     * @param ignoredView - view activated from
     */
    public final void exitFullScreenImage(final View ignoredView) {
        // Runs the reverse shared-element transition when the activity was started with one, and
        // otherwise behaves like finish().
        finishAfterTransition();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated with the FullScreenImg style.
        setTheme(R.style.FullScreenImg);
        setContentView(R.layout.fullscreenimage);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen insets, so the image can
        // draw where the hidden bars would be.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean useDynamicColor = mPrefs.getBoolean("dynamic_color_palette", false);
        String ingressFaction = mPrefs.getString("ingress_faction", null);
        // A missing ingress_faction preference throws NullPointerException here, and a non-numeric
        // one makes parseInt throw, so the preference must already hold a number string.
        Objects.requireNonNull(ingressFaction);
        final int themeIndex = Integer.parseInt(ingressFaction);
        // An index above the highest one ThemeLists reports is written back as "1" and used for
        // this screen too. For example, a stored "40" with a lower maximum becomes "1", which
        // selects R.color.colorPrimary below.
        if (themeIndex > new ThemeLists().getMaxThemeIndex()) {
            final SharedPreferences.Editor mEditor = mPrefs.edit();
            mEditor.putString("ingress_faction", "1");
            mEditor.apply();
            ingressFaction = "1";
        }

        // Glide shows this drawable while the image loads; R.drawable.ingress is used when no flag
        // image was stored.
        int flagImageInt = mPrefs.getInt("flagImageInt", R.drawable.ingress);
        final Bitmap mIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.intellox);

        // Indexed directly by the ingress_faction number, so the entry order must follow the theme
        // numbering.
        final int[] themeColors = {
                0, R.color.colorPrimary, R.color.colorPrimary_ENL,
                R.color.colorPrimary_RES, R.color.colorPrimary_RED,
                R.color.colorPrimary_PINK, R.color.colorPrimary_PURPLE,
                R.color.colorPrimary_DEEPPURPLE, R.color.colorPrimary_INDIGO,
                R.color.colorPrimary_BLUE, R.color.colorPrimary_BLUE,
                R.color.colorPrimary_CYAN, R.color.colorPrimary_TEAL,
                R.color.colorPrimary_GREEN, R.color.colorPrimary_GREEN,
                R.color.colorPrimary_LIMEGREEN, R.color.colorPrimary_YELLOW,
                R.color.colorPrimary_AMBER, R.color.colorPrimary_ORANGE,
                R.color.colorPrimary_DEEPORANGE, R.color.colorPrimary_BROWN,
                R.color.colorPrimary_GREY, R.color.colorPrimary_BLUEGREY,
                R.color.colorPrimary_SYNTHWAVE};

        // Both the preference and API 31 are required; on older devices the preference is ignored
        // and the faction color is used.
        if (useDynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setTaskDescription(new ActivityManager.TaskDescription(
                    null,
                    mIcon, ContextCompat.getColor(getApplicationContext(),
                    R.color.colorPrimary_DYNAMIC)));
        } else {
            setTaskDescription(new ActivityManager.TaskDescription(
                    null,
                    mIcon, ContextCompat.getColor(getApplicationContext(),
                    themeColors[Integer.parseInt(ingressFaction)])));
        }

        final ConstraintLayout mLayout = findViewById(
                R.id.constraintLayout);
        // Drawing edge to edge together with hiding the bars lets the image fill the screen; a
        // swipe at an edge shows the bars only briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), mLayout);
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController
                .setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // The caller must supply a "bundle" extra holding an "image" string, which Glide receives
        // as its load model.
        final Bundle bundle = getIntent().getBundleExtra("bundle");
        assert bundle != null;
        final String uri = bundle.getString("image");
        final ImageView imageView = findViewById(R.id.imgDisplay);
        // Glide is bound to the application context, so the request is not tied to this activity's
        // lifecycle. The image is fitted inside the view without cropping, memory caching stays
        // on, disk caching is left to Glide's automatic strategy, and with no animation the image
        // replaces the placeholder at once.
        Glide.with(getApplicationContext()).load(uri)
                .apply(RequestOptions.placeholderOf(flagImageInt))
                .apply(RequestOptions.centerInsideTransform())
                .apply(RequestOptions.skipMemoryCacheOf(false))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                .apply(RequestOptions.noAnimation())
                .into(imageView);
    }
}
