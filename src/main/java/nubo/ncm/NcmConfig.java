package nubo.ncm;

import android.content.Context;

import app.flow.SmsCodeHolder;

public final class NcmConfig {

    public static NcmConfig instance = null;

    public final String packageName;
    public final Context context;

    public String registrationId = null;
    public SmsCodeHolder listener = null;

    public NcmConfig(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }

    public static NcmConfig getInstance(Context context) {
        if (instance == null) {
            instance = new NcmConfig(context);
        }
        return instance;
    }
}
