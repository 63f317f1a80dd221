/*
 * Creates a ViewBinding of type VB when the fragment's view is created and returns its root as
 * that view. It drops the binding in onDestroyView, so getBinding is null outside the view's
 * lifetime.
 */
package com.jalnevik.coincola.support.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * Description: 使用ViewBinding的BaseFragment基类
 */
@Deprecated
public abstract class BaseBindingFragment<VB extends ViewBinding> extends BaseFragment {
    private VB binding;

    public VB getBinding() {
        return binding;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        binding = ViewBindingsKt.inflateFragmentBinding(this, getLayoutInflater(), container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Clearing the binding lets the destroyed view hierarchy be released. Subclass code after
        // super.onDestroyView() sees null.
        binding = null;
        super.onDestroyView();
    }
}
