/*
 * Binds PetVO rows into item_pet and forwards row clicks and long clicks, with the holder, to one
 * OnPetItemClickListener, which finds the pet by position. The photo goes through the shared
 * ImageLoader. It gets either the pet's avatar URL made absolute or a drawable URI for the default
 * pet image.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welneto.maomao.R;
import com.welneto.maomao.model.PetVO;
import com.welneto.maomao.util.AppUtils;

import java.util.List;

/**
 * Pet rows: photo, name, type and breed. A click opens the pet, a long click selects it.
 */
public class PetListAdapter extends RecyclerView.Adapter<PetListAdapter.PetHolder> {

    public interface OnPetItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<PetVO> pets;
    private OnPetItemClickListener listener;

    public PetListAdapter(Context context, List<PetVO> pets) {
        this.context = context;
        this.pets = pets;
    }

    public void setOnPetItemClickListener(OnPetItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return pets.size();
    }

    @Override
    public PetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PetHolder(LayoutInflater.from(context).inflate(R.layout.item_pet, parent, false));
    }

    @Override
    public void onBindViewHolder(PetHolder holder, int position) {
        PetVO pet = pets.get(position);
        // A URI is passed even when there is no avatar, so a reused row always gets a new image
        // instead of keeping the previous pet's photo.
        ImageLoader.getInstance().displayImage(pet.getAvatar() == null
                ? AppUtils.drawableUri(R.drawable.img_avatar_pet_default)
                : AppUtils.toAbsoluteUrl(pet.getAvatar().getUri()), holder.avatar);
        holder.name.setText(pet.getNickname());
        // A missing type or breed becomes an empty string inside the pet_type_breed format rather
        // than the text null.
        holder.breed.setText(context.getString(R.string.pet_type_breed,
                pet.getType() == null ? "" : pet.getType().getDesc(),
                pet.getBreed() == null ? "" : pet.getBreed().getDesc()));
    }

    public class PetHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView avatar;
        final TextView name;
        final TextView breed;

        PetHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imgview_pet_avatar);
            name = itemView.findViewById(R.id.txtview_pet_nick_name);
            breed = itemView.findViewById(R.id.txtview_pet_breed);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, this);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false without a listener, so the long press is left unconsumed; otherwise
            // the listener's own answer is returned.
            return listener != null && listener.onItemLongClick(v, this);
        }
    }
}
