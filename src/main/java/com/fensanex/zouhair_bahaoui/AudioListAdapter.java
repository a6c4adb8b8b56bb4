package com.fensanex.zouhair_bahaoui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, inflated from the row layout the caller gives (views with
 * ids title and description). The current track's row is activated, and also selected while the
 * playlist's state is Preparing or Playing.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Fills the context menu of a long-pressed row; the chosen entry goes to the activity's
	 * onContextItemSelected.
	 */
	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
							OnItemContextMenuListener contextMenuListener, Playlist playlist,
							int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null for a position outside the playlist.
	 */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(
				LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// A view with this listener is long-clickable; a long press opens the menu.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
											ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.itemView.setSelected(current && (playlist.state == AudioService.State.Preparing
				|| playlist.state == AudioService.State.Playing));
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
		}
	}
}
