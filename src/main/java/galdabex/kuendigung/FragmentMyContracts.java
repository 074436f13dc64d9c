/*
 * Lists the stored contracts from Realm sorted by provider name and keeps the adapter current by
 * two routes. A Realm change listener hands the adapter the whole result set, and EventBus
 * EventAddContract events add or update single contracts. The Realm instance and the EventBus
 * registration open in onCreate and close in onDestroy, tied to the fragment rather than its view;
 * since the instance is retained, they outlast configuration changes. loadList runs on each view
 * creation once the adapter exists.
 */
package galdabex.kuendigung;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galdabex.kuendigung.adapter.AdapterContracts;
import galdabex.kuendigung.bus.EventAddContract;
import galdabex.kuendigung.object.Contract;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentMyContracts extends Fragment {
    /**
     * Opened in onCreate and closed in onDestroy; the live results and their listener rely on it
     * staying open in between.
     */
    private Realm realm;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private AdapterContracts mAdapter;
    private LinearLayout emptyView;
    /**
     * Kept in a field so the result set the change listener is attached to stays referenced for as
     * long as the fragment.
     */
    private RealmResults<Contract> contracts;
    private ImageView buddy;
    private TextView emptyViewTitle;
    private ProgressBar progress;

    public FragmentMyContracts() {
    }

    public static FragmentMyContracts newInstance() {
        FragmentMyContracts fragment = new FragmentMyContracts();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration here pairs with the unregister in onDestroy, so events are delivered for
        // the fragment's whole life.
        EventBus.getDefault().register(this);
        realm = Realm.getDefaultInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_my_contracts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null || !isAdded()) return;

        emptyView = view.findViewById(R.id.emptyView);
        emptyViewTitle = view.findViewById(R.id.emptyview_title);
        buddy = view.findViewById(R.id.buddy);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        progress = view.findViewById(R.id.progress);

        mLayoutManager = new LinearLayoutManager(getActivity());
        // A new adapter is built for each view, and it receives the recycler and the empty view.
        mAdapter = new AdapterContracts(getActivity(), mRecyclerView, emptyView);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Tells RecyclerView that content changes don't alter its own size, so adapter updates
        // don't re-measure the container.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        try {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(getString(R.string.my_contracts_title_one)).append(getString(R.string.my_contracts_title_two));
            ForegroundColorSpan fcs = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.colorAccent));
            // Tints the first part of the title, from 0 to its length, in the accent color.
            sb.setSpan(fcs, 0, getString(R.string.my_contracts_title_one).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyViewTitle.setText(sb, TextView.BufferType.SPANNABLE);
        } catch (Exception ignored) {
        }

        Glide
                .with(this)
                .load(R.drawable.buddy_emptyview)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(buddy);

        // Must run after the adapter is set, since loadList passes the results straight to
        // mAdapter.
        loadList();
    }

    private void loadList() {
        // findAll returns live results sorted ascending by providerName, so providers "Beta" and
        // "Alpha" are listed as Alpha, then Beta.
        contracts = realm
                .where(Contract.class)
                .findAll()
                .sort("providerName", Sort.ASCENDING);

        // Fills the list once now; after that the listener refills it with the whole sorted
        // collection on every change, ignoring the change set.
        mAdapter.addContracts(contracts);

        contracts.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Contract>>() {
            @Override
            public void onChange(RealmResults<Contract> contracts, OrderedCollectionChangeSet changeSet) {
                mAdapter.addContracts(contracts);
            }
        });
    }

    @Subscribe
    public void onEvent(final EventAddContract event) {
        if (!isAdded() || getActivity() == null) return;
        // EventBus calls subscribers on the posting thread by default, so the adapter work is
        // moved to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isUpdate decides whether the contract is added as new or replaces an existing
                // entry.
                if (!event.isUpdate) {
                    mAdapter.addContract(event.contract);
                } else {
                    mAdapter.updateContract(event.contract);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration and closes the Realm instance opened in onCreate, once the
        // fragment itself is destroyed.
        EventBus.getDefault().unregister(this);
        realm.close();
    }
}
