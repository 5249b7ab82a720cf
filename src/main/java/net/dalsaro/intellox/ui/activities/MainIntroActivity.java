/*
 * Runs the first-run intro as a material-intro IntroActivity: four fixed info slides plus an
 * optional location-permission slide. Each option comes from a boolean intent extra that defaults
 * to true when missing. onCreate sets fullscreen mode, the button options, the slides and two
 * listeners. PageColorListener recolors the navigation bar to match each page, and
 * showPermissionsHint runs when the library refuses a page change. A static flag, reached through
 * the Companion holder, is set true in onResume and false in onPause, so isPermissionsFlagSet
 * reports whether the intro is currently resumed.
 */
package net.dalsaro.intellox.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;

import java.util.Objects;

import net.dalsaro.intellox.R;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;

public final class MainIntroActivity extends IntroActivity {
  /**
   * Single shared holder whose methods only read or write the static permissionsPageShown field,
   * so every instance of the activity shares one flag.
   */
  public static final Companion Companion = new Companion();

  /**
   * True between onResume and onPause, and cleared in onCreate when no permission slide is added;
   * being static, it outlives any one instance.
   */
  private static boolean permissionsPageShown;

  public static final class Companion {
    private Companion() {
    }

    // called from onPause: clears the flag
    private static void onActivityPaused(Companion $this) {
      $this.hidePermissionsFlag();
    }

    // called from onResume: sets the flag
    private static void onActivityResumed(Companion $this) {
      $this.showPermissionsFlag();
    }

    private final void hidePermissionsFlag() {
      MainIntroActivity.setPermissionsPageShown(false);
    }

    private final void showPermissionsFlag() {
      MainIntroActivity.setPermissionsPageShown(true);
    }

    /**
     * The only public way to read the flag from other classes.
     */
    public final boolean isPermissionsFlagSet() {
      return MainIntroActivity.getPermissionsPageShown();
    }
  }

  private static boolean getPermissionsPageShown() {
    return permissionsPageShown;
  }

  private static void setPermissionsPageShown(boolean fArg) {
    permissionsPageShown = fArg;
  }

