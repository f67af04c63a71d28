/*
 * PermissionHelperActivity requests one permission for a caller and reports the outcome through
 * the ResultReceiver carried by the launching intent. onStart reads the extras, then either shows
 * the runtime prompt, whose answer arrives in onRequestPermissionsResult, or reports the current
 * grant state at once. Both paths send PERMISSION and GRANT_RESULT and then finish the activity.
 */
package com.fenririx.backgroundMode;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    public static class PermissionHelperActivity extends Activity {
        ResultReceiver resultReceiver;
        String permission;
        int requestCode;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Bundle bundle = new Bundle();
            bundle.putString("PERMISSION", permissions.length > 0 ? permissions[0] : this.permission);
            bundle.putInt("GRANT_RESULT", grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);

            // Forwards the callback's requestCode, and reports only the first entry because exactly
            // one permission is requested; an interrupted request comes with empty arrays and is
            // reported as denied.
            this.resultReceiver.send(requestCode, bundle);
            this.finish();

        }

        @Override
        protected void onStart() {
            super.onStart();
            this.resultReceiver = this.getIntent().getParcelableExtra("RESULT_RECEIVER");
            this.permission = this.getIntent().getStringExtra("PERMISSION");
            this.requestCode = this.getIntent().getIntExtra("REQUEST_CODE",0);

            int targetSdkVersion = this.getApplicationInfo().targetSdkVersion;
            // Runtime prompts need both the device and the app target to be API 23 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {

                int permissionValue = ContextCompat.checkSelfPermission(this, this.permission);

                Bundle bundle = new Bundle();
                bundle.putString("PERMISSION", this.permission);
                bundle.putInt("GRANT_RESULT", permissionValue);

                this.resultReceiver.send(this.requestCode, bundle);
                this.finish();
            }
        }
    }
}
