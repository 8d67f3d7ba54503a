/*
 * Checks a fixed list of Android runtime permissions for one activity and asks for the ones not
 * yet granted. checkPermissions counts the missing entries and, if there are any, calls
 * requestPermissions. That call either shows a short toast, when the system says a rationale is
 * due for the first denied permission, or requests the whole list at once under the given code.
 * processPermissionsResult then reads the grant array that the activity's result callback
 * receives.
 */
package com.obvilio.vonatdroid.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class ManagePermissions(val activity: Activity, val list: List<String>, val code: Int) {
    // Check permissions at runtime
    fun checkPermissions(): Boolean {
        val permissionsCount = getMissingPermissionsCount()

        if (permissionsCount > 0) {
            requestPermissions()
            return false
        }
        return true
    }

    fun getMissingPermissionsCount() : Int {
        // Anything other than PERMISSION_GRANTED counts as missing, so the result ranges from 0 to
        // the list size.
        val missingPermissionsCount = list.count { permission -> ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED }
        return missingPermissionsCount
    }

    private fun deniedPermission(): String {
        for (permission in list) {
            val result = ContextCompat.checkSelfPermission(activity, permission)
            if (result == PackageManager.PERMISSION_DENIED) {
                return permission
            }
        }
        return ""
    }

    private fun showAlert() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Need permission(s)")
        builder.setMessage("Some permissions are required to do the task.")
        builder.setPositiveButton("OK") { dialog, which ->
            requestPermissions()
        }
        builder.setNeutralButton("Cancel", null)
        val dialog = builder.create()
        dialog.show()
    }

    fun requestPermissions() {
        // Only the first denied entry in list order decides between the toast and the request, and
        // the toast path makes no request at all.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermission())) {
            Toast.makeText(activity, "Alkalmazás engedélyek hiánya miatt bizonyos funkciók nem működnek.", Toast.LENGTH_SHORT).show()
        } else {
            ActivityCompat.requestPermissions(activity, list.toTypedArray(), code)
        }
    }

    fun processPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only if every
        // entry is granted. For example, [0, -1] sums to -1 and gives false, while an empty array
        // gives true. requestCode and permissions are not read.
        var result = 0
        if (grantResults.isNotEmpty()) {
            for (perm in grantResults) {
                result += perm
            }
        }

        if (result == 0) {
            return true
        } else {
            return false
        }
    }
}
