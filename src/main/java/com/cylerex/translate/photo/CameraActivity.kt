/*
 * Hosts CameraFragment once all camera permissions are granted. When it runs under a package other
 * than com.cylerex.translate, it first tries to hand off to that package's camera action and
 * finishes if that works. Back and volume-down presses are not handled here. They are sent as a
 * local broadcast that carries the key code, for listeners elsewhere.
 */
package com.cylerex.translate.photo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.camera.CameraFragment
import app.camera.CameraPermissions

class CameraActivity : AppCompatActivity() {

    companion object {
        private const val REQUEST_CODE = 100
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The redirect is attempted only from other packages, so the target package itself never
        // redirects to itself.
        if (packageName != "com.cylerex.translate") {
            var redirect = false
            try {
                val intent = Intent("com.cylerex.translate.CAMERA")
                intent.setPackage("com.cylerex.translate")
                // resolveActivity returns null when no activity handles the intent, and in that
                // case this activity continues with its own camera screen.
                val resolveInfo = intent.resolveActivity(packageManager)
                if (resolveInfo != null) {
                    startActivity(intent)
                    redirect = true
                }
            } catch (e: Exception) {
                // Any exception leaves redirect false, so this activity falls back to its own
                // screen.
                e.printStackTrace()
            }
            if (redirect) {
                finish()
                return
            }
        }

        setContentView(R.layout.activity_camerax)
        // Runtime permission requests exist only from API 23 onward; on older versions permissions
        // are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasAllPermissions(this)) {
                requestPermissions(CameraPermissions.permissions, REQUEST_CODE)
            }
        }
        // The fragment is added here only if the permissions are already granted; otherwise
        // onRequestPermissionsResult adds it. The isStateSaved check avoids committing after state
        // has been saved.
        if (hasAllPermissions(applicationContext) && !supportFragmentManager.isStateSaved) {
            supportFragmentManager.beginTransaction().replace(R.id.container, CameraFragment()).commitAllowingStateLoss()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == REQUEST_CODE) {
            // If any permission is still missing after the request, the activity closes.
            if (!hasAllPermissions(applicationContext)) {
                finish()
            } else {
                supportFragmentManager.beginTransaction().replace(R.id.container, CameraFragment()).commitAllowingStateLoss()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes these keys, so the default back behaviour does not run here.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val intent = Intent("key_event_action")
            intent.putExtra("key_event_extra", keyCode)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event)
    }

    /**
     * Returns false at the first permission that is not granted, and true for an empty permission
     * list.
     */
    fun hasAllPermissions(context: Context) : Boolean {
        for (permission in CameraPermissions.permissions) {
            val checkPermission = ContextCompat.checkSelfPermission(context, permission)
            if (checkPermission != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }
}
