package com.dorlatix.packetloss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a List of T; subclasses only build the rows (getView).
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {
	private Context mContext;
	private List<T> mList = new ArrayList<T>();

	public MyBaseAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Shows the given list. The list itself is kept, so a caller that appends to it and sets it
	 * again sees the new rows.
	 */
	public void setList(List<T> list) {
		mList = list == null ? new ArrayList<T>() : list;
		notifyDataSetChanged();
	}

	public List<T> getList() {
		return mList;
	}

	public void addItem(T item) {
		mList.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Empties the adapter; a list given to setList is left as it is.
	 */
	public void clear() {
		mList = new ArrayList<T>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * @return the item, or null for a position outside the list (e.g. a footer)
	 */
	@Override
	public T getItem(int position) {
		if (position < 0 || position >= mList.size()) {
			return null;
		}
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected View getLayoutInflaterView(int layoutRes) {
		return LayoutInflater.from(mContext).inflate(layoutRes, null);
	}
}
