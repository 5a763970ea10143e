/*
 * Watch history: lists the HistoryStore entries, newest first, with their episode and progress.
 * A row resumes its episode in the player; the cross removes one entry and the header clears all.
 */
package com.lanlenix.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanlenix.app.R;
import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.HistoryStore;

import java.util.ArrayList;
import java.util.List;

/** Halaman Riwayat tontonan. */
public class HistoryActivity extends AppCompatActivity {
    private HistoryStore history;
    private final List<HistoryStore.Entry> data = new ArrayList<>();
    private RecyclerView.Adapter<VH> adapter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_history);
        history = new HistoryStore(this);
        findViewById(R.id.btnHistoryBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnHistoryClear).setOnClickListener(v -> { history.clear(); refresh(); });
        RecyclerView list = findViewById(R.id.recyclerHistory);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<VH>() {
            @Override public VH onCreateViewHolder(ViewGroup p, int t) {
                return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_history, p, false));
            }
            @Override public void onBindViewHolder(VH h, int i) {
                HistoryStore.Entry e = data.get(i);
                h.title.setText(e.title);
                h.info.setText("Episode " + e.episode + " · " + e.percent() + "%");
                h.label.setText(e.label);
                h.progress.setProgress(e.percent());
                Glide.with(h.img).load(ApiClient.normalizeMediaUrl(e.image))
                        .placeholder(R.drawable.bg_poster_placeholder).error(R.drawable.bg_poster_placeholder).into(h.img);
                h.itemView.setOnClickListener(v -> open(e));
                h.remove.setOnClickListener(v -> { history.remove(e.platform, e.bookId); refresh(); });
            }
            @Override public int getItemCount() { return data.size(); }
        };
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        data.clear();
        data.addAll(history.list());
        adapter.notifyDataSetChanged();
        findViewById(R.id.txtHistoryEmpty).setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void open(HistoryStore.Entry e) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("platform", e.platform);
        i.putExtra("book_id", e.bookId);
        i.putExtra("episode", e.episode);
        i.putExtra("title", e.title);
        i.putExtra("image", e.image);
        i.putExtra("accent", e.accent);
        i.putExtra("label", e.label);
        startActivity(i);
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView img; TextView title, info, label; ProgressBar progress; View remove;
        VH(View v) {
            super(v);
            img = v.findViewById(R.id.imgHist);
            title = v.findViewById(R.id.txtHistTitle);
            info = v.findViewById(R.id.txtHistInfo);
            label = v.findViewById(R.id.txtHistLabel);
            progress = v.findViewById(R.id.progressHist);
            remove = v.findViewById(R.id.btnHistRemove);
        }
    }
}
