package app.adapter;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Holds a coroutine scope shared across the whole process.
 */
public abstract class ApplicationScope {
   /**
    * Built once when the class loads. This class never cancels it, so work launched in it can run
    * for the life of the process.
    */
   public static final CoroutineScope scope;

   static {
      scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
   }

   public static final CoroutineScope getScope() {
      return scope;
   }
}
