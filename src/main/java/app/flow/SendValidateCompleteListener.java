/*
 * Defers a validation send until an asynchronous task finishes. It stores every argument of
 * LoginController.sendValidateImp and replays them unchanged when onTaskComplete fires. The
 * completed task's result object is ignored, so the call is the same whatever the task produced.
 */
package app.flow;

import android.app.Activity;

import com.taldalio.api.NuboOnTaskCompleteListener;
import com.taldalio.api.NuboParams;
import com.taldalio.login.LoginController;

import org.json.JSONObject;

public final class SendValidateCompleteListener implements NuboOnTaskCompleteListener {

    public final LoginController controller;
    public final NuboParams params;
    public final Activity activity;
    public final boolean isSilent;
    public final JSONObject[] objects;
    public final Class<?> targetClass;

    public SendValidateCompleteListener(final LoginController controller, final NuboParams params,
                                        final Activity activity, final boolean isSilent,
                                        final JSONObject[] objects,
                                        final Class<?> targetClass) {
        this.controller = controller;
        this.params = params;
        this.activity = activity;
        this.isSilent = isSilent;
        this.objects = objects;
        this.targetClass = targetClass;
    }

    @Override
    public void onTaskComplete(final Object object) {
        // Each completion triggers its own call, so a listener that fires twice sends twice.
        controller.sendValidateImp(params, activity, isSilent, objects, targetClass);
    }
}
