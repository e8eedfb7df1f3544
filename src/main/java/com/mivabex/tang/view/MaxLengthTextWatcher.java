/*
 * Caps an EditText's content by trimming each edit in afterTextChanged, using the range that
 * onTextChanged recorded for that edit. length() is the one place that picks the unit, so the
 * limit check and the room calculation always agree on chars versus code points. A trimming pass
 * only deletes and returns, so the listener hears about the edit once, from the pass that the
 * deletion triggers.
 */
package com.mivabex.tang.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import common.utils.ToastUtil;

/**
 * Keeps an EditText within maxLen. It attaches itself in the constructor. Input that would pass the
 * limit is cut back to what still fits (the cut is taken from the newly typed or pasted part, so
 * the existing text stays), and the toast String.format(toastFormat, maxLen) is shown. Every change
 * is reported to the OnEditTextChange.
 * <p>
 * By default the limit counts chars, which suits digits, codes and passwords. setWordToast()
 * switches to counting words as the user sees them (code points, so an emoji is one word and is
 * never cut in half), for names, addresses and free text whose toast states the limit in words.
 */
public class MaxLengthTextWatcher implements TextWatcher {

	private int maxLen;
	private EditText editText;
	private String toastFormat;
	private OnEditTextChange onEditTextChange;
	private boolean wordToast = false;

	/** Range of the latest change, from onTextChanged. */
	private int changeStart;
	private int changeCount;

	public MaxLengthTextWatcher(int maxLen, EditText editText, String toastFormat,
			OnEditTextChange onEditTextChange) {
		this.maxLen = maxLen;
		this.editText = editText;
		this.toastFormat = toastFormat;
		this.onEditTextChange = onEditTextChange;
		editText.addTextChangedListener(this);
	}

	public MaxLengthTextWatcher setWordToast() {
		wordToast = true;
		return this;
	}

	private int length(CharSequence s, int start, int end) {
		// Length of s from start to end: in chars, or in code points after setWordToast(), where a
		// surrogate pair counts as 1.
		return wordToast ? Character.codePointCount(s, start, end) : end - start;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		changeStart = start;
		changeCount = count;
	}

	@Override
	public void afterTextChanged(Editable s) {
		int total = s.length();
		if (length(s, 0, total) > maxLen) {
			// The min calls keep the recorded range inside the text. Example in char mode with
			// maxLen 5: "abc" with "defg" pasted at 3 gives total 7, start 3 and end 7. room is
			// then 5 - 3 - 0 = 2 and cutAt is 5, so "fg" is deleted and "abcde" remains.
			int end = Math.min(changeStart + changeCount, total);
			int start = Math.min(changeStart, end);
			// How much of the inserted part still fits beside the text around it.
			int room = maxLen - length(s, 0, start) - length(s, end, total);
			int cutAt;
			if (room >= 0) {
				cutAt = wordToast ? Character.offsetByCodePoints(s, start, room) : start + room;
			} else {
				// The text was already too long without this change (e.g. set before the watcher
				// was attached): keep its first maxLen.
				cutAt = wordToast ? Character.offsetByCodePoints(s, 0, maxLen) : maxLen;
				end = total;
			}
			ToastUtil.showToast(String.format(toastFormat, maxLen), Toast.LENGTH_SHORT);
			// The delete re-enters this watcher with a text that fits, and that pass reports the
			// change.
			s.delete(cutAt, end);
			return;
		}
		onEditTextChange.onEditChange(editText);
	}

}
