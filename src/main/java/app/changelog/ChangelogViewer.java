package app.changelog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.release.Release;

public final class ChangelogViewer {

    private ChangelogViewer() {
    }

    /**
     * Shows the release as a dialog in the given style: its title, then one bulleted line per
     * change. context must be able to show a window (an activity); otherwise the dialog throws
     * when shown.
     */
    public static void show(Context context, Release release, int styleRes) {
        StringBuilder text = new StringBuilder();
        for (String change : release.getChanges()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append("\u2022 ").append(change);
        }
        new AlertDialog.Builder(context, styleRes)
                .setTitle(release.getTitle())
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
