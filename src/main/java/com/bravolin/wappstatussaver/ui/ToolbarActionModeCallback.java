/*
 * Runs the selection toolbar for a WAImageAdapter once ImageFragment has started it. The save item
 * saves each selected position with MediaFileSaver and then finishes the mode. Finishing by any
 * path clears the adapter's selection and the mode held by the tabs fragment.
 */
package com.bravolin.wappstatussaver.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.bravolin.wappstatussaver.MediaFileSaver;
import com.bravolin.wappstatussaver.R;
import com.bravolin.wappstatussaver.adapter.WAImageAdapter;

import app.fragments.StatusTabsFragment;
import app.util.ToastHelper;

/**
 * The action mode over the statuses selected in a WAImageAdapter: save saves them all, and
 * closing the mode ends the selection.
 */
public final class ToolbarActionModeCallback implements ActionMode.Callback {
    private final Context context;
    private final WAImageAdapter adapter;
    private final StatusTabsFragment tabs;

    public ToolbarActionModeCallback(Context context, WAImageAdapter adapter, StatusTabsFragment tabs) {
        this.context = context;
        this.adapter = adapter;
        this.tabs = tabs;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_selection, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu never changes after it is created.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false for any other item leaves it unhandled.
        if (item.getItemId() != R.id.action_save) return false;
        SparseBooleanArray selected = adapter.getSelectedItems();
        MediaFileSaver saver = new MediaFileSaver(context);
        for (int i = 0; i < selected.size(); i++) {
            // The keys of the selection array are adapter positions.
            saver.saveStatus(context, adapter.getItem(selected.keyAt(i)).getPath());
        }
        ToastHelper.showToast(context, selected.size() + " Saved to Gallery :)");
        // Finishing leads to onDestroyActionMode, which clears the selection.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.clearSelection();
        // Clears the mode the tabs fragment holds, which ImageFragment checks to choose between
        // toggling an item and opening it.
        tabs.setActionMode(null);
    }
}
