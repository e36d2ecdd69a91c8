/*
 * Binds a list of emojicons into recycled text cells and reports a tapped cell's emoji through the
 * listener given to setOnEmojiconClickedListener.
 */
package com.welneto.maomao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.welneto.maomao.R;

import java.util.List;

/**
 * Emoji keyboard grid: one emoji per cell; a tap hands the emoji to the listener.
 */
public class EmojiconAdapter extends ArrayAdapter<Emojicon> {

    public interface OnEmojiconClickedListener {
        void onEmojiSelected(Emojicon emojicon);
    }

    private OnEmojiconClickedListener listener;

    public EmojiconAdapter(Context context, List<Emojicon> emojicons) {
        super(context, R.layout.item_emoji, emojicons);
    }

    public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when the grid passes one. The root of item_emoji must be a
        // TextView for this cast to hold.
        TextView cell = (TextView) (convertView == null
                ? LayoutInflater.from(getContext()).inflate(R.layout.item_emoji, parent, false) : convertView);
        final Emojicon emojicon = getItem(position);
        cell.setText(emojicon.getEmoji());
        // A new click listener is set on every bind, so a reused cell reports its current emoji
        // rather than the one it showed before. The listener field is read at tap time, so setting
        // it later still works.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmojiSelected(emojicon);
                }
            }
        });
        return cell;
    }
}
