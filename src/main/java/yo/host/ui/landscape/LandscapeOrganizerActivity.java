package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import rs.lib.locale.LocaleManager;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Lists the landscapes of the "ids" extra by name; a pick returns its id as "selectedLandscapeId".
 */
public class LandscapeOrganizerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> ids = getIntent().getStringArrayListExtra("ids");
        ArrayList<String> names = new ArrayList<>();
        for (String id : ids) {
            LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
            names.add(info != null && info.getManifest() != null ? LocaleManager.get(info.getManifest().getName()) : id);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("selectedLandscapeId", ids.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(list);
    }
}
