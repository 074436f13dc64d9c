/*
 * Shows one of two lists from the local Realm database, chosen by the "MODE" argument: every
 * stored provider, or the top-level categories sorted by translated name. onViewCreated builds the
 * adapter for that mode, then loadLocalData starts an async Realm query whose change listener
 * fills the adapter and hides the progress bar once it has items. An EventLoadTopProviders on the
 * EventBus with a matching mode hides the progress bar and either reruns the local query or shows
 * the network error. searchProvider runs a server search on a background task and hands the parsed
 * providers to the provider adapter.
 */
package galdabex.kuendigung;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galdabex.kuendigung.adapter.AdapterCategory;
import galdabex.kuendigung.adapter.AdapterProvider;
import galdabex.kuendigung.analytics.Analytics;
import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.bus.EventLoadTopProviders;
import galdabex.kuendigung.object.Category;
import galdabex.kuendigung.object.Provider;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentProvider extends Fragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private Realm realm;
    private ProgressBar progress;
    // Realm keeps only weak references to results, so these hold them while their listeners wait.
    private RealmResults<Provider> topProviders;
    private RealmResults<Category> categories;

    public AdapterProvider mAdapterTopProvider;
    public AdapterCategory mAdapterCategory;

    /**
     * Mode values: newInstance stores one under "MODE", onCreate reads it back, and onEvent
     * compares it with the event's mode so each fragment reacts only to loads for its own list.
     */
    public static int MODE_TOP_ANBIETER = 0;
    public static int MODE_KATEGORIEN = 1;

    private int mode = MODE_TOP_ANBIETER;

    /**
     * Runs on the main thread when the async provider query first completes and again on each
     * later change, passing the whole result set to the adapter each time. While the table is
     * empty the progress bar stays visible, so an empty first result keeps the spinner until data
     * or the load event arrives.
     */
    private RealmChangeListener changeListenerTop = new RealmChangeListener() {
        @Override
        public void onChange(Object element) {
            mAdapterTopProvider.addProvider((RealmResults<Provider>) element);

            if (mAdapterTopProvider.getItemCount() > 0) {
                progress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Same pattern for categories: the spinner is hidden only once at least one top-level category
     * has reached the adapter.
     */
    private RealmChangeListener changeListenerCategory = new RealmChangeListener() {
        @Override
        public void onChange(Object element) {
            mAdapterCategory.addCategories((RealmResults<Category>) element);
            if (mAdapterCategory.getItemCount() > 0) {
                progress.setVisibility(View.GONE);
            }
        }
    };


    /**
     * The mode goes into the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment from its arguments.
     */
    public static FragmentProvider newInstance(int mode) {
        FragmentProvider fragment = new FragmentProvider();
        Bundle args = new Bundle();
        args.putInt("MODE",mode);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentProvider() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the top-providers mode when "MODE" is absent; this relies on the fragment
        // being built through newInstance, since only then is an arguments Bundle present.
        mode = getArguments().getInt("MODE",MODE_TOP_ANBIETER);
        // Registered for the whole fragment lifetime and paired with unregister in onDestroy, so
        // events can reach onEvent while the view is being rebuilt.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Realm instance is opened per view and closed in onDestroyView, so the queries and
        // listeners started from loadLocalData belong to the view's lifetime.
        realm = Realm.getDefaultInstance();
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_provider, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null || !isAdded()) {
            return;
        }

        mRecyclerView = view.findViewById(R.id.recycler_view);
        progress = view.findViewById(R.id.progress);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setHasFixedSize(true);

        // Only the adapter for the current mode is created; the other stays null, which is why
        // searchProvider returns early when mAdapterTopProvider is null.
        if(mode==MODE_TOP_ANBIETER) {
            // The cast requires the hosting activity to be an ActivityPickProvider whenever this
            // mode is used.
            mAdapterTopProvider = new AdapterProvider((ActivityPickProvider) getActivity(), FragmentProvider.this, mode);
            mRecyclerView.setAdapter(mAdapterTopProvider);
        }

        if(mode==MODE_KATEGORIEN) {
            mAdapterCategory = new AdapterCategory(getActivity());
            mRecyclerView.setAdapter(mAdapterCategory);
        }

        loadLocalData();

    }

    private void loadLocalData() {

        if(mode==MODE_TOP_ANBIETER) {
            // The async query returns at once with no loaded data; the adapter is filled only when
            // changeListenerTop fires.
            topProviders = realm.where(Provider.class).findAllAsync();
            topProviders.addChangeListener(changeListenerTop);
        }

        if(mode==MODE_KATEGORIEN) {
            // Keeps only rows with parent_id 0, sorted ascending by name_translated. A second call
            // from onEvent replaces the field with a new result and attaches the listener to that
            // one.
            categories = realm.where(Category.class).equalTo("parent_id", 0).findAllAsync().sort("name_translated", Sort.ASCENDING);
            categories.addChangeListener(changeListenerCategory);
        }

    }

    /**
     * Reload the top providers from the local database
     */
    public void reloadData() {

        // Unlike loadLocalData this is a synchronous findAll on the calling thread, and it does
        // nothing in category mode.
        if(mode==MODE_TOP_ANBIETER)
            mAdapterTopProvider.addProvider(realm.where(Provider.class).findAll());

    }

    /**
     * Search a provider
     * @param query Query to search
     */
    public void searchProvider(String query) {

        // A null query, or category mode where the provider adapter is null, does nothing. An
        // empty string restores the adapter's own list instead of searching: clearing the box to
        // "" calls restore, while "a" starts a network search.
        if(query==null || mAdapterTopProvider==null) return;

        if(query.length()<=0) {
            mAdapterTopProvider.restore();
        } else {
            new doSearchProvider(query).execute();
        }

    }

    /**
     * Handle the result of loading the top providers
     */
    @Subscribe
    public void onEvent(final EventLoadTopProviders event) {

        // Not this mode, not our task
        if(!isAdded() || mode!=event.mode) return;

        // The event may be posted from a background thread, so every view change is moved to the
        // UI thread. On success the local query is rerun so the adapter picks up the newly stored
        // rows.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);

                if(event.success) {

                    loadLocalData();

                } else {
                    Api.showError(getActivity(), getString(R.string.generell_error_network), event.error);
                }
            }
        });


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onCreateView for this view.
        realm.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Performs one HTTP search call in doInBackground, turns the JSON array into unmanaged
     * Provider objects, and delivers them to the adapter in onPostExecute on the main thread.
     */
    private class doSearchProvider extends AsyncTask<Void, Integer, ArrayList<Provider>> {

        private String search = "";
        private String error;

        public doSearchProvider(String search) {
            this.search = search;
        }

        @Override
        protected void onPreExecute() {
            if(progress!=null) {
                progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<Provider> doInBackground(Void... voids) {
            // A separate Realm instance is opened here because Realm instances may only be used on
            // the thread that opened them; it is closed before returning.
            Realm realm = Realm.getDefaultInstance();
            ArrayList<Provider> result = new ArrayList<>();
            OkHttpClient client = Api.getOkHttpClientWithoutCache(getActivity());
            // The query is encoded so it cannot alter the rest of the URL
            HttpUrl.Builder urlBuilder = HttpUrl.parse(Api.getSearchProviderApi(getActivity()).replace("!!qry!!",Uri.encode(search))).newBuilder();
            String url = urlBuilder.build().toString();

            Request request = Api.getRequest(getActivity(), url);
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // A non-successful response returns an empty list. A failure while reading or
                    // parsing jumps to the catch, returning only the providers collected up to
                    // that point, and the error to show.
                    JSONArray array = new JSONArray(response.body().string());
                    JSONObject obj;

                    for(int i=0;i<array.length();i++) {

                        // optJSONObject yields null for an element that is not an object, and the
                        // setters below then throw, ending the loop in the catch.
                        obj = array.optJSONObject(i);

                        Provider provider = new Provider();
                        // Missing keys become 0 or an empty string through optInt and optString
                        // instead of throwing.
                        provider.setId(obj.optInt("id"));
                        provider.setCountry_id(obj.optInt("country_id"));
                        provider.setCategory_id(obj.optInt("category_id"));
                        provider.setId_string(obj.optString("id_string"));
                        provider.setName(obj.optString("name"));
                        provider.setContract_name(obj.optString("contract_name"));
                        provider.setCancellation_term(obj.optString("cancellation_term"));
                        provider.setCancellation_form_company(obj.optString("cancellation_form_company"));
                        provider.setCancel_contract_sentence(obj.optString("cancel_contract_sentence"));
                        provider.setSend_button_enabled(obj.optInt("send_button_enabled"));

                        // The category name comes from the local database by category_id; when no
                        // local category matches, the provider is added without one.
                        RealmResults<Category> categories = realm.where(Category.class).equalTo("id", provider.getCategory_id()).findAll();
                        if(categories.size()>0)
                            provider.setCategory_name(categories.get(0).getName_translated());

                        result.add(provider);

                    }

                }
                response.close();
            } catch (Exception e) {
                // Kept for onPostExecute, which shows it on the UI thread.
                error = e.toString();
            }

            realm.close();
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Provider> result) {
            // The fragment may have been detached while the request ran; the result is then
            // dropped.
            if(!isAdded() || getActivity()==null) return;

            // Every finished search is reported, including empty and failed ones.
            Analytics.getInstance(getActivity()).analyzeSearch(search);
            // Results are shown even when error is set, so a partial list and the error message
            // can appear together.
            mAdapterTopProvider.addProviderFromSearch(result);

            if(error != null) {
                Api.showError(getActivity(), getString(R.string.generell_error_network), error);
            }

            if(progress!=null) {
                progress.setVisibility(View.GONE);
            }
        }
    }

}
