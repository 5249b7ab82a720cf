/*
 * Shows a changelog dialog built from a fixed title and the lines of a string resource, styled
 * with one of four changelog themes.
 */
package app.peek;

import android.content.Context;
import android.os.Build;

import net.dalsaro.intellox.R;

import app.backup.AppUtils;
import app.changelog.ChangelogViewer;
import app.release.ReleaseBuilder;

public final class ChangelogDialog {
    public static final ChangelogDialog instance = new ChangelogDialog();

    public static final void showChangelog(Context context, boolean flat, boolean dark) {
        int darkTheme = context.getResources().getConfiguration().uiMode;

        int lightStyle = R.style.CustomChangelogTheme_light;
        int darkStyle = R.style.CustomChangelogTheme_dark;

        // dark selects the dynamic-color pair only on API S or newer; older devices keep the plain
        // pair.
        if (dark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            lightStyle = R.style.CustomChangelogDynamicTheme_light;
            darkStyle = R.style.CustomChangelogDynamicTheme_dark;
        }

        try {
            // flat picks the dark style of the chosen pair, otherwise the light one.
            ChangelogViewer.show(context,
                    new ReleaseBuilder()
                            .setTitle("Version 4.5.1")
                            .setChanges(AppUtils.instance.splitLines(context.getString(R.string.changelog_lines)))
                            .build(),
                    flat ? darkStyle : lightStyle);
        } catch (IllegalStateException ise) {
            // The exception is logged and swallowed, so no dialog appears and the caller is not
            // told.
            ise.printStackTrace();
        }
    }

    private ChangelogDialog() { }
}
