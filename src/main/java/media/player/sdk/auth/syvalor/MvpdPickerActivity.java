/*
 * Lists the providers the AccessEnabler offered, limited to the ids the manager allows, under one
 * header per initial letter, with a search box. onCreate deserializes each "mvpd_data" string from
 * the "mvpd_bundled_data" intent bundle. Each allowed provider goes into both mvpds and
 * sectionsByInitial. Each group is then sorted, and a SectionedAdapter is built with one
 * MvpdListAdapter per initial. Tapping a row passes the matching Mvpd to selectProvider and
 * closes. The back key or back icon passes null. Typing in the search box filters all sections at
 * once.
 */
package media.player.sdk.auth.syvalor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.jalvilix.androidsdk.util.DeviceUtils;
import com.jalvilix.androidsdk.util.SdkLog;

import app.resource.ids.ViewIds;
import com.newssynergy.wearecentralpa.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class MvpdPickerActivity extends Activity {
    /**
     * TreeMap keeps initials in ascending string order, so sections appear as "A", "B", …, with
     * uppercase initials before lowercase ones.
     */
    Map<String, ArrayList<MvpdItem>> sectionsByInitial;
    ArrayList<Mvpd> mvpds;
    ListView listView;
    SyvaLorManager manager;

    public MvpdPickerActivity() {
        super();
        sectionsByInitial = new TreeMap<String, ArrayList<MvpdItem>>();
    }

    /**
     * A linear scan of mvpds. It returns null when nothing matches, and that null is then passed
     * on to selectProvider.
     */
    private Mvpd findMvpd(String id) {
        for (Mvpd mvpd: mvpds) {
            if (mvpd.getId() == id)
                return mvpd;
        }

        return null;
    }

    private void sortSections() {
        for (String key : sectionsByInitial.keySet()) {
            // Sorting uses MvpdItem.compareTo, which orders by display name without regard to
            // case.
            Collections.sort(sectionsByInitial.get(key));
        }
    }

    private void addMvpd(Mvpd mvpd) {

        MvpdItem mvpdItem = new MvpdItem(mvpd.getId(), mvpd.getDisplayName());
        String initial = mvpdItem.getInitial();


        // For example, "Cedar TV" and "Crest Net" share the list under "C", while "cedar tv" would
        // start a separate "c" list.
        if (sectionsByInitial.containsKey(initial)) {
            sectionsByInitial.get(initial).add(mvpdItem);
        } else {
            ArrayList<MvpdItem> arr = new ArrayList<MvpdItem>();
            arr.add(mvpdItem);
            sectionsByInitial.put(initial, arr);
        }
    }

    /**
     * Each section adapter wraps the very list stored in the map, so filtering changes that list
     * in place.
     */
    private <T> SectionedAdapter buildAdapter() {
        SectionedAdapter adapter = new SectionedAdapter(getApplicationContext());
        for (String key : sectionsByInitial.keySet()) {
            ArrayList<MvpdItem> items = sectionsByInitial.get(key);
            adapter.addSection(key, new MvpdListAdapter(this, items));
        }
        return adapter;
    }

    @Override
    public void onBackPressed()
    {
        SdkLog.logDebug("MvpdPickerActivity", "android back button is pressed.");
        manager.selectProvider(null);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mvpd_picker);
        manager = SyvaLorManager.getInstance();
        listView = (ListView) findViewById(ViewIds.ap_listView);
        boolean isTablet = DeviceUtils.isTablet(this);
        setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        Intent intent = getIntent();
        // If the extra is missing, bundle is null and reading "mvpd_data" below throws
        // NullPointerException.
        final Bundle bundle = intent.getBundleExtra("mvpd_bundled_data");


        mvpds = new ArrayList<Mvpd>();
        int listSize = manager.getAllowedMvpdIds().size();
        ArrayList<String> filterArrList = manager.getAllowedMvpdIds();
        ArrayList<String> serializedMvpdListData = bundle.getStringArrayList("mvpd_data");
        Iterator<String> iterator = serializedMvpdListData.iterator();
        while (iterator.hasNext()) {
            String serializedData = iterator.next();
            Mvpd mvpdAccess = null;
            try {
                mvpdAccess = Mvpd.deserialze(serializedData);
            } catch (ClassNotFoundException e) {
                SdkLog.logError("MvpdPickerActivity", "Skipping mvdp due to deserialize error: " + e.getMessage());
            } catch (IOException e) {
                SdkLog.logError("MvpdPickerActivity", "Skipping mvdp due to deserialize error: " + e.getMessage());
            }
            // Entries that fail to deserialize stay null and are skipped after logging. Providers
            // whose id is not in the allowed list are dropped too.
            if (mvpdAccess != null && filterArrList.contains(mvpdAccess.getId())) {
                mvpds.add(mvpdAccess);
                addMvpd(mvpdAccess);
            }
        }
        SdkLog.logDebug("MvpdPickerActivity", "There are " + sectionsByInitial.size() + " mvpds on the list");
        // Sorting must come before buildAdapter, because each MvpdListAdapter copies its list into
        // allItems when it is built. Sorting afterwards would be undone by the first filter.
        sortSections();
        SectionedAdapter adapter = this.buildAdapter();

        listView.setAdapter(adapter);


        findViewById(ViewIds.adobe_pass_frame_back_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SdkLog.logDebug("MvpdPickerActivity", "back icon is pressed.");
                        manager.selectProvider(null);
                        finish();
                    }
                });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The item comes from the ViewHolder tag that MvpdListAdapter.getView sets. Header
                // rows report as disabled in SectionedAdapter.isEnabled.
                MvpdItem item = ((MvpdListAdapter.ViewHolder) view.getTag()).item;

                manager.selectProvider(findMvpd(item.getId()));
                finish();
            }
        });

        final EditText searchText = (EditText)findViewById(ViewIds.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Runs on every change with the full box text, so clearing the box brings back
                // every section.
                adapter.filter(searchText.getText().toString());

            }
        });

    }
}
