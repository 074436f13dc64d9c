/*
 * Shows the user's contracts in a RecyclerView under a summary row, and switches to a separate
 * empty view when there are none. Index 0 of list holds a synthetic Contract of TYPE_HEAD;
 * updateHead recomputes its count and cost sum after adds and removals, and every later index
 * holds a real contract. getItemViewType reads each item's stored type, so the head row and the
 * normal rows get different layouts. A tap on a row opens ActivityAddContract, and a context menu
 * offers deletion after a confirmation. Deletion also removes the record from Realm by its id.
 */
package galdabex.kuendigung.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import galdabex.kuendigung.ActivityAddContract;
import galdabex.kuendigung.R;
import galdabex.kuendigung.object.Contract;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.NumberFormat;
import java.util.ArrayList;

public class AdapterContracts extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Contract> list;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private Activity ctx;

    public AdapterContracts(Activity ctx, RecyclerView recyclerView, LinearLayout emptyView) {
        this.ctx = ctx;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        list = new ArrayList<>();
    }

    public void addContracts(RealmResults<Contract> contracts) {
        // An empty result only toggles visibility; list keeps whatever it held before.
        if (contracts.size() <= 0) {
            this.recyclerView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The list is rebuilt from scratch, with a fresh head first and the contracts after
            // it, so the head sits at index 0 when updateHead reads it.
            list.clear();
            list.add(getHead());
            notifyItemInserted(0);
            list.addAll(contracts);

            notifyDataSetChanged();
            updateHead();
        }
    }

    public void addContract(Contract contract) {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        // A head is added only when list is fully empty. Removing the last contract leaves the old
        // head in place, so list is [head], the new contract lands at index 1, and updateHead then
        // sets the count to 1 and the sum to that contract's cost.
        if (list.size() <= 0) {
            list.add(getHead());
            notifyItemInserted(0);
        }
        list.add(contract);
        notifyItemInserted(list.size() - 1);
        updateHead();
    }

    public void updateContract(Contract contract) {
        // The match uses Contract.equals; if nothing matches, the call changes nothing.
        int pos = list.indexOf(contract);
        if (pos >= 0) {
            list.set(pos, contract);
            notifyItemChanged(pos);
        }
    }

    public void removeContract(final Contract contract) {
        // The id is copied into a final local so that the async transaction below can use it.
        final long contractID = contract.getId();
        int pos = list.indexOf(contract);
        if (pos >= 0) {
            list.remove(pos);
            notifyItemRemoved(pos);
            // When only the head is left there are no contracts, so the empty view is shown and
            // the head is not recomputed.
            if (list.size() <= 1) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                updateHead();
            }
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Deletes every Contract row with this id off the UI thread via
                    // executeTransactionAsync, after the row has already left the list.
                    realm.where(Contract.class).equalTo("id", contractID).findAll().deleteAllFromRealm();
                }
            });
            realm.close();
        }
    }

    /**
     * Builds the placeholder head row; its count and sum stay unset until updateHead fills them.
     */
    private Contract getHead() {
        Contract result = new Contract();
        result.setType(Contract.TYPE_HEAD);
        return result;
    }

    private void updateHead() {
        // With only the head, or nothing, there is nothing to sum, and list.get(0) would fail on
        // an empty list.
        if (list.size() <= 1) {
            return;
        }
        Contract head = list.get(0);
        Double sum = 0.0;

        // The loop starts at 1 to skip the head. For two contracts costing 9.99 and 20.0, list
        // size is 3, so the count becomes 2 and the sum 29.99.
        for (int i = 1; i < list.size(); i++) {
            sum += list.get(i).getCost();
        }
        head.setContractCount(list.size() - 1);
        head.setCostSum(sum);
        notifyItemChanged(0);
    }

    private class ViewHolderNormal extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        public LinearLayout content;
        public TextView name;
        public TextView contractEnd;
        public TextView costs;
        public ImageView bell;

        public ViewHolderNormal(FrameLayout view) {
            super(view);
            this.content = view.findViewById(R.id.content);
            this.name = view.findViewById(R.id.item_contracts_normal_name);
            this.costs = view.findViewById(R.id.item_contracts_normal_price);
            this.contractEnd = view.findViewById(R.id.item_contracts_normal_end);
            this.bell = view.findViewById(R.id.item_contracts_normal_bell);

            MaterialRippleLayout.on(content)
                    .rippleDelayClick(false)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(ctx.getResources().getColor(R.color.colorAccent))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();

            this.content.setOnClickListener(this);
            this.content.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tapped contract's id goes to ActivityAddContract as CONTRACT_ID.
            Intent i = new Intent(ctx, ActivityAddContract.class);
            Contract item = list.get(getLayoutPosition());
            i.putExtra("CONTRACT_ID", item.getId());
            ctx.startActivity(i);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Adds a single delete entry, whose click this holder handles in onMenuItemClick.
            MenuItem delete = menu.add(R.string.generell_delete);
            delete.setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            // The message puts the tapped contract's provider name in place of the !!vertrag!!
            // placeholder; Cancel only closes the dialog.
            alert.setMessage(ctx.getString(R.string.my_contracts_delete).replace("!!vertrag!!", list.get(getLayoutPosition()).getProviderName()));
            alert.setNegativeButton(R.string.generell_cancel, null);
            alert.setPositiveButton(R.string.generell_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removal goes through removeContract, which updates the list, the head and
                    // Realm.
                    removeContract(list.get(getLayoutPosition()));
                }
            });
            alert.show();
            return true;
        }
    }

    private class ViewHolderHead extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView buddy;

        public ViewHolderHead(FrameLayout itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.item_contracts_head_title);
            this.subtitle = itemView.findViewById(R.id.item_contracts_head_subline);
            this.buddy = itemView.findViewById(R.id.item_contracts_head_buddy);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Contract.TYPE_HEAD) {
            FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contracts_head, parent, false);
            return new ViewHolderHead(view);
        } else {
            FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contracts_normal, parent, false);
            return new ViewHolderNormal(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == Contract.TYPE_HEAD) {
            ViewHolderHead holderHead = (ViewHolderHead) holder;
            Contract item = list.get(position);

            // The summed costs use the currency format of the default locale.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            Glide.with(ctx).load(R.drawable.buddy_head).transition(DrawableTransitionOptions.withCrossFade()).into(holderHead.buddy);
            holderHead.title.setText(format.format(item.getCostSum()));
            // !!sum!! becomes the count plus a space, and then the plural form for that count is
            // appended. With 3 contracts the text gets "3 " followed by the quantity string for 3.
            holderHead.subtitle.setText(ctx.getString(R.string.my_contracts_head_subtitle)
                    .replace("!!sum!!", item.getContractCount() + " ") +
                    ctx.getResources().getQuantityString(R.plurals.plural_contract, item.getContractCount()));
        } else if (getItemViewType(position) == Contract.TYPE_NORMAL) {
            ViewHolderNormal holderNormal = (ViewHolderNormal) holder;
            Contract item = list.get(position);

            holderNormal.name.setText(item.getProviderName());
            holderNormal.costs.setText(item.getCostsString());
            holderNormal.contractEnd.setText(item.getDateAsStringForAdapter(ctx, item.getEndsAt()));

            // The bell shows only for contracts with remind set; GONE is set explicitly because
            // holders are reused.
            if (item.getRemind()) {
                holderNormal.bell.setVisibility(View.VISIBLE);
            } else {
                holderNormal.bell.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The stored type picks the layout: TYPE_HEAD gets the head layout and any other type gets
        // the normal one, while onBindViewHolder binds only TYPE_HEAD and TYPE_NORMAL.
        return list.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
