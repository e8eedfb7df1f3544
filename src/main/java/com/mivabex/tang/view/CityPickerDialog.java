/*
 * Shows a three-column province, city and area chooser in an AlertDialog and reports the chosen
 * City objects when the confirm button is pressed. The three index fields are the shared state.
 * The NumberPicker change callback writes them, resetProvince and resetCity redraw the lower
 * columns from them, and the confirm handler reads them back to look up City objects in
 * CityManager. Changing an upper column resets the columns below it to their first entry.
 * setDefaultCode may be called after construction to preselect entries by numeric code.
 */
package com.mivabex.tang.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.City;
import com.mivabex.tang.data.CityManager;

import common.utils.AppUtils;
import common.utils.DebugLog;

import java.util.List;

public class CityPickerDialog implements NumberPicker.OnValueChangeListener {

	/**
	 * Positions in the province list, in the chosen province's children and in the chosen city's
	 * children; each column picker's value mirrors one of them.
	 */
	int provinceIndex = 0, cityIndex = 0, areaIndex = 0;

	NumberPicker areaPicker;// 县
	NumberPicker cityPicker;// 市
	NumberPicker provincePicker;// 省

	AlertDialog dialog;
	OnCityPickerLisenter mListener;

	public CityPickerDialog(Context context, final OnCityPickerLisenter listener) {
		// show() is chained here so the dialog content exists before the findViewById calls below;
		// looking the pickers up before that would not find them.
		dialog = new AlertDialog.Builder(context)
				.setTitle("请选择城市")
				.setView(
						MainApplication.mLayoutInflater.inflate(
								R.layout.city_picker_layout, null))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// Looks up by the current indices, so the result follows the last
							// onValueChange or setDefaultCode.
							City province = CityManager.getInstance()
									.getProvinceList().get(provinceIndex);

							City city = province.getChildren()
									.get(cityIndex);
							City area = city.getChildren()
									.get(areaIndex);
							mListener.onCityPicker(province, city, area);
						}
					}
				}).setNegativeButton("取消", null).show();

		areaPicker = (NumberPicker) dialog.findViewById(R.id.picker_3);
		cityPicker = (NumberPicker) dialog.findViewById(R.id.picker_2);
		provincePicker = (NumberPicker) dialog.findViewById(R.id.picker_1);
		AppUtils.resetNumberPickerTextSize(areaPicker);
		AppUtils.resetNumberPickerTextSize(cityPicker);
		AppUtils.resetNumberPickerTextSize(provincePicker);

		provincePicker.setWrapSelectorWheel(false);
		provincePicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		provincePicker.setOnValueChangedListener(this);

		areaPicker.setWrapSelectorWheel(false);
		areaPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		areaPicker.setOnValueChangedListener(this);

		cityPicker.setWrapSelectorWheel(false);
		cityPicker
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		cityPicker.setOnValueChangedListener(this);

		provincePicker.setDisplayedValues(CityManager.getInstance()
				.cityListToArray(CityManager.getInstance().getProvinceList()));

		// Runs while every index is still 0, filling the city and area columns for the first
		// province.
		resetProvince();

		provincePicker.setMaxValue(CityManager.getInstance().getProvinceList()
				.size() - 1);
		provincePicker.setMinValue(0);

		mListener = listener;
	}

	/**
	 * Expects three dash-separated integers such as "11-1101-110101", matched against City codes
	 * at each level. Fewer parts throw ArrayIndexOutOfBoundsException and non-numeric parts throw
	 * NumberFormatException. The province and city codes must both exist, since an unmatched one
	 * leaves its City null for the next loop.
	 */
	public void setDefaultCode(String code) {
		String[] list = code.split("-");
		int provinceCode = Integer.parseInt(list[0]);
		int cityCode = Integer.parseInt(list[1]);
		int areaCode = Integer.parseInt(list[2]);

		City province = null;
		City city = null;

		List<City> provinceList = CityManager.getInstance().getProvinceList();
		for (int i = 0; i < provinceList.size(); i++) {
			if (provinceList.get(i).getCode() == provinceCode) {
				province = provinceList.get(i);
				provinceIndex = i;
				break;
			}
		}

		for (int i = 0; i < province.getChildren().size(); i++) {
			if (province.getChildren().get(i).getCode() == cityCode) {
				city = province.getChildren().get(i);
				cityIndex = i;
				break;
			}
		}

		// If no area code matches, the first area is taken.
		areaIndex = 0;
		for (int i = 0; i < city.getChildren().size(); i++) {
			if (city.getChildren().get(i).getCode() == areaCode) {
				areaIndex = i;
				break;
			}
		}

		// Redraws all three columns from the indices found above.
		resetProvince();
	}

	/**
	 * Redraws the city column for provinceIndex, selects cityIndex, then cascades to the area
	 * column.
	 */
	private void resetProvince() {
		provincePicker.setValue(provinceIndex);
		City province = CityManager.getInstance().getProvinceList()
				.get(provinceIndex);

		// Shrinking value and max to 0 first keeps the picker's range within the new, possibly
		// shorter, names array, which NumberPicker checks against its range. A province with no
		// children gives a max of -1, which NumberPicker rejects.
		cityPicker.setValue(0);
		cityPicker.setMaxValue(0);
		cityPicker.setDisplayedValues(CityManager.getInstance().cityListToArray(
				province.getChildren()));

		cityPicker
				.setMaxValue(province.getChildren().size() - 1);
		cityPicker.setMinValue(0);
		cityPicker.setValue(cityIndex);
		resetCity();
	}

	private void resetCity() {
		City province = CityManager.getInstance().getProvinceList()
				.get(provinceIndex);
		City city = province.getChildren().get(
				cityIndex);

		// Same shrink-then-grow order as for the city column, here applied to the chosen city's
		// areas.
		areaPicker.setValue(0);
		areaPicker.setMaxValue(0);
		DebugLog.v("dev", "=============" + city.getChildren().size());
		areaPicker.setDisplayedValues(CityManager.getInstance().cityListToArray(
				city.getChildren()));

		areaPicker
				.setMaxValue(city.getChildren().size() - 1);
		areaPicker.setMinValue(0);
		areaPicker.setValue(areaIndex);
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Pickers are told apart by their layout ids: picker_1 is province, picker_2 is city and
		// picker_3 is area. For example, moving the province column to 5 sets the indices to 5, 0,
		// 0 and rebuilds both lower columns.
		switch (picker.getId()) {
		case R.id.picker_1:
			provinceIndex = newVal;
			cityIndex = 0;
			areaIndex = 0;
			resetProvince();
			break;
		case R.id.picker_2:
			cityIndex = newVal;
			areaIndex = 0;
			resetCity();
			break;
		case R.id.picker_3:
			areaIndex = newVal;
			break;
		}
	}
}
