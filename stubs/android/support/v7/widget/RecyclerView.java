/*
 * Stand-in for the support library's RecyclerView (served only as an AAR): a frame around the
 * framework's ListView, which shows the views of the adapter's view holders.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {
	final ListView list;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		list = new ListView(context);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * A hint that the list view does without.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		layoutManager.list = list;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	@SuppressWarnings("unchecked")
	public void setAdapter(final Adapter adapter) {
		this.adapter = adapter;
		adapter.listAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The view type passed is always 0, where the library passes
				// getItemViewType(position).
				ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : adapter.onCreateViewHolder(parent, 0);
				// The holder is stored as the item view's tag, which the library leaves free for
				// the app.
				holder.itemView.setTag(holder);
				holder.position = position;
				adapter.onBindViewHolder(holder, position);
				return holder.itemView;
			}
		};
		list.setAdapter(adapter.listAdapter);
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		BaseAdapter listAdapter;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}
}
