/*
 * Shows a shop's services, one item_ps_service row each, with the description and a price put
 * through the service_price string format. Only the appointment button inside a row reports
 * clicks; taps elsewhere on the row are not passed to the listener.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welneto.maomao.R;
import com.welneto.maomao.model.PetShopSerVO;

import java.util.List;

/**
 * Services of a shop with their prices and an appointment button.
 */
public class PetShopServiceAdapter extends RecyclerView.Adapter<PetShopServiceAdapter.ServiceHolder> {

    /**
     * Gets the appointment button and the holder, whose position picks the service.
     */
    public interface OnServiceClickListener {
        void onItemClick(View v, RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<PetShopSerVO> services;
    private OnServiceClickListener listener;

    public PetShopServiceAdapter(Context context, List<PetShopSerVO> services) {
        this.context = context;
        this.services = services;
    }

    public void setOnServiceClickListener(OnServiceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @Override
    public ServiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServiceHolder(LayoutInflater.from(context).inflate(R.layout.item_ps_service, parent, false));
    }

    @Override
    public void onBindViewHolder(ServiceHolder holder, int position) {
        PetShopSerVO service = services.get(position);
        holder.desc.setText(service.getServiceDesc());
        // The price is passed as a format argument to the service_price resource, so its placement
        // and any text around it come from that string.
        holder.price.setText(context.getString(R.string.service_price, service.getServicePrice()));
    }

    public class ServiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView desc;
        final TextView price;

        ServiceHolder(View itemView) {
            super(itemView);
            desc = (TextView) itemView.findViewById(R.id.ps_service_desc);
            price = (TextView) itemView.findViewById(R.id.ps_service_price);
            // The button is looked up only to attach the listener, so the holder keeps no field
            // for it.
            itemView.findViewById(R.id.ps_service_appoint).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks that happen before a listener is set are dropped.
            if (listener != null) {
                listener.onItemClick(v, this);
            }
        }
    }
}
