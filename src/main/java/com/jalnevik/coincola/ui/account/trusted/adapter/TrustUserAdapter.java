/*
 * The adapter keeps its own list of users. setData replaces the list and addData appends to it,
 * and both redraw the whole list. Each row shows one user's name and trade count through the view
 * binding kept by its holder.
 */
package com.jalnevik.coincola.ui.account.trusted.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.user.SimpleUserBean;
import com.jalnevik.coincola.databinding.ItemTrustUserBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a trusting, trusted or blocked users list: each user's name and trade count.
 */
public class TrustUserAdapter extends RecyclerView.Adapter<TrustUserAdapter.Holder> {

    /**
     * addAll copies the caller's items into this list. Later changes to the caller's list do not
     * appear until setData or addData is called again.
     */
    private final List<SimpleUserBean> users = new ArrayList<>();

    public void setData(List<SimpleUserBean> list) {
        users.clear();
        addData(list);
    }

    public void addData(List<SimpleUserBean> list) {
        // A null list adds nothing but still notifies, so setData(null) empties the list.
        if (list != null) {
            users.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(ItemTrustUserBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        SimpleUserBean user = users.get(position);
        holder.binding.tvName.setText(user.name);
        holder.binding.tvTradeCount.setText(holder.itemView.getContext()
                .getString(R.string.trust_user_trade_count, user.trade_count));
    }

    static class Holder extends RecyclerView.ViewHolder {
        /**
         * The holder keeps the binding, so binding a row reuses its views without looking them up
         * again.
         */
        final ItemTrustUserBinding binding;

        Holder(ItemTrustUserBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
