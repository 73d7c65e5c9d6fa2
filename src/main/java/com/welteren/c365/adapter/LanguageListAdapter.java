/*
 * Lists language choices and highlights every model marked as checked with a different text color
 * and a visible check mark. Unchecked rows get the default color and keep the mark hidden.
 */
package com.welteren.c365.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.model.LanguageModel;

import java.util.List;

public class LanguageListAdapter extends BaseAdapter {

	private Context context;
	private List<LanguageModel> languageModelList;

	public LanguageListAdapter(Context context, List<LanguageModel> languageModelList) {
		this.context = context;
		this.languageModelList = languageModelList;
	}

	@Override
	public int getCount() {
		return languageModelList == null ? 0 : languageModelList.size();
	}

	@Override
	public Object getItem(int position) {
		return languageModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call and convertView is never reused, so each bind
		// starts from the layout's defaults.
		View itemView = View.inflate(context, R.layout.item_listview_language, null);
		TextView languageText = (TextView) itemView.findViewById(R.id.tv_language_content);
		ImageView checkImage = (ImageView) itemView.findViewById(R.id.iv_language_check);
		LanguageModel languageModel = languageModelList.get(position);
		languageText.setText(languageModel.getLanguageStr());
		languageText.setTextColor(Color.parseColor("#555555"));
		checkImage.setVisibility(View.INVISIBLE);
		// Highlighting follows isCheck alone; if several models are checked, several rows are
		// highlighted.
		if (languageModel.isCheck()) {
			languageText.setTextColor(Color.parseColor("#44A9FF"));
			checkImage.setVisibility(View.VISIBLE);
		} else {
			languageText.setTextColor(Color.parseColor("#555555"));
			checkImage.setVisibility(View.INVISIBLE);
		}
		return itemView;
	}
}
