/*
 * Adapts a Playlist to a RecyclerView. The row count and each row's text are read from the
 * playlist at bind time, so a change to the playlist or to its current index shows only after the
 * rows are rebound. setPlaylist does this with a full refresh. Rows are plain TextViews built in
 * code, and each holder passes taps and context-menu requests to the two listeners along with the
 * row's adapter position.
 */
package com.lanravex.zft;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track with its title; the current track's row is marked. A tap reports the row's
 * index, and a long press opens the row's context menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int trackIndex);
	}

	public interface OnTrackMenuListener {
		void onTrackMenu(ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	/**
	 * Package-visible and read on every bind; while it is null the list shows no rows.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is invalidated, since both the row count and the current-track marker may
		// differ in the new playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView row = new TextView(context);
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// 16 dp is converted to pixels for this display, so at density 2.0 the padding on each
		// side is 32 px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		row.setPadding(padding, padding, padding, padding);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		return new TrackHolder(row);
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.trackAt(position);
		// The marker follows currentIndex, which is -1 when no track is selected, so then no row
		// is bold.
		boolean current = position == playlist.currentIndex();
		holder.title.setText((current ? "\u25B6 " : "") + (item != null ? item.title : ""));
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		TrackHolder(TextView view) {
			super(view);
			title = view;
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition returns NO_POSITION (-1) while the row is being removed, and the
			// listener receives that value unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onTrackMenu(menu, getAdapterPosition());
		}
	}
}
