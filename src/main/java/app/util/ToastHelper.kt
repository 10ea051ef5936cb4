package app.util

import android.content.Context
import android.widget.Toast

object ToastHelper {
    /** Shows [string] as a short toast. */
    @JvmStatic
    fun showToast(context: Context, string: String) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
    }
}