  /**
   * Shows the grant-permissions snackbar and switches the navigation bar to the permissions color.
   * It does nothing unless the content view exists and activity.getSlide(position) returns
   * permissionsPage.
   */
  private static final void showPermissionsHint(final MainIntroActivity activity,
                                                final Slide permissionsPage,
                                                final Window window, final int position,
                                                final int phaseOffsetPx) {
    final View view = activity.findViewById(android.R.id.content);
    // Objects.equals(null, view) is a plain null check. The identity comparison means the hint
    // appears only for the exact slide object built in onCreate. When that slide was not added,
    // permissionsPage is null and the hint shows only if getSlide returns null.
    if ((Objects.equals(null, view)) || !(activity.getSlide(position) == permissionsPage)) {
      return;
    }
    Snackbar.make(view, R.string.label_grant_permissions, Snackbar.LENGTH_LONG).show();
    // Uses the same permissions color that PageColorListener applies to page 4.
    window.setNavigationBarColor(ContextCompat.getColor(
            activity.getApplicationContext(),
            R.color.color_permissions));
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {

    final Intent intent = getIntent();
    // Every extra defaults to true, so an intent with no extras gives the full intro with all
    // buttons, scrolling and the permission slide.
    boolean extraFullscreen = intent.
            getBooleanExtra("net.dalsaro.intellox.EXTRA_FULLSCREEN", true);
    boolean extraScrollable = intent.
            getBooleanExtra("net.dalsaro.intellox.EXTRA_SCROLLABLE", true);
    boolean extraPermissions = intent.
            getBooleanExtra("net.dalsaro.intellox.EXTRA_PERMISSIONS", true);
    boolean extraShowBack = intent.
            getBooleanExtra("net.dalsaro.intellox.EXTRA_SHOW_BACK", true);
    boolean extraShowNext = intent.
            getBooleanExtra("net.dalsaro.intellox.EXTRA_SHOW_NEXT", true);
    boolean extraSkipEnabled = intent.
            getBooleanExtra("net.dalsaro.intellox.EXTRA_SKIP_ENABLED", true);
    boolean extraFinishEnabled = intent.
            getBooleanExtra("net.dalsaro.intellox.EXTRA_FINISH_ENABLED", true);
    boolean extraGetStartedEnabled = intent.
            getBooleanExtra("net.dalsaro.intellox.EXTRA_GET_STARTED_ENABLED", true);

    // Make full screen
    setFullscreen(extraFullscreen);

    super.onCreate(savedInstanceState);

    // Each extra chooses between the library's two function codes for its button: 2 when the extra
    // is on, 1 when it is off.
    setButtonBackFunction(extraSkipEnabled ? 2 : 1);
    setButtonNextFunction(extraFinishEnabled ? 2 : 1);
    setButtonBackVisible(extraShowBack);
    setButtonNextVisible(extraShowNext);
    setButtonCtaVisible(extraGetStartedEnabled);
    setButtonCtaTintMode(2);

    final Window window = getWindow();
    // Copied into final locals so the navigation-blocked lambda below can capture them.
    final MainIntroActivity activity = this;

    // set the navigation bar
    window.setNavigationBarColor(ContextCompat.getColor(
            this.getApplicationContext(),
            R.color.color_material_metaphor));

    // Add pages
    addSlide(new SimpleSlide.Builder()
            .title(R.string.title_material_metaphor)
            .description(R.string.description_material_metaphor)
            .image(R.drawable.intellox_full)
            .background(R.color.color_material_metaphor)
            .backgroundDark(R.color.color_dark_material_metaphor)
            .scrollable(extraScrollable)
            .canGoBackward(false)
            .build());

    // Background and dark background are swapped compared with the other slides; PageColorListener
    // uses color_dark_material_bold for this page to match.
    addSlide(new SimpleSlide.Builder()
            .title(R.string.title_material_bold)
            .description(R.string.description_material_bold)
            .image(R.drawable.favorite)
            .background(R.color.color_dark_material_bold)
            .backgroundDark(R.color.color_material_bold)
            .scrollable(extraScrollable)
            .canGoBackward(true)
            .build());

    addSlide(new SimpleSlide.Builder()
            .title(R.string.title_material_motion)
            .description(R.string.description_material_motion)
            .image(R.drawable.intel)
            .background(R.color.color_material_motion)
            .backgroundDark(R.color.color_dark_material_motion)
            .scrollable(extraScrollable)
            .canGoBackward(true)
            .build());

    addSlide(new SimpleSlide.Builder()
            .title(R.string.title_material_shadow)
            .description(R.string.description_material_shadow)
            .image(R.drawable.tos)
            .background(R.color.color_material_shadow)
            .backgroundDark(R.color.color_dark_material_shadow)
            .scrollable(extraScrollable)
            .canGoBackward(true)
            .build());

    // Declared final and assigned in both branches so the lambda can capture it.
    final Slide permissionsPage;

    // When added, the permission slide is fifth (index 4), the position PageColorListener maps to
    // the permissions color. It requests fine location through the slide's permissions option.
    if (extraPermissions) {
      permissionsPage = new SimpleSlide.Builder()
              .title(R.string.title_permissions)
              .description(R.string.description_permissions)
              .image(R.drawable.permission)
              .background(R.color.color_permissions)
              .backgroundDark(R.color.color_dark_permissions)
              .scrollable(extraScrollable)
              .canGoBackward(true)
              .permissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION})
              .build();
      addSlide(permissionsPage);
    } else {
      // Without the slide, the shared flag is reset here; onResume sets it true again once the
      // activity resumes.
      permissionsPageShown = false;
      permissionsPage = null;
    }

    // Called with the page index when the library refuses a page change; showPermissionsHint
    // decides whether that page is the permission slide.
    addOnNavigationBlockedListener((position, phaseOffsetPx) ->
            showPermissionsHint(activity, permissionsPage, window, position, phaseOffsetPx));
    addOnPageChangeListener(new PageColorListener(window, this));
  }

  @Override
  protected void onPause() {
    // The flag is cleared before the superclass pause runs.
    Companion.onActivityPaused(Companion);
    super.onPause();
  }

  @Override
  protected void onResume() {
    // The flag is set after the superclass resume completes, mirroring onPause.
    super.onResume();
    Companion.onActivityResumed(Companion);
  }

}
