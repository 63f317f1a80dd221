/*
 * Binds a private item list to RecyclerView rows built from view bindings. setItems replaces the
 * whole list and redraws every row. onCreateViewHolder passes a LayoutInflater to the subclass's
 * factory for the view type, and onBindViewHolder hands each holder its item and position.
 */
package com.jalnevik.coincola.support.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are view-binding holders: a subclass makes the holder for a view type
 * and the holder draws its item.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseListAdapter.BaseViewHolder<T, ?>> {

    /**
     * This is the adapter's own copy, so later changes to the list given to setItems are not seen
     * until it is called again.
     */
    private final List<T> items = new ArrayList<>();

    public void setItems(List<T> list) {
        items.clear();
        items.addAll(list);
        // The whole list is redrawn, so there are no per-row change animations.
        notifyDataSetChanged();
    }

    @Nullable
    public T getItem(int position) {
        // Returns null rather than throwing when the position is out of range, for example -1 or
        // items.size().
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    public abstract BaseViewHolder<T, ? extends ViewBinding> onCreateViewHolder(int viewType, @NonNull LayoutInflater inflater, @NonNull ViewGroup parent);

    @NonNull
    @Override
    public BaseViewHolder<T, ?> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return onCreateViewHolder(viewType, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder<T, ?> holder, int position) {
        // No bounds check is made here, because RecyclerView binds only positions below
        // getItemCount.
        holder.bind(items.get(position), position);
    }

    public abstract static class BaseViewHolder<T, VB extends ViewBinding> extends RecyclerView.ViewHolder {
        @NonNull
        public final VB binding;

        public BaseViewHolder(@NonNull VB binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public abstract void bind(T data, int position);
    }
}
