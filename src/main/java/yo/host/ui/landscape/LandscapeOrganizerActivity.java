/*
 * Builds a plain ListView whose names list is index-aligned with the ids extra. For each remote
 * landscape whose manifest is missing, it asks the landscape manager to load it. When a load
 * listener fires, every name is recomputed and the adapter refreshed. Tapping a row returns the id
 * at that position with RESULT_OK and closes the screen.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;

/**
 * Lists the landscapes of the "ids" extra by name; a pick returns its id as "selectedLandscapeId".
 * As on the properties screen, a remote landscape's name is empty until its manifest is loaded.
 */
public class LandscapeOrganizerActivity extends Activity {
    private ArrayList<String> ids;
    /**
     * Backs the adapter directly and shares ids' order, so position i in the list is always
     * ids.get(i); it must not be resized after onCreate.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final EventListener manifestLoadListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The event is not inspected, so each finished load refreshes every name. Ids still
            // without a manifest stay empty.
            for (int i = 0; i < ids.size(); i++) {
                names.set(i, getName(ids.get(i)));
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "ids" extra is required: without it ids is null and the loop below throws.
        ids = getIntent().getStringArrayListExtra("ids");
        for (String id : ids) {
            names.add(getName(id));
            // Only ids starting with "http" count as remote, and such ids must already have an
            // entry in the collection, because getManifest() is called on it without a null check.
            if (id.startsWith("http") && LandscapeInfoCollection.geti().get(id).getManifest() == null) {
                LandscapeManager.geti().loadManifest(id, manifestLoadListener);
            }
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Position indexes ids because names was filled in the same order.
                data.putExtra("selectedLandscapeId", ids.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(list);
    }

    private static String getName(String id) {
        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        // Looks up the manifest's name through LocaleManager; an unknown id gives "" just like a
        // missing manifest.
        return info != null && info.getManifest() != null ? LocaleManager.get(info.getManifest().getName()) : "";
    }
}
