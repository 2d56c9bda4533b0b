// Stand-in for AndroidX AppCompat's AppCompatActivity (no registry reached here serves AndroidX).
// Only what this app's activities call, on top of the platform's android.app.Activity and its
// action bar.
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity
import android.view.MenuItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

open class AppCompatActivity : Activity() {

    /** The coroutine scope that androidx.lifecycle.lifecycleScope hands out; cancelled in onDestroy. */
    val activityScope: CoroutineScope = MainScope()

    val supportActionBar: ActionBar? get() = actionBar

    /** Up in the action bar; false lets the platform go on. */
    open fun onSupportNavigateUp(): Boolean = false

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        (item.itemId == android.R.id.home && onSupportNavigateUp()) || super.onOptionsItemSelected(item)

    override fun onDestroy() {
        activityScope.cancel()
        super.onDestroy()
    }
}
