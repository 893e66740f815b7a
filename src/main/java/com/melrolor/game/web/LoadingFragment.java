/*
 * Fragment that shows a loading layout found by the resource name fragment_load in the app
 * package.
 */
package com.melrolor.game.web;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LoadingFragment extends Fragment {

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes instead of being recreated with the
        // activity.
        setRetainInstance(true);
    }

    /**
     * getIdentifier returns 0 when no such resource exists, and the catch also returns 0, so
     * callers get 0 in both cases.
     */
    private int getLayoutId(Context context, String name) {
        try {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            return resources.getIdentifier(name, "layout", packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(getActivity(), "fragment_load"), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
