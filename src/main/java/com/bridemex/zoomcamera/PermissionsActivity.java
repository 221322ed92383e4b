package com.bridemex.zoomcamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks for the camera permission that MainActivity needs. Once it is granted the camera screen
 * starts again; when it is refused a message says why the camera can't open.
 */
public class PermissionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 1 is never checked in the result below; only the first entry of
        // grantResults decides.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is interrupted, and that counts as a refusal
        // here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The camera screen is started afresh rather than handed a result.
            startActivity(new Intent(this, MainActivity.class));
        } else {
            Toast.makeText(this, R.string.camera_permission, Toast.LENGTH_LONG).show();
        }
        // The screen closes after either answer, so it never stays on the back stack.
        finish();
    }
}
