/*
 * Builds and shows a focusable popup menu inflated from a layout resource, optionally filled with
 * one row per label. The constructor creates the rows, then measures the content and styles it. It
 * asks the MenuListener whether each direct child of ll_menu is enabled and gives every child a
 * dismissing click listener. show() then places the popup next to an anchor view using the
 * measured size and a Gravity corner, picks a matching animation, and records the popup in
 * MenuPopup.current.
 */
package com.torlalor.macroon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class MenuPopup {
/**
 * Set by show() to the last popup displayed; nothing in this class clears it.
 */
public static MenuPopup current;
	public interface MenuListener {
		boolean isItemEnabled(int id, View v);
		boolean onItemSelected(int id, View v);
		void onDismiss();
	}
	public Context context;
	public View contentView;
	public PopupWindow popupWindow; // popup window
	public MenuListener listener;
	public int menuWidth;
	public int menuHeight;
/**
 * Label rows get view ids 0, 1, 2… in array order, and those ids are passed to the listener.
 * iconIds, when not null, is read in parallel with labels and needs at least as many entries. A
 * textColor or backColor of 0 keeps the layout's colours.
 */
public MenuPopup(Context ctx, int resId, MenuListener menuListener, int textColor, int backColor, String[] labels, int[] iconIds, String header) {
		context = ctx;
		listener = menuListener;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(resId, null);

		popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
	popupWindow.setElevation(10);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setOutsideTouchable(true);
TextView menuHeaderText = (TextView) contentView.findViewById(R.id.tv_menu_header);
LinearLayout menuLayout = (LinearLayout) contentView.findViewById(R.id.ll_menu);

	// Add menu items
		if(labels != null && labels.length > 0) {
			int id = 0;
			for(String label : labels) {
				// A null iconIds selects the layout without an icon view for every row.
				View menuItem = inflater.inflate(iconIds == null ? R.layout.menu_item_no_icons : R.layout.menu_item, null);
				menuItem.setId(id);
				id++;

	// Background color
				if(backColor != 0) { menuItem.setBackgroundColor(backColor); }
				// Text view
				TextView txtView = (TextView) menuItem.findViewById(R.id.tv_menu_item);
				txtView.setText(label);
				if(textColor != 0) {
					txtView.setTextColor(textColor);
				}
				if(iconIds != null) {
					// Image view
					ImageView imgView = (ImageView) menuItem.findViewById(R.id.iv_menu_item);
					// id has already been incremented, so id-1 is the current label's index: the
					// third label has id 2 and uses iconIds[2].
					imgView.setImageResource(iconIds[id-1]);
				}
				menuLayout.addView(menuItem);
			}
		}

		// Measure popup window size
		contentView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// show() subtracts these from the anchor position to place the popup to the left of and
		// above the anchor by default.
		menuWidth = contentView.getMeasuredWidth();
		menuHeight = contentView.getMeasuredHeight();

if(menuHeaderText != null && header != null) {
			menuHeaderText.setText(header);
		}
		// Background color
		if(backColor != 0) {
			menuLayout.setBackgroundColor(backColor);
			if(menuHeaderText != null) {
				menuHeaderText.setBackgroundColor(backColor);
			}
		}
if(textColor != 0) {
			FrameLayout frame = (FrameLayout) contentView.findViewById(R.id.menu_frame);
			// The frame takes the text colour at alpha 192 of 255: textColor 0xFFFFFFFF gives
			// 0xC0FFFFFF.
			frame.setBackgroundColor(Color.argb(192, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
			if(menuHeaderText != null) {
				menuHeaderText.setTextColor(textColor);
			}
		}
		int count, i, j;
		// This walks every direct child of ll_menu, both the added label rows and any children
		// already in the inflated layout. Icons are tinted and texts coloured in rows that are
		// LinearLayouts.
		for(i = 0; i < menuLayout.getChildCount(); i++) {
			View child = menuLayout.getChildAt(i);
			if(child instanceof LinearLayout) {
				LinearLayout itemLayout = (LinearLayout) child;
				count = itemLayout.getChildCount();
				for(j = 0; j < count; j++) {
					View v = itemLayout.getChildAt(j);
					if(v instanceof ImageView) {
						ImageView iv = (ImageView) v;
						if(textColor != 0) {
							iv.setColorFilter(textColor);
						}
						else {
iv.setColorFilter(context.getResources().getColor(R.color.colorMenuText));
						}
						// Ids 0 and View.NO_ID are excluded from the icon's own click
						// handler.
						if(count > 2 && v.getId() != 0 && v.getId() != View.NO_ID) {
							v.setOnClickListener(new DialogDismissClickListener(this, menuListener));
						}
					}
					if(v instanceof TextView) {
						TextView tv = (TextView)v;
						if(textColor != 0) {
							tv.setTextColor(textColor);
						}
						else {
							tv.setTextColor(context.getResources().getColor(R.color.colorMenuText));
						}
					}
				}
			}
			// Check if the item is enabled
			if(!listener.isItemEnabled(child.getId(), child)) {
				child.setAlpha(0.4f);
			}
			child.setOnClickListener(new DialogViewDismissClickListener(this, menuListener, child));
		}
	}
/**
 * location is a Gravity corner such as TOP|LEFT, and offset is in dp and is added only to x. Other
 * location values keep the default bottom-right placement and set no animation style.
 */
public void show(View view, int location, int offset) {
Resources resources = context.getResources();
int menuMarginDP = 24;

		int menuMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuMarginDP, resources.getDisplayMetrics());
		int height = view.getHeight();
		int x_menu = 0;
		int y_menu = 0;

		// Get current location on screen
		int[] layoutOnScreen = {0, 0};
		view.getLocationOnScreen(layoutOnScreen);
		// When both screen coordinates are positive, the menu's bottom-right corner meets the
		// anchor's top-left: an anchor at (500, 800) with a 200×300 menu gives (300, 500).
		// Otherwise the view's parent-relative x/y are used, with a 24 dp margin added to y.
		if(layoutOnScreen[0] > 0 && layoutOnScreen[1] > 0) {
			// Default: bottom right, based on current location on screen
			x_menu = layoutOnScreen[0] - menuWidth;
			y_menu = layoutOnScreen[1] - menuHeight;
		}
		else {
			// Default, bottom right
			x_menu = (int) view.getX() - menuWidth;
			y_menu = (int) view.getY() - menuHeight + menuMargin;
		}

		// Adjust menu location
		switch(location) {
			case Gravity.BOTTOM | Gravity.LEFT:
				x_menu = layoutOnScreen[0] + view.getWidth();
				break;
			case Gravity.BOTTOM | Gravity.RIGHT:
				break;
			case Gravity.TOP | Gravity.LEFT:
				x_menu = layoutOnScreen[0] + view.getWidth();
				y_menu = layoutOnScreen[1] + height;
				break;
			case Gravity.TOP | Gravity.RIGHT:
				y_menu = layoutOnScreen[1] + height;
				break;
		}
		// Apply offsets
		if(offset != 0) {
			// Converts dp to pixels: 7 dp at density 2.0 becomes 14 px.
			offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offset, resources.getDisplayMetrics());
		}
		// Set animation style based on location
		switch(location) {
			case Gravity.TOP | Gravity.RIGHT:
				popupWindow.setAnimationStyle(R.style.PopupAnimationTR);
				break;
			case Gravity.BOTTOM | Gravity.RIGHT:
				popupWindow.setAnimationStyle(R.style.PopupAnimationBR);
				break;
			case Gravity.TOP | Gravity.LEFT:
				popupWindow.setAnimationStyle(R.style.PopupAnimationTL);
				break;
			case Gravity.BOTTOM | Gravity.LEFT:
				popupWindow.setAnimationStyle(R.style.PopupAnimationBL);
				break;
			default:
				break;
		}

		// Show popup at the location
popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, x_menu + offset, y_menu);
MenuPopup.current = this;
	}
}
