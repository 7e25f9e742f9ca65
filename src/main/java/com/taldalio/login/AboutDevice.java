/*
 * Screen that lists device and app details as title/text rows in a ListView. onCreate builds the
 * rows in a fixed order. It skips rows hidden by boolean resources (app ID, IP, management URL),
 * the user row when there is no email or hideNuboApp is set, and the native architecture row when
 * reading it fails. AboutDeviceAdapter renders the list, long clicks go to
 * CopyItemLongClickListener, and back simply finishes the activity.
 */
package com.taldalio.login;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ListView;

import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.media.GstControl;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.ArrayList;

import app.client.support2.GeneralUtils;

import app.flow.CopyItemLongClickListener;
import app.flow.LinkItem;

public class AboutDevice
        extends NuboActivity
{
    /**
     * Filled only in onCreate, and this same list is handed to the adapter, so row order equals
     * insertion order.
     */
    public final ArrayList<LinkItem> items = new ArrayList<LinkItem>();

    /**
     * True for the "privateFone" flavor, which skips the screen background setup below.
     */
    public boolean isPrivateFone = false;

    public ListView listView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NuboParams params = NuboParams.getInstance();
        // clientFlavor is dereferenced here, so it must be set before this screen opens.
        if (params.clientFlavor.equals("privateFone")) {
            isPrivateFone = true;
        }
        setContentView(R.layout.about_device_layout);

        // On extra-large screens the requested orientation is cleared so the system chooses;
        // otherwise it is left as set.
        if (ClientApp.isXlarge) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // Converts 17 dp to pixels; e.g. 34 px at density 2.0. The value is not used afterward.
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17.0F, getResources().getDisplayMetrics());


        if (!isPrivateFone) {
            GeneralUtils.setScreenBackground(findViewById(R.id.vkLayout));
        }
        LinkItem versionItem = new LinkItem();
        versionItem.title = getResources().getString(R.string.version);
        // Rendered as "name (code)"; for example, name 1.0 and code 5 give "1.0 (5)".
        versionItem.text = ClientApp.versionName + " (" + ClientApp.versionCode + ")";
        this.items.add(versionItem);
        if (!getResources().getBoolean(R.bool.nuboSettingsHideAppID)) {
            LinkItem appID = new LinkItem();
            appID.title = getResources().getString(R.string.appID);
            appID.text = ClientApp.packageName;
            this.items.add(appID);
        }
        LinkItem libVersionItem = new LinkItem();
        libVersionItem.title = getResources().getString(R.string.lib_version);
        libVersionItem.text = (ClientApp.libVersion + " (" + ClientApp.libBuild + ")");
        this.items.add(libVersionItem);

        LinkItem imeiItem = new LinkItem();
        imeiItem.title = getResources().getString(R.string.imei);
        imeiItem.text = NuboParams.getInstance().getStoredDeviceId();
        this.items.add(imeiItem);

        LinkItem androidVersionItem = new LinkItem();
        androidVersionItem.title = getResources().getString(R.string.android_versiom);
        androidVersionItem.text = Build.VERSION.RELEASE;
        this.items.add(androidVersionItem);

        LinkItem archItem = new LinkItem();
        archItem.title = getResources().getString(R.string.native_arch);
        // The row is added only if the call succeeds. Catching LinkageError as well means a native
        // library that can't be loaded drops this row instead of crashing the screen.
        try {
            archItem.text = GstControl.getNativeArch();
            this.items.add(archItem);
        } catch (Exception | LinkageError e) {
            Log.e("nubo.AboutDevice", "Unable to get native architecture",e);
        }
        LinkItem modelItem = new LinkItem();
        modelItem.title = getResources().getString(R.string.model);
        modelItem.text = Build.MODEL;
        this.items.add(modelItem);

        if (!getResources().getBoolean(R.bool.nuboSettingsHideIP)) {
            LinkItem ipItem = new LinkItem();
            ipItem.title = getResources().getString(R.string.ip_address);
            ipItem.text = GeneralUtils.getIpAddress();
            this.items.add(ipItem);
        }
        String email = NuboParams.getInstance().getVirtualEmail();
        // The user row needs a non-null, non-empty email and hideNuboApp false.
        if ((email != null) && (!email.isEmpty()) && (!NuboParams.getInstance().hideNuboApp)) {
            LinkItem userItem = new LinkItem();
            userItem.title = getResources().getString(R.string.userName);
            userItem.text = email;
            this.items.add(userItem);
        }
        if (!getResources().getBoolean(R.bool.nuboSettingsHideManagementURL)) {
            LinkItem serverItem = new LinkItem();
            serverItem.title = getResources().getString(R.string.managment_server);
            serverItem.text = NuboParams.getInstance().getMgmtUrl();
            this.items.add(serverItem);
        }
        LinkItem privacyItem = new LinkItem();
        privacyItem.title = getResources().getString(R.string.privacy_and_terms);
        privacyItem.text = getResources().getString(R.string.view_privacy);
        // This is the only row given a url.
        privacyItem.url = "https://vendor.example/privacy-terms";
        this.items.add(privacyItem);

        AboutDeviceAdapter adapter = new AboutDeviceAdapter(this, this, this.items);


        listView = ((ListView)findViewById(R.id.aboutLV));
        listView.setAdapter(adapter);

        // Long clicks on any row go to CopyItemLongClickListener, which receives this activity.
        listView.setOnItemLongClickListener(new CopyItemLongClickListener(this));
    }


    public void onBackPressed()
    {
        // Back only finishes this screen and opens no other.
        finish();
    }

    public void onPause()
    {
        super.onPause();
    }
}
