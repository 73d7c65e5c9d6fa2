package com.welteren.module.fragment;

import android.support.v4.app.Fragment;

/**
 * Plain base for the registration pages; they build their own views in onCreateView.
 */
public class BaseFragment extends Fragment {
}
