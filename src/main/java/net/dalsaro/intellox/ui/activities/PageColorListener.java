/*
 * Keeps the navigation bar color in step with the intro page the user lands on, as a ViewPager
 * listener that MainIntroActivity registers with its window. Only onPageSelected acts: it maps the
 * page index to the background color of the slide added at that position in
 * MainIntroActivity.onCreate.
 */
package net.dalsaro.intellox.ui.activities;

import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import net.dalsaro.intellox.R;

public final class PageColorListener implements ViewPager.OnPageChangeListener {

    final Window window;
    final MainIntroActivity activity;

    PageColorListener(Window window, MainIntroActivity activity) {
        this.window = window;
        this.activity = activity;
    }

    /**
     * Scroll progress and scroll-state changes leave the color alone.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

        // Indexes follow the order in which slides are added. Page 1 uses the dark bold color
        // because that slide's main background is the dark variant. Any index above 4 keeps the
        // current color.
        switch (position) {
            case 0:
                window.setNavigationBarColor(ContextCompat.getColor(
                        activity.getApplicationContext(),
                        R.color.color_material_metaphor));
                break;
            case 1:
                window.setNavigationBarColor(ContextCompat.getColor(
                        activity.getApplicationContext(),
                        R.color.color_dark_material_bold));
                break;
            case 2:
                window.setNavigationBarColor(ContextCompat.getColor(
                        activity.getApplicationContext(),
                        R.color.color_material_motion));
                break;
            case 3:
                window.setNavigationBarColor(ContextCompat.getColor(
                        activity.getApplicationContext(),
                        R.color.color_material_shadow));
                break;
            case 4:
                window.setNavigationBarColor(ContextCompat.getColor(
                        activity.getApplicationContext(),
                        R.color.color_permissions));
                break;
            default:
                break;
        }
    }
}
