/*
 * Feeds a RecyclerView with Category rows through one layout, each row showing the translated
 * name. addCategories loads both lists, and filter narrows the shown rows by text. restore copies
 * storedList back only after a filter has run, which searched tracks. A tap branches on the item's
 * parent id: an item with a positive parent id goes to Utils.startProviderPickFromCategory, and
 * any other item opens ActivityCategory for a result.
 */
package galdabex.kuendigung.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import galdabex.kuendigung.ActivityCategory;
import galdabex.kuendigung.R;
import galdabex.kuendigung.object.Category;
import galdabex.kuendigung.utils.Utils;

import com.balysv.materialripple.MaterialRippleLayout;

import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Lists categories. storedList keeps the full set from the last addCategories, while list holds the
 * rows shown, which filter may narrow.
 */
public class AdapterCategory extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Category> storedList;
    private ArrayList<Category> list;
    /**
     * Set by filter and cleared by restore; while it is false, restore returns at once and skips a
     * needless full rebind.
     */
    private Boolean searched = false;
    /**
     * The last query passed to filter. The empty start value is contained in every query, so the
     * first call narrows list, which at that point equals storedList.
     */
    private String oldSearch = "";
    private Activity ctx;

    public AdapterCategory(Activity ctx) {
        this.ctx = ctx;
        list = new ArrayList<>();
        storedList = new ArrayList<>();
    }

    /**
     * Both lists get the same items, so any earlier filter is discarded; searched and oldSearch
     * keep their values.
     */
    public void addCategories(RealmResults<Category> categories) {
        list.clear();
        storedList.clear();
        list.addAll(categories);
        storedList.addAll(categories);
        notifyDataSetChanged();
    }

    public void restore() {
        if (!searched) {
            return;
        }
        list.clear();
        list.addAll(storedList);
        notifyDataSetChanged();
        searched = false;
    }

    /**
     * Matches case-insensitively on either name field. Unless the query contains the previous one,
     * e.g. "stro" after "strom" or "gas" after "str", items removed earlier may match again, so the
     * scan restarts from storedList. Otherwise it narrows the current list. An empty query after a
     * longer one yields every stored item.
     */
    public void filter(String search) {
        // Matches are collected separately because base may be list itself, and clearing list
        // before the scan would empty the source.
        ArrayList<Category> tempList = new ArrayList<Category>();
        ArrayList<Category> base = list;
        // search must not be null, since it is lowercased here.
        if (!search.toLowerCase().contains(oldSearch.toLowerCase())) {
            base = storedList;
        }
        // Stored before the scan so the next call can compare against it.
        oldSearch = search;
        for (int i = 0; i < base.size(); i++) {
            if (base.get(i).getName().toLowerCase().contains(search.toLowerCase())
                    || base.get(i).getName_translated().toLowerCase().contains(search.toLowerCase())) {
                tempList.add(base.get(i));
            }
        }
        list.clear();
        list.addAll(tempList);
        notifyDataSetChanged();
        searched = true;
    }

    private class ViewHolderNormal extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout content;
        public TextView title;

        public ViewHolderNormal(FrameLayout view) {
            super(view);
            this.content = view.findViewById(R.id.item_provider_content);
            this.title = view.findViewById(R.id.item_provider_title);

            MaterialRippleLayout.on(content)
                    .rippleDelayClick(false)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(ctx.getResources().getColor(R.color.colorAccent))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();
            this.content.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position indexes list, so after a filter it refers to the shown, narrowed rows,
            // not to storedList.
            Category item = list.get(getLayoutPosition());
            // An item whose parent id is 1 or more is handed to Utils. An item with 0 or below
            // opens ActivityCategory under REQ_PICK_PROVIDER_FROM_CATEGORY, with its translated
            // name as PARENT_NAME and its id as PARENT_ID.
            if (item.getParent_id() > 0) {
                Utils.startProviderPickFromCategory(ctx, item);
            } else {
                Intent intent = new Intent(ctx, ActivityCategory.class);
                intent.putExtra("PARENT_NAME", item.getName_translated());
                intent.putExtra("PARENT_ID", item.getId());
                ctx.startActivityForResult(intent, Utils.REQ_PICK_PROVIDER_FROM_CATEGORY);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of item_category_normal is cast to FrameLayout, which the holder's constructor
        // requires.
        FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_normal, parent, false);
        return new AdapterCategory.ViewHolderNormal(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterCategory.ViewHolderNormal holderNormal = (AdapterCategory.ViewHolderNormal) holder;
        Category item = list.get(position);
        holderNormal.title.setText(item.getName_translated());
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single normal holder, so the type is constant.
        return 0;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
