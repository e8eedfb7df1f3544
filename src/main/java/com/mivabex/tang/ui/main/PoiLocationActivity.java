/*
 * Lets the user choose a point of interest near a given coordinate and returns it to the calling
 * screen. show puts the latitude and longitude into the intent and starts this screen for a
 * result. onCreate reads them back, builds a title bar with a search field and puts both fragments
 * into one container. Each edit of the search field, reported through onEditChange, decides which
 * fragment is visible: empty text shows the selection fragment, other text starts a search and
 * shows the results. The choice is returned as gson JSON under "poi", either from the title's
 * right button or from a tap in the search list.
 */
package com.mivabex.tang.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amap.api.maps2d.model.LatLng;
import com.mivabex.tang.R;
import com.mivabex.tang.data.PoiModel;
import com.mivabex.tang.ui.BaseFragmentActivity;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;

import common.utils.AppUtils;

public class PoiLocationActivity extends BaseFragmentActivity implements OnEditTextChange {
    /**
     * The same keys name the intent extras and the selection fragment's arguments.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    ClearEditTextView searchView;
    private CustomTitleLayout title;
    private PoiSearchFragment poiSearchFragment;
    private PoiSelectFragment poiSelectFragment;
    /**
     * Set from outside through resetCode and passed with every search. When it is null or empty,
     * the search fragment sends an empty city.
     */
    private String cityCode;
    private double lat, lng;

    /**
     * latLng must not be null. The caller gets the chosen point back in onActivityResult under
     * requestCode.
     */
    public static void show(Activity context, int requestCode, LatLng latLng) {
        Intent i = new Intent(context, PoiLocationActivity.class);
        if (!(context instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra(EXTRA_LAT, latLng.latitude);
        i.putExtra(EXTRA_LNG, latLng.longitude);
        context.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_layout);
        parseData();
        initView();
    }

    private void parseData() {
        // If an extra is missing it reads as 0, so the selection fragment would start at latitude
        // 0, longitude 0.
        lat = getIntent().getDoubleExtra(EXTRA_LAT, 0);
        lng = getIntent().getDoubleExtra(EXTRA_LNG, 0);
    }

    /**
     * Only stores the code. The running search is not repeated, and the new code applies from the
     * next edit onwards.
     */
    public void resetCode(String cityCode) {
        this.cityCode = cityCode;
    }

    private void initView() {
        initTitle();
        // Both fragments go into the same container. The selection fragment is added last and then
        // shown explicitly. A re-created screen takes back the fragments the framework restored.
        poiSearchFragment = (PoiSearchFragment) getSupportFragmentManager().findFragmentByTag("search");
        poiSelectFragment = (PoiSelectFragment) getSupportFragmentManager().findFragmentByTag("select");
        if (poiSearchFragment == null) {
            poiSearchFragment = new PoiSearchFragment(this);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, poiSearchFragment, "search").commit();
        }
        if (poiSelectFragment == null) {
            poiSelectFragment = new PoiSelectFragment(this);
            Bundle args = new Bundle();
            args.putDouble(EXTRA_LAT, lat);
            args.putDouble(EXTRA_LNG, lng);
            poiSelectFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, poiSelectFragment, "select").commit();
        }
        getSupportFragmentManager().beginTransaction().show(poiSelectFragment).commit();
    }

    private void initTitle() {
        title = (CustomTitleLayout) findViewById(R.id.title);
        // Returns the selection fragment's current POI as JSON with RESULT_OK. If nothing is
        // selected it still finishes, but without calling setResult, so the caller gets the
        // activity's default cancelled result.
        title.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (poiSelectFragment != null) {
                    PoiModel poi = poiSelectFragment.getCurrentPoi();
                    if (poi != null) {
                        Intent i = new Intent();
                        i.putExtra("poi", AppUtils.gson.toJson(poi));
                        setResult(RESULT_OK, i);
                    }
                    finish();
                }
            }
        });
        title.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The title's middle area is emptied first, so the search field is the only view in it.
        title.getMidLayout().removeAllViews();
        searchView = new ClearEditTextView(this);
        searchView.setBackgroundResource(R.drawable.title_search_bg);
        // The field is 33dp high. The 56dp left and 66dp right margins leave room at the sides of
        // the title.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , AppUtils.dip2px(33));
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setTextColor(Color.parseColor("#fe4d7d"));
        searchView.setTextSize(16);
        searchView.setCursorVisible(true);
        searchView.setSingleLine(true);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        param.gravity = Gravity.CENTER;
        param.leftMargin = AppUtils.dip2px(56);
        param.rightMargin = AppUtils.dip2px(66);
        title.getMidLayout().addView(searchView, param);
        // The watcher limits input to the ADDRESS length and shows its toast when the limit is
        // hit. It is given this activity as its OnEditTextChange listener.
        new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.ADDRESS.getLength(), searchView, EDIT_LIMIT_TYPE.ADDRESS.getToast(), this);
    }

    @Override
    public void onEditChange(EditText view) {
        String newText = AppUtils.getEdiTextWithTrim(searchView);
        if (TextUtils.isEmpty(newText)) {
            // Searching with null empties the list and drops the stored query, so a late reply to
            // the previous search is ignored.
            poiSearchFragment.search(null, cityCode);
            // Show and hide go in separate transactions. After both have run, one fragment is
            // visible and the other is hidden.
            getSupportFragmentManager().beginTransaction().show(poiSelectFragment).commit();
            getSupportFragmentManager().beginTransaction().hide(poiSearchFragment).commit();
        } else {
            poiSearchFragment.search(newText, cityCode);
            getSupportFragmentManager().beginTransaction().show(poiSearchFragment).commit();
            getSupportFragmentManager().beginTransaction().hide(poiSelectFragment).commit();
        }
    }
}
