/*
 * Applies the configured colours, sizes and visibility to the side menu layout. setSideMenuVisual
 * is the entry point: it finds each menu view by resource id under the given sidebar, then styles
 * the header, the header gradient, each item, the sub-headers, the group separator and the
 * container backgrounds. Items get a pressed/normal state drawable built from the config, plus a
 * foreground text colour. Every looked-up view must exist in the sidebar layout, because none of
 * the results is null-checked.
 */
package com.weldero.mobile.android.helpers;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;

public class CustomiseSideMenu {

	/**
	 * Gives a text item its pressed/normal background and its foreground colour from the config.
	 */
	public static void setItemColors(AppConfig appConfig, TextView item)
	{
		StateListDrawable drawable = getItemStateDrawableList(appConfig);
		setItemBackgroundStateList(item, drawable);
		item.setTextColor(appConfig.getSideMenuItemFG());
	}

	/**
	 * For item rows that are not TextViews: only the background state list is set here, and the
	 * text colour goes on a separate TextView.
	 */
	public static void setViewItemBackgroundStateList(AppConfig appConfig, View item) {
		StateListDrawable drawable = getItemStateDrawableList(appConfig);
		item.setBackground(drawable);
	}

	public static void setItemBackgroundStateList(TextView item, final StateListDrawable drawable)
	{		
		item.setBackground(drawable);
	}

	public static void setHeaderGradient(View headerBlock, int headerBG) {
		// Keeps only the RGB part as six hex digits, e.g. 0xFF3366CC becomes "#3366CC", so an
		// alpha byte can be prefixed below.
		String headerBGHexStr = String.format("#%06X", (0xFFFFFF & headerBG));
		int[] colors = new int[2];
		// Gradient from fully transparent to fully opaque header colour
		String upToPercentBlack = headerBGHexStr.toUpperCase().replace("#", "#00");
		String topColor = headerBGHexStr.toUpperCase().replace("#", "#FF");
		// With "#3366CC" the stops are "#003366CC" at alpha 0 and "#FF3366CC" at alpha 255, parsed
		// into ARGB ints.
		colors[0] = Color.parseColor(upToPercentBlack);
		colors[1] = Color.parseColor(topColor);
		// The header view's background must already be a GradientDrawable from its layout, or this
		// cast throws ClassCastException; its colours are replaced in place.
		GradientDrawable headerGradient = (GradientDrawable) headerBlock.getBackground();
		headerGradient.setColors(colors);
		headerBlock.setBackground(headerGradient);
	}

