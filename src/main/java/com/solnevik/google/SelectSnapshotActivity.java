package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the player pick one of the snapshots in the "snapshotmetaList" extra. A pick finishes with
 * RESULT_OK and the picked metadata as "snapshotmeta", with the "conflictId" and "retrycount" this
 * activity was given; back finishes with RESULT_CANCELED.
 */
public class SelectSnapshotActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<SnapshotMetadata> snapshots = getIntent().getParcelableArrayListExtra("snapshotmetaList");
        List<String> names = new ArrayList<>();
        for (SnapshotMetadata metadata : snapshots) {
            names.add(metadata.getUniqueName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("snapshotmeta", snapshots.get(position));
                result.putExtra("conflictId", getIntent().getStringExtra("conflictId"));
                result.putExtra("retrycount", getIntent().getIntExtra("retrycount", 0));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(listView);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
