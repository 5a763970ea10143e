/*
 * Drives a platform picker sheet inside an existing view: a four-column RecyclerView of platform
 * chips with full-width group headers, a total label, and an overlay that dismisses the sheet.
 * setPlatforms turns a flat list of platform JSON objects into rows with synthetic header objects,
 * hands them to PlatformAdapter, and hides the loading grid inserted at construction. Picking a
 * chip hides the sheet and then reports the slug and label to the Listener. show and hide toggle
 * only the root's visibility.
 */
package com.lanlenix.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlenix.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class PlatformSheetController {
  public interface Listener {
    void onPlatformPicked(String slug, String label);
  }

  private final View root;
  private final PlatformAdapter adapter;
  private final Listener listener;
  private final TextView total;
  /**
   * Set only when the recycler's parent is a ViewGroup; otherwise both stay null and setPlatforms
   * skips hiding.
   */
  private View skeleton;
  private android.view.ViewGroup skeletonParent;

  public PlatformSheetController(Activity activity, View view, Listener listener) {
    this.listener = listener;
    // Falls back to the given view when it has no platformSheetRoot child, so that view may itself
    // be the sheet.
    View found = view.findViewById(R.id.platformSheetRoot);
    root = found != null ? found : view;
    total = root.findViewById(R.id.txtPlatformTotal);
    RecyclerView list = root.findViewById(R.id.recyclerPlatforms);
    // Hides before notifying, so the listener already sees the sheet gone; a null listener just
    // closes the sheet.
    adapter = new PlatformAdapter((slug, label) -> {
      hide();
      if (this.listener != null) this.listener.onPlatformPicked(slug, label);
    });
    GridLayoutManager lm = new GridLayoutManager(activity, 4);
    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      // Headers take all 4 columns so each group starts on a new row, and chips take one cell; the
      // 4 must match the manager's span count.
      @Override public int getSpanSize(int p) {
        return adapter.isHeader(p) ? 4 : 1;
      }
    });
    list.setLayoutManager(lm);
    list.setAdapter(adapter);
    if (list.getParent() instanceof android.view.ViewGroup) {
      skeletonParent = (android.view.ViewGroup) list.getParent();
      skeleton = Skeleton.platformGrid(activity);
      int listIdx = skeletonParent.indexOfChild(list);
      // Inserted directly after the recycler in the same parent and stays until setPlatforms sets
      // it GONE.
      skeletonParent.addView(skeleton, listIdx + 1);
    }
    View overlay = root.findViewById(R.id.platformOverlay);
    if (overlay != null) overlay.setOnClickListener(v -> hide());
    root.setElevation(32f);
  }

  /**
   * Copying into items makes null input act as an empty list. A header row is added whenever a
   * non-empty group_label differs from the last one, so grouping depends on input order: A, A, B,
   * A yields headers A, B, A. Empty groups add no header and don't reset lastGroup, so A, "", A
   * gives one header.
   */
  public void setPlatforms(List<JSONObject> platforms) {
    List<JSONObject> items = new ArrayList<>();
    if (platforms != null) items.addAll(platforms);
    List<JSONObject> rows = new ArrayList<>();
    String lastGroup = "";
    for (int i = 0; i < items.size(); i++) {
      JSONObject item = items.get(i);
      String group = item.optString("group_label", "");
      if (!group.isEmpty() && !group.equals(lastGroup)) {
        // A header is an object whose only key is "_header"; the adapter tells rows apart by that
        // key alone.
        try { JSONObject hdr = new JSONObject(); hdr.put("_header", group); rows.add(hdr); } catch (Exception ignored) { }
        lastGroup = group;
      }
      rows.add(item);
    }
    adapter.setData(rows);
    if (skeleton != null) skeleton.setVisibility(View.GONE);
    // Counts only platforms, not the header rows added above.
    if (total != null) total.setText("Total " + items.size() + " app");
  }

  public void show() {
    if (root == null) return;
    root.setVisibility(View.VISIBLE);
    // Bringing the root to front with a raised elevation keeps the sheet drawn above its siblings.
    root.bringToFront();
    root.setElevation(32f);
    root.requestLayout();
  }

  public void hide() {
    if (root != null) root.setVisibility(View.GONE);
  }

  public boolean isVisible() {
    return root != null && root.getVisibility() == View.VISIBLE;
  }

  /**
   * View type 1 is a header built as a plain TextView; type 0 is a chip inflated from
   * item_platform_chip.
   */
  static class PlatformAdapter extends RecyclerView.Adapter<PlatformAdapter.VH> {
    interface Pick { void onPick(String slug, String label); }
    private final List<JSONObject> data = new ArrayList<>();
    private final Pick pick;
    PlatformAdapter(Pick pick) { this.pick = pick; }
    void setData(List<JSONObject> items) { data.clear(); data.addAll(items); notifyDataSetChanged(); }
    /**
     * The bounds check lets the span lookup ask about any position without an index error.
     */
    boolean isHeader(int pos) { return pos >= 0 && pos < data.size() && data.get(pos).has("_header"); }
    @Override public int getItemViewType(int pos) { return isHeader(pos) ? 1 : 0; }
    @Override public VH onCreateViewHolder(android.view.ViewGroup p, int vt) {
      if (vt == 1) {
        android.widget.TextView tv = new android.widget.TextView(p.getContext());
        tv.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(Th.c(tv.getContext(), R.color.app_muted));
        tv.setTextSize(12);
        tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tv.setLetterSpacing(0.12f);
        tv.setPadding(Ui.dp(p.getContext(), 6), Ui.dp(p.getContext(), 14), 0, Ui.dp(p.getContext(), 4));
        return new VH(tv, true);
      }
      View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_platform_chip, p, false);
      return new VH(v);
    }
    @Override public void onBindViewHolder(VH h, int i) {
      JSONObject o = data.get(i);
      if (o.has("_header")) { ((android.widget.TextView) h.itemView).setText(o.optString("_header").toUpperCase()); return; }
      String label = o.optString("label");
      String slug = o.optString("slug");
      h.label.setText(label);
      bindLogo(h, o, label);
      // The badge is hidden explicitly otherwise, because recycled holders may still show OFF from
      // an earlier item.
      if (o.optBoolean("playback_down")) { h.badge.setVisibility(View.VISIBLE); h.badge.setText("OFF"); }
      else h.badge.setVisibility(View.GONE);
      try {
        GradientDrawable accent = new GradientDrawable();
        accent.setCornerRadius(999);
        // A missing accent uses the red default; an unparsable colour throws, is caught, and
        // leaves whatever background the recycled holder had.
        accent.setColor(Color.parseColor(o.optString("accent", "#DC2626")));
        h.accent.setBackground(accent);
      } catch (Exception ignored) {}
      h.itemView.setOnClickListener(v -> pick.onPick(slug, label));
    }
    @Override public int getItemCount() { return data.size(); }

    private void bindLogo(VH h, JSONObject o, String label) {
      if (h.logo == null) return;
      // Uses the first letter of the trimmed label, upper-cased, or "?" for a blank label; items
      // without a slug get a grid glyph instead.
      String initial = label == null || label.trim().isEmpty() ? "?" : label.trim().substring(0, 1).toUpperCase();
      if (o.optString("slug").isEmpty()) initial = "▦";
      h.initial.setText(initial);
      try {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Ui.dp(h.initial.getContext(), 10));
        int accent = Color.parseColor(o.optString("accent", "#DC2626"));
        bg.setColor(Ui.blend(accent, 0xFF141414, 0.35f));
        h.initial.setBackground(bg);
      } catch (Exception ignored) {}
      // Clears the image and hides it before any load, so a recycled holder never shows the
      // previous platform's logo.
      h.logo.setImageDrawable(null);
      h.logo.setVisibility(View.INVISIBLE);
      String logoUrl = o.optString("logo", "");
      // A JSON null comes back from optString as the text "null", so it is handled like a missing
      // logo.
      if (logoUrl.isEmpty() || logoUrl.equals("null")) {
        h.logo.setTag("");
      } else {
        // A loaded bitmap is shown; on failure the logo stays invisible.
        PlatformLogoLoader.load(h.logo, logoUrl, bmp -> {
          h.logo.setImageBitmap(bmp);
          h.logo.setVisibility(View.VISIBLE);
        }, () -> h.logo.setVisibility(View.INVISIBLE));
      }
    }

    static class VH extends RecyclerView.ViewHolder {
      TextView label; TextView badge; View accent; android.widget.ImageView logo; TextView initial;
      /**
       * Header holders leave every field null; onBindViewHolder returns for headers before
       * touching them, and bindLogo returns when logo is null.
       */
      VH(View v, boolean header) { super(v); }
      VH(View v) { super(v);
        label = v.findViewById(R.id.txtPlatformLabel);
        badge = v.findViewById(R.id.txtPlatformBadge);
        accent = v.findViewById(R.id.platformAccent);
        logo = v.findViewById(R.id.imgPlatformLogo);
        initial = v.findViewById(R.id.txtPlatformInitial);
      }
    }
  }
}
