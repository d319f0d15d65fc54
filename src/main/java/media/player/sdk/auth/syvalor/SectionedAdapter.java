/*
 * Merges several MvpdListAdapters into one list, placing a header row before each section's rows.
 * Positions are flattened in the key order of visibleSections: the header sits at offset 0,
 * followed by that section's items. filter() rebuilds visibleSections and headers from allSections
 * and leaves out sections with no matches. allSections keeps every section so a later, wider
 * search can bring them back. Both maps share the same adapter objects.
 */
package media.player.sdk.auth.syvalor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.newssynergy.wearecentralpa.R;

import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("rawtypes")
class SectionedAdapter extends BaseAdapter {
    private Map<String, MvpdListAdapter> visibleSections;
    private Map<String, MvpdListAdapter> allSections;
    /**
     * Holds one header string per visible section. getView matches them to sections by index, so
     * their order must follow the ascending key order of visibleSections.
     */
    private ArrayAdapter<String> headers;

    public SectionedAdapter(Context context) {
        super();
        visibleSections = new TreeMap<String, MvpdListAdapter>();
        allSections = new TreeMap<String, MvpdListAdapter>();
        headers = new ArrayAdapter<String>(context, R.layout.mvpd_item_header);
    }

    protected void filter(String text) {
        visibleSections.clear();
        headers.clear();

        for (String section : allSections.keySet()) {
            MvpdListAdapter adapter = allSections.get(section);
            int count = adapter.filter(text);
            if (count > 0) {
                visibleSections.put(section, adapter);
                headers.add(section);
            }
            adapter.notifyDataSetChanged();
        }
        headers.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    /**
     * Headers are appended in call order, so sections must be added in ascending key order.
     * buildAdapter does this by walking a TreeMap.
     */
    protected <T> void addSection(String section, MvpdListAdapter adapter) {
        headers.add(section);
        visibleSections.put(section, adapter);
        allSections.put(section, adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : visibleSections.values())
            total += adapter.getCount() + 1; // add one
        return total;

    }

    @Override
    public Object getItem(int position) {

        // Each section takes a header plus its rows in turn. With "A" holding 2 items, position 3
        // is header "B" and position 4 is B's first item.
        for (Object section : visibleSections.keySet()) {
            Adapter adapter = visibleSections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return section;
            if (position < size)
                return adapter.getItem(position - 1);
            position -= size;
        }

        // Positions past the end give null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 1;

        for (Object section : visibleSections.keySet()) {
            Adapter adapter = visibleSections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return 0;
            if (position < size)
                return typeOffset + adapter.getItemViewType(position - 1);

            position -= size;
            typeOffset += adapter.getViewTypeCount();
        }

        // A position past the end gives -1.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int headerIndex = 0;
        for (Object section : visibleSections.keySet()) {
            Adapter adapter = visibleSections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return headers.getView(headerIndex, convertView, parent);
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);
            // headerIndex counts the sections passed, which keeps it in step with the header
            // strings' order.
            headerIndex++;
            position -= size;
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // One type for headers, plus the types of each visible section.
        int total = 1;
        for (Adapter adapter : visibleSections.values())
            total += adapter.getViewTypeCount();

        return total;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows (type 0) report as disabled, so only provider rows take clicks.
        return (getItemViewType(position) != 0);
    }
}
