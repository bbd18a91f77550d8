/*
 * Shows SiteEntry records in a BaseAdapter list, writing each entry's name and code into a
 * request_locks_item row and reusing the given row view when there is one. getItem returns null
 * and getItemId returns 0 for every position, so lookups through the adapter yield no item and all
 * rows share id 0.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belderen.wmsenshub_enterprise.R;

import java.util.List;

import app.model.SiteEntry;

public class RequestLocksAdapter extends BaseAdapter {

    Context context;
    List<SiteEntry> items;

    public RequestLocksAdapter(Context context, List<SiteEntry> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View v = view;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(R.layout.request_locks_item, null);
        }

        TextView lockNameView = v.findViewById(R.id.text_rlocks_lock_name);
        TextView siteNameView = v.findViewById(R.id.text_rlocks_site_name);

        // The name goes into the lock-name view and the code into the site-name view.
        lockNameView.setText(items.get(i).getName());
        siteNameView.setText(items.get(i).getCode());

        return v;
    }
}
