/*
 * Gives fragments guarded register and unregister calls on the default EventBus; the isRegistered
 * flag turns repeated calls into no-ops, so a fragment is not registered twice or unregistered
 * when it is not registered.
 */
package com.cydelia.smartconnect.fragment;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends Fragment {

    public boolean isRegistered = false;

    public void registerEventBus() {
        if (!isRegistered) {
            EventBus.getDefault().register(this);
            isRegistered = true;
        }
    }

    public void unregisterEventBus() {
        if (isRegistered) {
            EventBus.getDefault().unregister(this);
            isRegistered = false;
        }
    }
}
