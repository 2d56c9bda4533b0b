// Stand-in for AndroidX Lifecycle's lifecycleScope (no registry reached here serves AndroidX):
// the activity's main-thread scope, cancelled when the activity is destroyed.
package androidx.lifecycle

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

val AppCompatActivity.lifecycleScope: CoroutineScope get() = activityScope
