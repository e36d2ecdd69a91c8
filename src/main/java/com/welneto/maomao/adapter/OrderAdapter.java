/*
 * Binds ServiceOrderVO rows into item_order: shop name, service description, order number, arrival
 * time reformatted from the server's date string, and a localized status. The status string
 * decides whether the action bar shows and what the main button says. The cancel button, the main
 * button and the row itself all call the same OnOrderActionListener. That listener tells them
 * apart by view id and checks the status to learn whether the main button means confirm or
 * complete.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welneto.maomao.R;
import com.welneto.maomao.model.BaseOrderVO;
import com.welneto.maomao.model.ServiceOrderVO;
import com.welneto.maomao.util.DateUtils;

import java.util.List;

/**
 * Order rows with the actions the order's state allows: a submitted order can be confirmed or
 * cancelled, a confirmed one completed or cancelled, others none.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderHolder> {

    public interface OnOrderActionListener {
        void onItemClick(View v, RecyclerView.ViewHolder holder);
    }

    private final Context context;
    private final List<ServiceOrderVO> orders;
    private OnOrderActionListener listener;

    public OrderAdapter(Context context, List<ServiceOrderVO> orders) {
        this.context = context;
        this.orders = orders;
    }

    public void setOnOrderActionListener(OnOrderActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderHolder(LayoutInflater.from(context).inflate(R.layout.item_order, parent, false));
    }

    @Override
    public void onBindViewHolder(OrderHolder holder, int position) {
        ServiceOrderVO order = orders.get(position);
        // The status, number and start date all come from the base order, which each
        // ServiceOrderVO must carry.
        BaseOrderVO base = order.getBaseorder();
        String status = base.getOrderStatus();
        // The shop and service may be null; they then show as empty text.
        holder.shop.setText(order.getPetShop() == null ? "" : order.getPetShop().getName());
        holder.service.setText(order.getPsService() == null ? "" : order.getPsService().getServiceDesc());
        holder.number.setText(base.getOrderNumber());
        // The start date string must match yyyyMMdd HH:mm:ss.SSS and is shown as yyyy-MM-dd HH:mm,
        // dropping seconds and milliseconds. What an unparseable date shows depends on DateUtils.
        holder.time.setText(DateUtils.formatDate(DateUtils.parseDate(base.getStartDate(), "yyyyMMdd HH:mm:ss.SSS"),
                "yyyy-MM-dd HH:mm"));
        holder.status.setText(context.getString(R.string.order_status_text, statusText(status)));
        // Only submitted and confirmed orders keep the bar. Visibility is set both ways so a
        // reused holder does not keep an earlier order's bar.
        boolean open = "submitted".equals(status) || "confirmed".equals(status);
        holder.actions.setVisibility(open ? View.VISIBLE : View.GONE);
        // One button serves two actions: a confirmed order shows complete and a submitted one
        // shows confirm, so the click handler must check the status.
        holder.confirm.setText("confirmed".equals(status) ? R.string.btn_text_complete : R.string.btn_text_confirm);
    }

    /**
     * Maps each known status to its string resource. An unknown or null status is returned
     * unchanged.
     */
    private String statusText(String status) {
        int resId;
        if ("draft".equals(status)) {
            resId = R.string.order_status_draft;
        } else if ("submitted".equals(status)) {
            resId = R.string.order_status_submitted;
        } else if ("confirmed".equals(status)) {
            resId = R.string.order_status_confirmed;
        } else if ("completed".equals(status)) {
            resId = R.string.order_status_completed;
        } else if ("cancelled".equals(status)) {
            resId = R.string.order_status_cancelled;
        } else if ("timeout".equals(status)) {
            resId = R.string.order_status_timeout;
        } else {
            return status;
        }
        return context.getString(resId);
    }

    public class OrderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView shop;
        final TextView service;
        final TextView number;
        final TextView time;
        final TextView status;
        final View actions;
        final Button confirm;

        OrderHolder(View itemView) {
            super(itemView);
            shop = (TextView) itemView.findViewById(R.id.order_petshop_name);
            service = (TextView) itemView.findViewById(R.id.service_category);
            number = (TextView) itemView.findViewById(R.id.order_num);
            time = (TextView) itemView.findViewById(R.id.arrival_time);
            status = (TextView) itemView.findViewById(R.id.order_status);
            actions = itemView.findViewById(R.id.order_action_bar);
            confirm = (Button) itemView.findViewById(R.id.btn_confirm);
            itemView.setOnClickListener(this);
            // The confirm and cancel buttons reach the listener with their own views, so v.getId()
            // separates them from a row click.
            confirm.setOnClickListener(this);
            itemView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, this);
            }
        }
    }
}
