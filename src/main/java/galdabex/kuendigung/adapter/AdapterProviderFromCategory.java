/*
 * Lists the providers of one category by name and returns the picked provider's id to the screen
 * that started the hosting activity. storedList keeps the set from the last addProvider. list
 * holds what is shown: filter can narrow it locally and addProviderFromSearch can replace it. Both
 * set searched, so restore can copy storedList back. A tap puts PROVIDER_ID into the activity's
 * own launch intent, sets RESULT_OK and finishes.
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

import galdabex.kuendigung.R;
import galdabex.kuendigung.object.ProviderFromCategory;

import com.balysv.materialripple.MaterialRippleLayout;

import io.realm.RealmResults;

import java.util.ArrayList;

public class AdapterProviderFromCategory extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ProviderFromCategory> storedList;
    private ArrayList<ProviderFromCategory> list;
    private Boolean searched = false;
    /**
     * The previous filter query. The empty start value is contained in any query, so the first
     * filter narrows list.
     */
    private String oldSearch = "";
    private Activity ctx;

    public AdapterProviderFromCategory(Activity ctx) {
        this.ctx = ctx;
        list = new ArrayList<>();
        storedList = new ArrayList<>();
    }

    /**
     * Resets both lists to the new providers and drops any filter; searched and oldSearch keep
     * their values.
     */
    public void addProvider(RealmResults<ProviderFromCategory> providers) {
        list.clear();
        storedList.clear();
        list.addAll(providers);
        storedList.addAll(providers);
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
     * oldSearch is not touched here, so a later filter whose query contains the old one narrows
     * these search results rather than storedList.
     */
    public void addProviderFromSearch(ArrayList<ProviderFromCategory> providers) {
        list.clear();
        list.addAll(providers);
        notifyDataSetChanged();
        searched = true;
    }

    /**
     * Matches case-insensitively on the name. A query that does not contain the previous one, e.g.
     * "tel" after "tele" or "nord" after "stad", rescans storedList, since dropped items may match
     * again. A query that contains it narrows the current list.
     */
    public void filter(String search) {
        // Matches are gathered separately because base may be list itself, which is cleared
        // afterwards.
        ArrayList<ProviderFromCategory> tempList = new ArrayList<ProviderFromCategory>();
        ArrayList<ProviderFromCategory> base = list;
        // search must not be null; it is lowercased here.
        if (!search.toLowerCase().contains(oldSearch.toLowerCase())) {
            base = storedList;
        }
        // Stored before the scan so the next call can compare against it.
        oldSearch = search;
        for (int i = 0; i < base.size(); i++) {
            if (base.get(i).getName().toLowerCase().contains(search.toLowerCase())) {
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
            // Reusing getIntent keeps the extras the activity was started with and adds
            // PROVIDER_ID to them for the caller.
            Intent intent = ctx.getIntent();
            intent.putExtra("PROVIDER_ID", list.get(getLayoutPosition()).getId());
            ctx.setResult(Activity.RESULT_OK, intent);
            ctx.finish();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Shares the category row layout, whose title view has the id item_provider_title.
        FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_normal, parent, false);
        return new AdapterProviderFromCategory.ViewHolderNormal(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterProviderFromCategory.ViewHolderNormal holderNormal = (AdapterProviderFromCategory.ViewHolderNormal) holder;
        ProviderFromCategory item = list.get(position);
        holderNormal.title.setText(item.getName());
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout.
        return 0;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
