/*
 * Lists selected media items as thumbnails loaded with Coil, marking video items with an icon and
 * outlining the one selected position. The adapter keeps its own list of the items plus
 * selectedPosition, where -1 means none. addItem selects the new item, and removeItem shifts or
 * clears the selection so it keeps pointing at the same item. Clicks go to an ItemClickListener
 * handed to each holder on bind.
 */
package com.jalnevik.coincola.ui.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import coil.Coil;
import coil.request.ImageRequest;

import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.common.MaterialBean;
import com.jalnevik.coincola.support.base.RecyclerViewBaseHolder;
import com.jalnevik.coincola.view.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class PreviewPhotoSelectAdapter extends RecyclerView.Adapter<PreviewPhotoSelectAdapter.PhotoViewHolder> {

    /**
     * Filled by copying the constructor's list, so later changes to that list don't show here;
     * getItems returns this live list, not a copy.
     */
    private final ArrayList<MaterialBean> items = new ArrayList<>();

    private ItemClickListener itemClickListener;

    /**
     * Index of the highlighted item, or -1 when nothing is selected.
     */
    private int selectedPosition = -1;
    private final Context context;

    public PreviewPhotoSelectAdapter(Context context, List<MaterialBean> selectedMaterials) {
        this.context = context;
        items.addAll(selectedMaterials);
    }

    public void addItem(MaterialBean materialSelected) {
        items.add(materialSelected);
        // The added item becomes selected; for example, with three items the new one lands at
        // index 3. notifyDataSetChanged redraws all rows so the old highlight is cleared too.
        selectedPosition = items.size() - 1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArrayList<MaterialBean> getItems() {
        return items;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder photoViewHolder, int position) {

        MaterialBean bean = items.get(position);
        // fileType 1 shows the video badge; any other value hides it, which also resets the badge
        // on recycled holders.
        if (bean.fileType == 1) {
            photoViewHolder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            photoViewHolder.videoIcon.setVisibility(View.GONE);
        }

        // The dark placeholder fills the image until Coil loads the file URI into the holder's
        // ImageView.
        ImageRequest request = new ImageRequest.Builder(context)
                .placeholder(new ColorDrawable(ContextCompat.getColor(context, R.color.dark_9)))
                .data(bean.fileUri).target(photoViewHolder.image)
                .build();
        //使用request开始执行
        Coil.imageLoader(context).enqueue(request);

        if (selectedPosition == position) {
            photoViewHolder.itemView.setBackgroundResource(R.drawable.shape_frame_round_hollow_blue);
        } else {
            photoViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        photoViewHolder.setItemClickListener(itemClickListener);
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preivew_photo_select, parent, false);
        return new PhotoViewHolder(view);
    }

    public void removeItem(MaterialBean materialBean) {
        // The index is taken before removal so the selection can be adjusted: with selection at 3,
        // removing index 1 moves it to 2, removing index 3 clears it, and removing a later item
        // leaves it. An item not in the list gives -1 and leaves the selection unchanged.
        int indexOf = items.indexOf(materialBean);
        items.remove(materialBean);
        if (indexOf == selectedPosition) {
            selectedPosition = -1;
        } else if (indexOf >= 0 && indexOf < selectedPosition) {
            selectedPosition--;
        }
        notifyItemRemoved(indexOf);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Not checked against the list size; -1 clears the highlight, and every row is redrawn.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    static class PhotoViewHolder extends RecyclerViewBaseHolder {
        ImageView image;
        ImageView videoIcon;

        PhotoViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_photo);
            videoIcon = itemView.findViewById(R.id.iv_video);
        }
    }
}
