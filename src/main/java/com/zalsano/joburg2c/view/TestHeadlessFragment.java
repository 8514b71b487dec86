/*
 * Fragment without a view that calls setRetainInstance(true), so the same instance is kept when
 * the activity is re-created, for example on rotation.
 */
package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class TestHeadlessFragment extends Fragment {

    public static TestHeadlessFragment newInstance() {
        return new TestHeadlessFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }
}
