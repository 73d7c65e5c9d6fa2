package com.welteren.c365.view;

import android.content.Context;
import android.widget.AdapterView;

import java.util.List;

/**
 * The file manager's title menu: a SpinerPopWindow with centred rows.
 */
public class SpinerPopWindowByFile<T> extends SpinerPopWindow<T> {

	public SpinerPopWindowByFile(Context context, List<T> list, AdapterView.OnItemClickListener listener) {
		super(context, list, listener, true);
	}
}
