package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

/**
 * Stand-in for the OpenConnect engine's permission activity: asks for VPN consent, then starts the
 * engine service with the profile named by the "&lt;package&gt;.UUID" extra.
 */
public class GrantPermissionsActivity extends Activity {
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(getPackageName() + OpenVpnService.EXTRA_UUID_SUFFIX);
        if (ProfileManager.get(uuid) == null) {
            finish();
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null)
            startActivityForResult(consent, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(getPackageName() + OpenVpnService.EXTRA_UUID_SUFFIX, uuid);
            startService(intent);
        }
        finish();
    }
}
