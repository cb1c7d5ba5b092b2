/*
 * Shows the app version and pattern version from BankUtil with an exit button, after making sure
 * the required permissions are held. When BankUtil.hasPermissions is false, PermissionActivity is
 * started for a result with permissionRequestCode; onActivityResult then refreshes both texts if
 * the permissions are now held, or closes the screen if not. pendingIntent, when non-null, is
 * started and the screen closed once permissions are confirmed.
 */
package kr.co.ralrorel.bank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends Activity {
    TextView appVersionText;
    TextView patternVersionText;

    Context hostContext;
    TextView exitButton;
    private Intent pendingIntent = null;
    /**
     * Set to 7441 in the constructor and matched in onActivityResult; results with other request
     * codes are ignored there.
     */
    private final int permissionRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.activity_info);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            hostContext = this;
            super.onCreate(savedInstanceState);

        } catch (IllegalStateException ex) {

        }

        appVersionText = findViewById(R.id.txtAppVersion);
        patternVersionText = findViewById(R.id.txtPatternVersion);

        exitButton = findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        appVersionText.setText("앱 버전 : " + BankUtil.getAppVersion(this));
        patternVersionText.setText("패턴 버전 : " + BankUtil.getPatternVersion(this));




        if(!BankUtil.hasPermissions(this)){
            Intent perIntent = new Intent(this, PermissionActivity.class);
            startActivityForResult(perIntent, permissionRequestCode);
        }else {
            if (pendingIntent != null) {
                startActivity(pendingIntent);
                finish();
            }
        }

    }


    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Orientation requests are dropped only on API level 26; every other level passes them to
        // the framework, including the portrait request made in onCreate.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }


    public InfoActivity() {

        permissionRequestCode = 7441;
    }

    @Override
    protected void onResume() {
       super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == permissionRequestCode) {
            if(BankUtil.hasPermissions(this)){
                appVersionText.setText("앱 버전 : " + BankUtil.getAppVersion(this));
                patternVersionText.setText("패턴 버전 : " + BankUtil.getPatternVersion(this));

                if(pendingIntent != null){
                    startActivity(pendingIntent);
                    finish();
                }

            }else {
                // Permissions still missing after PermissionActivity returns: the screen closes.
                finish();
            }
        }
    }
}
