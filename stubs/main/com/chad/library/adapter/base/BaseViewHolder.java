// Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder (a working replacement; the library is not served).
package com.chad.library.adapter.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final Set<Integer> childClickViewIds = new LinkedHashSet<>();

    public BaseViewHolder(View view) { super(view); }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) { return (T) itemView.findViewById(id); }

    /** Shows the view when visible is true, otherwise hides it (GONE). */
    public BaseViewHolder setGone(int id, boolean visible) {
        View v = getView(id);
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Registers a child view whose taps go to OnItemClickListener.onItemChildClick. */
    public BaseViewHolder addOnClickListener(int id) {
        childClickViewIds.add(id);
        return this;
    }

    public Set<Integer> getChildClickViewIds() { return childClickViewIds; }
}
