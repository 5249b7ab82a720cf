/*
 * Stateless formatting helpers, reached through the shared Companion instance. It formats the
 * current time as a timestamp in the default locale and scales a byte count by powers of 1000 with
 * a unit prefix. It also splits a count of minutes into days, hours and minutes, and maps a
 * bearing to one of eight 45-degree sectors.
 */
package app.backup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class FormatUtils {

    public static final FormatHelpers Companion = new FormatHelpers(null);

    public static final class FormatHelpers {
        private FormatHelpers() {
        }

        public /*synthetic*/ FormatHelpers(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String currentTimestamp() {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());
            return formatter.format(new Date());
        }

        // Formats a numeric byte count into a short human-readable string (B, kB, MB, GB, ...)
        public final String formatBytes(long bytes) {
            // Counts below 1000, negative ones included, print as plain bytes. This also keeps
            // power at least 1 for the prefix lookup below.
            if (bytes < 1000) {
                return bytes + " B";
            }
            double value = (double) bytes;
            // power counts the whole factors of 1000. For 1500000 bytes, power is 2, the prefix is
            // M, and the output is 1.5 MB.
            int power = (int) (Math.log(value) / Math.log(1000));
            String prefix = ("" + "kMGTPE".charAt(power - 1));
            // String.format here uses the default locale, so the decimal separator follows the
            // device settings.
            return String.format("%.1f %sB", new Object[]{Double.valueOf(value / Math.pow(1000, (double) power)), prefix});
        }

        public final ArrayList splitDuration(int totalMinutes){
            ArrayList<Integer> formatted = new ArrayList();
            // For 1500 minutes the list is [1, 1, 0]: 1500/1440 is 1 day, (1500/60)%24 is 1 hour,
            // and 1500%60 is 0 minutes.
            formatted.add(totalMinutes / (24 * 60));      // days
            formatted.add((totalMinutes / 60) % 24);      // hours
            formatted.add(totalMinutes % 60);             // minutes
            return formatted;
        }

        public final int bearingToSector(int rawDegrees) {
            // Adding 22 centres each 45-degree sector on a multiple of 45. For example, 67 becomes
            // 89 and falls in sector 1, while 68 becomes 90 and falls in sector 2.
            int adjusted = rawDegrees + 22;

            int normalized;

            // Treat negatives correctly (Java % can return negative values)
            if (adjusted < 0) {
                // For an adjusted value of -10 this gives 350, which is sector 7.
                normalized = 360 - (Math.abs(adjusted) % 360);
            } else {
                normalized = adjusted % 360;
            }

            return normalized / 45;
        }

    }

}
