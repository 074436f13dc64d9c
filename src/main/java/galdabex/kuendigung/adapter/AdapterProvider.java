/*
 * Lists providers for ActivityPickProvider, each row showing a name and a category name.
 * storedList holds the set last given to addProvider. addProviderFromSearch replaces only the
 * shown list with results supplied from outside and sets searched, and restore then brings the
 * stored set back. A tap passes the provider to the activity's consumeClick. If that call or
 * binding a row throws, the adapter asks its FragmentProvider, when one is set, to reload its
 * data.
 */
package galdabex.kuendigung.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import galdabex.kuendigung.ActivityPickProvider;
import galdabex.kuendigung.FragmentProvider;
import galdabex.kuendigung.R;
import galdabex.kuendigung.object.Provider;

import com.balysv.materialripple.MaterialRippleLayout;

import io.realm.RealmResults;

import java.util.ArrayList;

public class AdapterProvider extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Provider> storedList;
    private ArrayList<Provider> list;
    private ActivityPickProvider ctx;
    private FragmentProvider fragmentProvider;
    private int mode = FragmentProvider.MODE_TOP_ANBIETER;
    /**
     * True while list shows search results; restore clears it.
     */
    private Boolean searched = false;

    public AdapterProvider(ActivityPickProvider ctx, FragmentProvider f, int mode) {
        this.ctx = ctx;
        this.mode = mode;
        this.fragmentProvider = f;
        list = new ArrayList<>();
        storedList = new ArrayList<>();

    }

    /**
     * Both lists get the providers, which replaces any search results; searched is not reset here.
     */
    public void addProvider(RealmResults<Provider> providers) {
        try {
            list.clear();
            storedList.clear();
            list.addAll(providers);
            storedList.addAll(providers);
            notifyDataSetChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * storedList is left untouched, so restore can return to the last addProvider set.
     */
    public void addProviderFromSearch(ArrayList<Provider> providers) {
        list.clear();
        list.addAll(providers);
        notifyDataSetChanged();
        searched = true;
    }

    public void restore() {
        // Skips the rebind when no search results are shown.
        if (!searched || list == null) {
            return;
        }
        list.clear();
        list.addAll(storedList);
        notifyDataSetChanged();
        searched = false;
    }

    private class ViewHolderNormal extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout content;
        public TextView title;
        public TextView category;

        public ViewHolderNormal(FrameLayout view) {
            super(view);
            this.content = view.findViewById(R.id.item_provider_content);
            this.title = view.findViewById(R.id.item_provider_title);
            this.category = view.findViewById(R.id.item_provider_category);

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
            try {
                // The position indexes list, so during a search it picks from the search results.
                ctx.consumeClick(list.get(getLayoutPosition()));
            } catch (Exception ex) {
                if (fragmentProvider != null) {
                    fragmentProvider.reloadData();
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_provider_normal, parent, false);
        return new AdapterProvider.ViewHolderNormal(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterProvider.ViewHolderNormal holderNormal = (AdapterProvider.ViewHolderNormal) holder;
        try {
            // Any exception while reading the item triggers a reload through fragmentProvider
            // instead of failing the bind.
            Provider item = list.get(position);
            holderNormal.title.setText(item.getName());
            holderNormal.category.setText(item.getCategory_name());
        } catch (Exception e) {
            if (fragmentProvider != null) {
                fragmentProvider.reloadData();
            }
        }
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
