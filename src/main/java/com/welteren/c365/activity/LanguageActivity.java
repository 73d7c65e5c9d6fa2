/*
 * Lets the user pick the app language from three rows (simplified Chinese, traditional Chinese,
 * English), checking the row that matches the current locale's country. Tapping a row stores a
 * country code in shared preferences, applies the matching Locale to this activity's Resources and
 * moves the check mark. setUpView fills the list, sets mPosition and opens the preferences that
 * both setUpListeners and onItemClick depend on, so it has to run before either.
 */
package com.welteren.c365.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.R;
import com.welteren.c365.adapter.LanguageListAdapter;
import com.welteren.c365.model.LanguageModel;
import com.welteren.c365.util.DoubleClickAble;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Preferences file name; the LOCAL_LANGUAGE key in it holds one of the country codes below
     * (CN, TW or UK).
     */
    private static final String SP_FILE = "P2PViewCam";
    private static final String LOCAL_LANGUAGE = "local_language";
    private static final String ENGLISH_S = "US";
    private static final String ENGLISH_K = "UK";
    private static final String TRADITIONAL_CHINESE = "TW";
    private static final String SIMPLIFIED_CHINESE = "CN";
    private ListView mListView;
    private List<LanguageModel> languageModelList;
    private LanguageListAdapter languageListAdapter;
    /**
     * Index of the checked row; valid only while the list keeps the order 0 simplified, 1
     * traditional, 2 English.
     */
    private int mPosition;
    private ImageView backBtn;
    private ImageView keepBtn;
    private TextView mTitle;
    private SharedPreferences sharedPreferences;

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_language);
    }

    @Override
    public void setUpView() {
        mListView = (ListView) findViewById(R.id.lv_language);
        backBtn = (ImageView) findViewById(R.id.iv_left_back);
        keepBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        mTitle.setText(getString(R.string.language_set));
        keepBtn.setVisibility(View.GONE);
        backBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The order of these adds fixes the row indices used by both switch statements in this
        // class.
        languageModelList = new ArrayList<>();
        LanguageModel cnModel = new LanguageModel(getString(R.string.language_set_zh), false);
        LanguageModel twModel = new LanguageModel(getString(R.string.language_set_zhTW), false);
        LanguageModel enModel = new LanguageModel(getString(R.string.language_set_en), false);
        languageModelList.add(cnModel);
        languageModelList.add(twModel);
        languageModelList.add(enModel);
        // Only the country part of the current locale is compared, so US and UK both select
        // English, and any other country, or none at all as with Locale.ENGLISH, also falls to
        // English.
        Configuration configuration = getResources().getConfiguration();
        String locale = configuration.locale.getCountry();
        switch (locale) {
            case ENGLISH_S:
            case ENGLISH_K:
                enModel.setIsCheck(true);
                mPosition = 2;
                break;
            case TRADITIONAL_CHINESE:
                twModel.setIsCheck(true);
                mPosition = 1;
                break;
            case SIMPLIFIED_CHINESE:
                cnModel.setIsCheck(true);
                mPosition = 0;
                break;
            default:
                enModel.setIsCheck(true);
                mPosition = 2;
                break;
        }
        languageListAdapter = new LanguageListAdapter(this, languageModelList);
        mListView.setAdapter(languageListAdapter);
        // Opened here rather than in onItemClick, which uses it directly.
        sharedPreferences = getSharedPreferences(SP_FILE, MODE_PRIVATE);
    }

    @Override
    public void setUpListeners() {
        // mListView is assigned in setUpView, so that method must have run first.
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that DoubleClickAble reports as a fast repeat are ignored entirely.
        if (!DoubleClickAble.isFastDoubleClick()) {
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // English stores UK although the applied locale is Locale.ENGLISH; for any other
            // position nothing is stored, but the unchanged configuration is still applied and
            // committed.
            switch (position) {
                case 0:
                    edit.putString(LOCAL_LANGUAGE, SIMPLIFIED_CHINESE);
                    configuration.locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case 1:
                    edit.putString(LOCAL_LANGUAGE, TRADITIONAL_CHINESE);
                    configuration.locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case 2:
                    edit.putString(LOCAL_LANGUAGE, ENGLISH_K);
                    configuration.locale = Locale.ENGLISH;
                    break;
                default:
                    break;
            }
            // Changes only this Resources object; text already placed in views stays as it is, and
            // only later string lookups use the new locale.
            resources.updateConfiguration(configuration, dm);
            // commit writes synchronously, so the choice is on disk before the toast appears.
            edit.commit();
            // Tapping the already checked row skips the swap. Example: from English (2) to
            // simplified (0), row 0 is checked, row 2 unchecked, and mPosition becomes 0.
            if (mPosition != position) {
                languageModelList.get(position).setIsCheck(true);
                LanguageModel lModel = languageModelList.get(mPosition);
                lModel.setIsCheck(false);
                mPosition = position;
                languageListAdapter.notifyDataSetChanged();
            }
            Toast.makeText(this, getString(R.string.language_set_toast), Toast.LENGTH_SHORT).show();
        }
    }

}