	public static StateListDrawable getItemStateDrawableList(
			AppConfig config) {
		// A new drawable is built on each call, so views never share one instance.
		StateListDrawable drawable = new StateListDrawable();
		ColorDrawable activeItem = new ColorDrawable();
		activeItem.setColor(config.getSideMenuItemPressed());
		ColorDrawable inActiveItem = new ColorDrawable();
		inActiveItem.setColor(config.getSideMenuItemBG());
		// The first matching state set wins, so pressed is listed first; the second entry needs
		// enabled and unpressed, so a disabled view matches neither.
		drawable.addState(new int[]{android.R.attr.state_pressed }, activeItem);
		drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed }, inActiveItem);
		return drawable;
	}
	
	private static void setSubHeaderColors(AppConfig config, TextView item)
	{
		item.setBackgroundColor(config.getSideMenuSubHeaderBG());
		item.setTextColor(config.getSideMenuSubHeaderFG());
	}

	private static void setSubHeaderVisibility(AppConfig config, TextView item) {
		// GONE rather than INVISIBLE, so a hidden sub-header takes no space in the layout.
		item.setVisibility(config.getSideMenuShowSubHeaders() ? View.VISIBLE : View.GONE);
	}
	
	private static void setGroupSeparator(AppConfig config, View item)
	{
		item.setBackgroundColor(config.getSideMenuSectionSeparator());
	}

	public static void setSideMenuVisual(AppConfig appConfig, View sidebar) {
		TextView sideMenuHeader = getSideMenuHeader(sidebar);
		View sideMenuHeaderGradient = getSideMenuHeaderGradient(sidebar);
		View sideContainer = getSideMenuContainer(sidebar);
		View sideScroll = getSideMenuScrollview(sidebar);
		TextView sideMenuSubheader = getSideMenuRuntimeSubHeader(sidebar);
		TextView sideMenuAppSubHeader = getSideMenuAppSubHeader(sidebar);
		View sideMenuUpdate = getSideMenuUpdateItem(sidebar);
		TextView sideMenuUpdateTV = getSideMenuUpdateItemTextView(sidebar);
		View sideMenuNotifications = getSideMenuNotificationItem(sidebar);
		TextView sideMenuNotificationsTV = getSideMenuNotificationItemTextView(sidebar);
		TextView sideMenuCloseApp = getSideMenuCloseAppItem(sidebar);
		TextView sideMenuLibrary = getSideMenuLibraryItem(sidebar);
		TextView sideMenuSettings = getSideMenuSettingsItem(sidebar);
		TextView sideMenuSignOut = getSideMenuSignOutItem(sidebar);
		View sideMenuActivity = getSideMenuActivityItem(sidebar);
		TextView sideMenuActivityTV = getSideMenuActivityItemTextView(sidebar);
		View sideMenuGroup = getSideMenuGroupSeparator(sidebar);
		
		sideMenuHeader.setBackgroundColor(appConfig.getSideMenuHeaderBG());
		sideMenuHeader.setTextColor(appConfig.getSideMenuHeaderFG());
		// The size is read as scaled pixels, so it follows the user's font-size setting.
		sideMenuHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, appConfig.getSideMenuWelcomeTextSize());
		
		// The gradient fades from transparent to the same colour as the header background set
		// above.
		setHeaderGradient(sideMenuHeaderGradient, appConfig.getSideMenuHeaderBG());
		setItemColors(appConfig, sideMenuCloseApp);
		setItemColors(appConfig, sideMenuLibrary);
		setItemColors(appConfig, sideMenuSettings);
		setItemColors(appConfig, sideMenuSignOut);
		setItemColors(appConfig,sideMenuUpdateTV);
		// The notification, update and activity rows get the state background on the row view and
		// their colours on a TextView.
		setViewItemBackgroundStateList(appConfig, sideMenuNotifications);
		setItemColors(appConfig,sideMenuNotificationsTV);
		setViewItemBackgroundStateList(appConfig, sideMenuUpdate);
		setItemColors(appConfig,sideMenuUpdateTV);

		setViewItemBackgroundStateList(appConfig, sideMenuActivity);
		setItemColors(appConfig,sideMenuActivityTV);
		
		// Both sub-headers share one colour pair and one show/hide flag.
		setSubHeaderColors(appConfig, sideMenuSubheader);
		setSubHeaderVisibility(appConfig, sideMenuSubheader);
		setSubHeaderColors(appConfig, sideMenuAppSubHeader);
		setSubHeaderVisibility(appConfig, sideMenuAppSubHeader);

		setGroupSeparator(appConfig, sideMenuGroup);

		sideContainer.setBackgroundColor(appConfig.getSideMenuBG());
		sideScroll.setBackgroundColor(appConfig.getSideMenuBG());
	}
	
	public static View getSideMenuHeaderGradient(View sidebar) {
		// Each getter looks up one view by id within the sidebar only; a missing id gives null,
		// which setSideMenuVisual would then dereference.
		return sidebar.findViewById(R.id.SideBarHeaderGradient);
	}

	public static View getSideMenuGroupSeparator(View sidebar) {
		return sidebar.findViewById(R.id.side_group_separator);
	}

	private static View getSideMenuScrollview(View sidebar) {
		return sidebar.findViewById(R.id.side_scrollview);
	}
	
	public static View getSideMenuContainer(View sidebar) {
		return sidebar.findViewById(R.id.side_container);
	}
	
	private static TextView getSideMenuSignOutItem(View sidebar) {
		// These casts assume the layout declares the id as a TextView or a subclass; any other
		// view type throws ClassCastException.
		return (TextView) sidebar.findViewById(R.id.side_nav_logout);
	}
	
	public static TextView getSideMenuSettingsItem(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_settings);
	}
	
	private static TextView getSideMenuLibraryItem(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_library);
	}

	private static TextView getSideMenuActivityItemTextView(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_activity_textview);
	}

	private static View getSideMenuActivityItem(View sidebar) {
		return  sidebar.findViewById(R.id.side_nav_activity_textview);
	}

	public static TextView getSideMenuRuntimeSubHeader(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_container_subhead);
	}
	
	private static TextView getSideMenuCloseAppItem(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_app_close);
	}
	
	private static TextView getSideMenuNotificationItemTextView(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_notifications_textview);
	}

	private static View getSideMenuNotificationItem(View sidebar) {
		return sidebar.findViewById(R.id.side_nav_notifications);
	}
	
	private static View getSideMenuUpdateItem(View sidebar) {
		return sidebar.findViewById(R.id.side_nav_update);
	}

	private static TextView getSideMenuUpdateItemTextView(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_update_textview);
	}

	private static TextView getSideMenuAppSubHeader(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_app_subhead);
	}
	
	public static TextView getSideMenuHeader(View sidebar) {
		return (TextView) sidebar.findViewById(R.id.side_nav_header);
	}
}
