/*
 * Binds a list of pet shops to item_petshop rows, one row per list element. onBindViewHolder works
 * out each shop's picture, address text, rating and distance. Each holder sends clicks on its
 * whole row and on its picture to one shared listener. Holders read that listener field on every
 * click, so it can be set or replaced at any time.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneto.maomao.R;
import com.welneto.maomao.model.ImageInfoVO;
import com.welneto.maomao.model.PetShopVO;
import com.welneto.maomao.util.AppUtils;

import java.util.List;

/**
 * Pet shop rows: primary picture, name, address, rating and distance.
 */
public class PetShopListAdapter extends RecyclerView.Adapter<PetShopListAdapter.ShopHolder> {

    /**
     * Gets the clicked view, either the row or its picture, so a receiver can tell them apart, and
     * the holder whose position identifies the shop.
     */
    public interface OnPetShopItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder);
    }

    private final Context context;
    /**
     * The constructor stores the caller's list reference, so changes to it appear only after the
     * owner notifies the adapter.
     */
    private final List<PetShopVO> shops;
    private OnPetShopItemClickListener listener;

    public PetShopListAdapter(Context context, List<PetShopVO> shops) {
        this.context = context;
        this.shops = shops;
    }

    public void setOnPetShopItemClickListener(OnPetShopItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public ShopHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShopHolder(LayoutInflater.from(context).inflate(R.layout.item_petshop, parent, false));
    }

    @Override
    public void onBindViewHolder(ShopHolder holder, int position) {
        PetShopVO shop = shops.get(position);
        // Stays as the placeholder drawable unless the primary id is set, the image list is
        // non-empty and one image in it has that id.
        String imageUri = AppUtils.drawableUri(R.drawable.img_no_img_default);
        if (!AppUtils.isEmpty(shop.getPriImageId()) && !AppUtils.isListEmpty(shop.getImages())) {
            // The loop does not stop at a match, so if several images share the primary id the
            // last one is shown.
            for (ImageInfoVO image : shop.getImages()) {
                if (shop.getPriImageId().equals(image.getId())) {
                    imageUri = AppUtils.toAbsoluteUrl(image.getUri());
                }
            }
        }
        ImageLoader.getInstance().displayImage(imageUri, holder.image);
        holder.name.setText(shop.getName());
        // Null parts become empty so the text never shows "null"; region and street are joined
        // with no separator, so region "A" and a null street give "A".
        holder.address.setText((shop.getRegion() == null ? "" : shop.getRegion())
                + (shop.getStreet() == null ? "" : shop.getStreet()));
        holder.rating.setRating(shop.getAvgRating());
        // A distance of zero or less leaves the text empty instead of formatting it.
        holder.distance.setText(shop.getDistance() > 0 ? AppUtils.formatDistance(context, shop.getDistance()) : "");
    }

    public class ShopHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView name;
        final TextView address;
        final RatingBar rating;
        final TextView distance;

        ShopHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imgview_petshop_primary_img);
            name = (TextView) itemView.findViewById(R.id.petshop_name);
            address = (TextView) itemView.findViewById(R.id.petshop_addr);
            rating = (RatingBar) itemView.findViewById(R.id.petshop_avg_rating);
            distance = (TextView) itemView.findViewById(R.id.petshop_distance);
            itemView.setOnClickListener(this);
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, this);
            }
        }
    }
}
