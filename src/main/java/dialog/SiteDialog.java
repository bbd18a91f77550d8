/*
 * Builds a title and a ListView in code; the list shows siteNames through an ArrayAdapter, and
 * setSites refills that list and tells the adapter. A tap before a listener is set does nothing.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import api.SiteItem;

/**
 * Lists the sites by name and hands the name the user taps to the listener. The dialog stays
 * open after a tap: the listener dismisses it once the site is accepted.
 */
public class SiteDialog extends Dialog {

    /**
     * Backing list of the adapter below; it is changed in place, never replaced, because the
     * adapter keeps this same list object.
     */
    private final List<String> siteNames = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private OnSiteSelectedListener onSiteSelectedListener;

    public SiteDialog(Context context) {
        super(context);

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText("Select Site");
        title.setTextSize(18);
        title.setPadding(0, 0, 0, padding / 2);
        layout.addView(title);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, siteNames);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes siteNames, which holds the rows in the order shown.
                if (onSiteSelectedListener != null)
                    onSiteSelectedListener.onSiteSelected(siteNames.get(position));
            }
        });
        layout.addView(listView);

        setContentView(layout);
    }

    /**
     * Replaces all rows with the names of the given sites in their order; null gives an empty
     * list, and duplicate names stay as separate rows.
     */
    public void setSites(List<SiteItem> sites) {
        siteNames.clear();
        if (sites != null) {
            for (SiteItem site : sites)
                siteNames.add(site.getName());
        }
        // Without this call the ListView would keep showing the old rows.
        adapter.notifyDataSetChanged();
    }

    public void setOnSiteSelectedListener(OnSiteSelectedListener onSiteSelectedListener) {
        this.onSiteSelectedListener = onSiteSelectedListener;
    }

    public interface OnSiteSelectedListener {
        void onSiteSelected(String name);
    }
}
