/*
 * Adapts a list of drawer menu Items for a ListView. As items are added, their view types are
 * gathered and mapped to dense indices for recycling. The activity is held weakly, and getView
 * returns null once it is gone. Observer registration does nothing, and isEmpty always answers
 * false.
 */
package com.alsaro;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.alsaro.faxreceive.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class MenuAdapter implements ListAdapter {

	private final WeakReference<DrawerActivity> activityRef;
	private final ArrayList<Item> items = new ArrayList<>();
	private final ArrayList<Integer> viewTypes = new ArrayList<>();

	MenuAdapter(final DrawerActivity activity) {
		activityRef = new WeakReference<>(activity);
	}

	/**
	 * A view type of -1 is not recorded, and a repeated type is recorded only once. For example,
	 * three items of one layout add a single entry.
	 */
	void addItem(Item item) {
		items.add(item);
		int viewType = item.getViewType();

		if (viewType != -1 && !viewTypes.contains(viewType)) {
			viewTypes.add(viewType);
		}
	}

	DrawerActivity getActivity() {
		return activityRef.get();
	}

	void clickItem(int index) {
		Item item = items.get(index);

		if (item.isClickable()) {
			item.onClick();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id; addItem only appends, so an item keeps its position.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getItemViewType(int index) {
		Item item = items.get(index);

		// ListView needs view types from 0 up to the count minus one, so the layout id is turned
		// into its index here. Items that reported -1 get -1, which ListView treats as a view type
		// it should not recycle.
		int sharedViewType = viewTypes.indexOf(item.getViewType());
		if (sharedViewType == -1) {
			return -1;
		}
		return sharedViewType;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		DrawerActivity activity = activityRef.get();

		return (activity != null) ? items.get(index).createView(activity, view, parent) : null;
	}

	@Override
	public int getViewTypeCount() {
		return viewTypes.size();
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int index) {
		// Non-clickable items are reported as disabled, and clickItem also skips them.
		return items.get(index).isClickable();
	}

	interface Item {
		boolean isClickable();
		int getViewType();
		View createView(DrawerActivity activity, View existingView, ViewGroup parent);
		void onClick();
	}

	abstract static class MenuItem2 implements Item {
		final int iconRes;
		final int labelRes;

		MenuItem2(int iconRes, int labelRes) {
			this.iconRes = iconRes;
			this.labelRes = labelRes;
		}

		@Override
		public View createView(DrawerActivity activity, View existingView, ViewGroup parent) {
			// A recycled view is reused as is and its icon and label are reset. This works because
			// items of the same view type share one layout.
			final View view = (existingView != null)
				? existingView
				: activity.getLayoutInflater().inflate(R.layout.drawer_menu_list_item, parent, false);

			ViewHelper.setImageById(view, R.id.icon, iconRes);
			ViewHelper.setViewTextIfChanged(view, R.id.label, activity.getString(labelRes));

			return view;
		}

		@Override
		public boolean isClickable() {
			return true;
		}

		@Override
		public int getViewType() {
			// The layout id doubles as the view type, so every MenuItem2 shares one recycling
			// pool.
			return R.layout.drawer_menu_list_item;
		}
	}

}
