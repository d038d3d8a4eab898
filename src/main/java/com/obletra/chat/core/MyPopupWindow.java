/*
 * Shows a grid of smiley images in a popup anchored to an image button and, when one is tapped,
 * appends that smiley's text to a message edit text. The constructor loads the popo bitmap and
 * both smiley string arrays, builds the popup through initPopMenu, and gives the button a click
 * listener that opens or closes the popup. The isShow flag records whether the next button tap
 * should open (true) or dismiss (false), and every path that closes the popup sets it back to
 * true.
 */
package com.obletra.chat.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.obletra.chat.R;

public class MyPopupWindow {
	Context context;
	EditText editText;
	private ImageView button;
	public PopupWindow mPop;
	View view;
	private Bitmap bmp;
	Drawable background;
	LayoutInflater inflater;
	private String[] _smileyTexts;
	private String[] _smileyNames;
	private boolean isShow = true;

	public MyPopupWindow(Context context, EditText editText, ImageView button) {
		this.context = context;
		this.button = button;
		// The bitmap is kept only for its size, which sets the popup's width and height and the
		// vertical offset used when showing it.
		this.bmp = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.popo)).getBitmap();
		this.editText = editText;
		_smileyTexts = context.getResources().getStringArray(
				R.array.default_smiley_texts);
		_smileyNames = context.getResources().getStringArray(
				R.array.default_smiley_names);
		initPopMenu();
		this.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("isShow:" + isShow);
				// If something else closed the popup, the flag may still read false; resetting it
				// here makes this tap open the popup instead of dismissing a hidden one.
				if (!mPop.isShowing()) {
					isShow = true;
				}
				if (isShow) {
					editText.requestFocus();
					initPopMenu();
					// The negative y offset lifts the popup by the bitmap height plus a third: a
					// 90-pixel-high bitmap gives -(90 + 30) = -120.
					mPop.showAsDropDown(MyPopupWindow.this.button, -3,
							-(bmp.getHeight() + bmp.getHeight() / 3));
					isShow = false;
				} else {
					mPop.dismiss();
					isShow = true;
				}
			}
		});
	}

	/**
	 * Creates the window, grid and adapter only when mPop is null, so later calls reuse them, and
	 * every call leaves the popup hidden before the caller shows it.
	 */
	private void initPopMenu() {
		if (mPop == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.smiley_dialog, null);
			GridView gridview = (GridView) view
					.findViewById(R.id.smiley_gridview);
			SmileyAdapter smileyadapter = new SmileyAdapter(context);
			gridview.setAdapter(smileyadapter);
			// The false argument makes the popup non-focusable, so the edit text keeps input focus
			// while the grid is open.
			mPop = new PopupWindow(view, bmp.getWidth(), bmp.getHeight(), false);
			background = context.getResources().getDrawable(R.drawable.popo);
			if (background != null) {
				mPop.setBackgroundDrawable(background);
			}
		}
		if (mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	public PopupWindow getPopupWindow() {
		return mPop;
	}

	public class SmileyAdapter extends BaseAdapter {

		private Context mContext;

		public SmileyAdapter(Context context) {
			this.mContext = context;
		}

		public int getCount() {
		    // The cell count follows the names array while clicks index the texts array, so the
		    // texts array must hold at least as many entries.
		    return _smileyNames.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ImageView i;
			if (convertView == null) {
				i = new ImageView(mContext);
				i.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.FILL_PARENT));
				i.setScaleType(ImageView.ScaleType.CENTER);
				i.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read from the tag at click time, so a recycled cell,
						// whose listener was set only when it was created, reports the position it
						// was last bound to.
						Integer postion = (Integer) v.getTag();
						Bundle smileyData = new Bundle();
						smileyData.putString(SmileyHandler.SMILEY_KEY, _smileyTexts[postion]);
						editText.append(_smileyTexts[postion]);
						editText.requestFocus();
						isShow = true;
						mPop.dismiss();
					}
				});
			} else {
				i = (ImageView) convertView;
			}
			// SmileyParser maps the position to its drawable in the default smiley image array, or
			// falls back to the default smiley drawable.
			int resId = SmileyParser.inst(mContext).getSmileyResource(position);
			i.setImageResource(resId);
			i.setTag(position);
			return i;
		}
	}
}
