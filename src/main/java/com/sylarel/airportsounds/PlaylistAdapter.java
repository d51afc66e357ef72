/*
 * Shows each track of a Playlist as a row, marks the current one with the player's state, and
 * passes clicks and context-menu requests to the two listeners by adapter position. Rows read the
 * playlist when they are bound, so they refresh after setPlaylist, which notifies every row, or
 * after another notify call.
 */
package com.sylarel.airportsounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, and the current track marked with
 * the player's state.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onContextMenuCreate(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * A null playlist shows no rows.
	 */
	Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	/**
	 * The current track's row is activated, which tints its state icon; the icon shows pause
	 * while its track is paused and play otherwise.
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, which is the playlist's size, so
		// item is not null here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.itemView.setActivated(current);
		// Only the current row can show pause: with the player paused on track 2, row 2 shows
		// pause and every other row shows play.
		holder.state.setImageResource(current && playlist.playerState == AudioService.State.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TintableImageView state;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			state = itemView.findViewById(R.id.state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while a layout update is
			// pending, and that value reaches the listener unchanged.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onContextMenuCreate(menu, getAdapterPosition());
		}
	}
}
