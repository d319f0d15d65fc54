/*
 * Shows the display names of one section of the provider list. filter() refills the shown list
 * from a copy of the starting items.
 */
package media.player.sdk.auth.syvalor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.resource.ids.ViewIds;
import com.newssynergy.wearecentralpa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class MvpdListAdapter extends ArrayAdapter<MvpdItem> {
    private List<MvpdItem> items;
    /**
     * A snapshot of the items taken at construction. Later filtering always rebuilds items from
     * it, so the starting order is the order that is kept.
     */
    private List<MvpdItem> allItems = new ArrayList<MvpdItem>();
    private Activity activity;

    public MvpdListAdapter(Activity context, List<MvpdItem> items) {
        super(context, R.layout.mvpd_item, items);
        this.activity = context;
        this.items = items;
        allItems.addAll(items);
    }

    /**
     * Case-insensitive substring match. For example, "cab" keeps "Cedar Cable" and drops "Crest
     * Net". A null or empty text restores every item. The returned count lets SectionedAdapter
     * hide a section that is left empty.
     */
    protected int filter(String text) {
        items.clear();
        if (text == null || text.length() == 0) {
            items.addAll(allItems);
        } else {
            for (MvpdItem item : allItems) {
                if (item.getDisplayName().toLowerCase(Locale.US).contains(text.toLowerCase())) {
                    items.add(item);
                }
            }
        }
        return items.size();
    }

    @Override
    public int getCount() {
        // Reads the shared list directly, so the result follows filter() at once.
        return items.size();
    }

    static class ViewHolder {
        public TextView text;
        public MvpdItem item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.mvpd_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            // The item is stored in the tag so the picker's click listener can read it back from
            // the clicked view.
            viewHolder.item = items.get(position);
            viewHolder.text = (TextView)view.findViewById(ViewIds.mvpdText);
            view.setTag(viewHolder);
            viewHolder.text.setText(items.get(position).getDisplayName());

            return view;

    }
}
