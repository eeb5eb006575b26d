/*
 * Base fragment that inflates a layout chosen by a subclass, finds the YouzanBrowser in it by a
 * subclass-supplied id, and ties that browser to the fragment lifecycle. viewCreated tracks
 * whether the view currently exists, so getBrowser returns null between onDestroyView and the next
 * onCreateView. The browser itself is destroyed only on re-creation or in onDestroy.
 */
package com.example.flu_youzan_service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.youzan.androidsdkx5.YouzanBrowser;

public abstract class WebViewFragment extends Fragment {

    public YouzanBrowser browser;
    public boolean viewCreated;

    public abstract int getLayoutId();
    public abstract int getBrowserId();

    /**
     * Reports the press as unhandled, so the hosting activity runs its normal back behaviour
     * unless a subclass overrides this.
     */
    public boolean onBackPressed(){
        return false;
    }

    public YouzanBrowser getBrowser() {
        return viewCreated ? browser : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A browser left from an earlier view is destroyed before the new layout replaces it.
        if (browser != null) {
            browser.destroy();
        }
        View view = inflater.inflate(getLayoutId(), container, false);
        browser = view.findViewById(getBrowserId());
        viewCreated = true;
        return view;
    }

    @Override
    public void onDestroy() {
        if (browser != null) {
            browser.destroy();
            browser = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        browser.onResume();
        super.onResume();
    }
}
