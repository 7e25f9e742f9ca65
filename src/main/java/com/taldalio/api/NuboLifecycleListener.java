/*
 * Session lifecycle callbacks; beforeValidate returns false and onUserLogout does nothing unless
 * overridden.
 */
package com.taldalio.api;

public interface NuboLifecycleListener {
    default boolean beforeValidate(NuboOnTaskCompleteListener listener){
        return false;
    }

    default void onUserLogout(){}

    public void onVirtualAppExit();

    public void onNuboStart();

    public void onNuboStop();
}
