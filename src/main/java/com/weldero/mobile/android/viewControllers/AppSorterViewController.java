/*
 * Lets the user reorder favourite apps by dragging rows in a list, then saves that order. The
 * constructor fills mAppList from AWContainerApp.mAppsListData, and the first refreshView call
 * builds the drag-sort list and its adapter. Drops reorder mAppList in place, and the adapter
 * reads rows from it. Save writes each row's index back as listOrder, refreshes each cache file
 * and the launcher list, then closes the activity; cancel closes it without writing.
 */
package com.weldero.mobile.android.viewControllers;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppSorterActivity;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class AppSorterViewController extends ViewController {

  private AppSorterActivity mActivity = null;
  private DragSortListView mListView = null;
  private DragSortListView.DropListener mDropListener = null;
  private DragSortController mDragSortController = null;
  private ArrayList<String> mAppList = null;
  private AppSorterListAdapter mAdapter = null;

  public AppSorterViewController (AppSorterActivity activity, ViewGroup sortPage) {

    mActivity = activity;
    initAppList ();
    bindToView (sortPage);
  }

  /**
   * Places each favourite with a non-negative listOrder into an array slot named by that order,
   * then copies slots 0..highestOrder in order; for example, favourites with orders 2, 0 and 1
   * come out as the order-0 app, the order-1 app, then the order-2 app.
   */
  private void initAppList () {

    Set<String> apps = AWContainerApp.mAppsListData.keySet ();
    int listSize = apps.size ();
    mAppList = new ArrayList<String> (listSize);
    String[] unsortedList = new String[listSize];

    // Stays -1 when no favourite has an order, so the copy loop below adds nothing and the list is
    // empty.
    int highestOrder = -1;
    for (String key : apps) {

      AppDataModel app = AWContainerApp.mAppsListData.get (key);
      if (app.isFavourite && (app.listOrder >= 0)) {
        unsortedList[app.listOrder] = app.name;
        if (app.listOrder > highestOrder) {
          highestOrder = app.listOrder;
        }
      }
    }

    for (int i = 0; i <= highestOrder; i++) {
      mAppList.add (unsortedList[i]);
    }
  }

  private void setUpListView () {

    mListView = (DragSortListView) mView.findViewById (R.id.app_sorter_list);
    // Returns with no adapter or drag setup if the layout lacks the list or the app list was never
    // built.
    if ((mListView == null) || (mAppList == null)) return;
    if (mAdapter == null) {
      mAdapter = new AppSorterListAdapter ();
      mListView.setAdapter (mAdapter);
    }

    // Moves the dragged name by removing it and reinserting it at the target index; for example,
    // dropping from 0 to 2 in [A, B, C] gives [B, C] and then [B, C, A].
    mDropListener = new DragSortListView.DropListener () {
      @Override
      public void drop (int from, int to) {

        if (from != to) {
          String item = mAppList.get (from);
          mAppList.remove (item);
          mAppList.add (to, item);
          mAdapter.notifyDataSetChanged ();
        }
      }
    };
    // The same controller serves as float view manager and touch listener, so drags start from the
    // row's base view and sorting is on but removal is off.
    mDragSortController = new DragSortController (mListView);
    mDragSortController.setDragHandleId (R.id.app_sort_item_base);
    mDragSortController.setDragInitMode (DragSortController.ON_DRAG);
    mDragSortController.setRemoveEnabled (false);
    mDragSortController.setSortEnabled (true);
    mListView.setDropListener (mDropListener);
    mListView.setFloatAlpha (0.5F);
    mListView.setFloatViewManager (mDragSortController);
    mListView.setOnTouchListener (mDragSortController);
    mListView.setDragEnabled (true);
  }

  /**
   * The first call builds the list view; later calls only redraw rows from the current mAppList.
   */
  @Override
  public void refreshView () {

    if (mListView == null) {
      setUpListView ();
    } else {
      mAdapter.notifyDataSetChanged ();
    }
  }

  /**
   * Writes each row's position as the app's new listOrder and updates its cache file before the
   * launcher rebuilds its list from the saved orders.
   */
  private void saveOrderAndExit () {

    for (int i = 0; i < mAppList.size (); i++) {
      String appName = mAppList.get (i);
      AWContainerApp.mAppsListData.get (appName).listOrder = i;
      AWContainerApp.mAppListController.updateAppCacheFile (appName);
    }
    AWContainerApp.mLauncher.initAppList ();
    mActivity.finish ();
  }

  @Override
  protected void addEventListeners () {

    ImageButton save = (ImageButton) mView.findViewById (R.id.app_sorter_save);
    save.setOnClickListener (new View.OnClickListener () {
      public void onClick (View v) {
        saveOrderAndExit ();
      }
    });

    ImageButton cancel = (ImageButton) mView.findViewById (R.id.app_sorter_cancel);
    cancel.setOnClickListener (new View.OnClickListener () {
      public void onClick (View v) {
        mActivity.finish ();
      }
    });
  }

  /**
   * Each row is the AppDataModel looked up by the name at that position in mAppList, so a reorder
   * shows after notifyDataSetChanged.
   */
  private class AppSorterListAdapter extends BaseAdapter {

    public int getCount () {
      return mAppList.size ();
    }

    public Object getItem (int position) {
      String appName = mAppList.get (position);
      return AWContainerApp.mAppsListData.get (appName);
    }

    /**
     * Uses the name's hash as the row id, so ids follow the app rather than its position.
     */
    public long getItemId (int position) {
      String appName = mAppList.get (position);
      return appName.hashCode ();
    }

    /**
     * Reuses a recycled row when given one but always reconfigures it for the app at this
     * position.
     */
    public View getView (int position, View convertView, ViewGroup parent) {

      AppDataModel app = (AppDataModel) getItem (position);
      if (convertView == null) {
        LayoutInflater inflater = mActivity.getLayoutInflater ();
        convertView = inflater.inflate (R.layout.app_sorter_item, parent, false);
      }
      configureItemView (app, convertView);
      return convertView;
    }
  }

  public void configureItemView (AppDataModel app, View theRow) {

    // The row is tagged with the app name, which ties the view to its app.
    theRow.setTag (app.name);

    TextView title = (TextView) theRow.findViewById (R.id.app_sort_item_title);
    title.setText (app.displayName);
    ImageView icon = (ImageView) theRow.findViewById (R.id.app_sort_item_icon);
    setIconImage (app.name, icon);

    TextView desc = (TextView) theRow.findViewById (R.id.app_sort_item_desc);
    desc.setText (app.description);
  }

  /**
   * Sets the icon only if a file for the app exists; otherwise the holder's current image is left
   * as it is.
   */
  private void setIconImage (String appName, ImageView holder) {

    boolean fileExists = AWContainerApp.mFileManager.hasAppIconFile (appName);
    if (fileExists) {
      File iconFile = AWContainerApp.mFileManager.getAppIconFile (appName);
      holder.setImageURI (Uri.fromFile (iconFile));
    }
  }
}
