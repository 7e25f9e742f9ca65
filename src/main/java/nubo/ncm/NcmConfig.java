package nubo.ncm;

import android.content.Context;

import app.flow.SmsCodeHolder;

public final class NcmConfig {

    public static NcmConfig instance = null;

    public final String packageName;
    public final Context context;

    public String registrationId = null;
    public SmsCodeHolder listener = null;

    /**
     * Id the app registers with at the NCM app (extra "appID"). The NCM app sends it back with
     * every event, and the receivers accept only events whose appID is this package name.
     */
    public final String appId;

    /**
     * Class name of the service the NCM app starts to deliver events (extra "serviceClass").
     */
    public String serviceClass = null;

    public NcmConfig(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        // Matches the receivers' check, which compares the incoming appID with packageName.
        this.appId = this.packageName;
    }

    /**
     * The first Context given wins. Later calls return that instance whatever context they pass.
     */
    public static NcmConfig getInstance(Context context) {
        if (instance == null) {
            instance = new NcmConfig(context);
        }
        return instance;
    }
}
