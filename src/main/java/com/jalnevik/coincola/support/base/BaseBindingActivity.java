/*
 * Inflates a ViewBinding of type VB in onCreate through ViewBindingsKt.inflateActivityBinding and
 * makes its root the content view. Subclasses read the binding through getBinding.
 */
package com.jalnevik.coincola.support.base;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * Description: 使用ViewBinding的Activity基类
 */
@Deprecated
@SuppressLint("Registered")
public abstract class BaseBindingActivity<VB extends ViewBinding> extends BaseActivity {
    private VB binding;

    @NonNull
    public VB getBinding() {
        return binding;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated after super.onCreate, so getBinding returns null until onCreate has run.
        binding = ViewBindingsKt.inflateActivityBinding(this, getLayoutInflater());
        // This call goes through any override in a subclass, so TopBackActivity can wrap the
        // binding root.
        setContentView(binding.getRoot());
    }
}
