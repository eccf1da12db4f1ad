/*
 * Binds each row of the RecyclerView to the track at the same list index of the playlist. The
 * bound row is shown in bold and marked activated when it is the current track. setPlaylist swaps
 * in another playlist and redraws every row. Taps and long presses reach the screen through the
 * two listeners, as a row index.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist in its RecyclerView, one row per track from the screen's row
 * layout, with the current track marked. A tap hands the row index to the screen, and a long
 * press opens the context menu the screen builds for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	/** Told which row was tapped. */
	public interface ItemClickListener
	{
		void onItemClick(int index);
	}

	/** Fills the context menu of the row that was long pressed. */
	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * May be null, in which case the list shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
	{
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws every row, so the bold current-track marker follows the new playlist.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index)
	{
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// The playlist is not null here, because getItemCount reports no rows while it is null.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.titleView.setText(item.title);
		// A null typeface keeps the view's font family and changes only the style.
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The activated state is what a state-list background in the row layout can react to.
		holder.itemView.setActivated(current);
	}

	/** One row: the track title, which passes taps and long presses to the screen. */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;

		RowHolder(View itemView)
		{
			super(itemView);
			// The row layout must contain a TextView with the id row_title.
			titleView = itemView.findViewById(R.id.row_title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
			// and that value is passed on as it is.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The screen gets the same index as a tap, including -1 for a row being removed.
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
