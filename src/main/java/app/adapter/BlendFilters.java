/*
 * Creates a BlendModeColorFilter that tints with one colour using the given blend mode.
 */
package app.adapter;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class BlendFilters {
   public static BlendModeColorFilter createBlendFilter(int color, BlendMode mode) {
      return new BlendModeColorFilter(color, mode);
   }
}
