/*
 * Downloads catalogue data into Realm and reports each stage on the EventBus as an
 * EventLoadTopProviders. The calls chain through OkHttp callbacks. init, when requested, sends the
 * locale and time zone and then always proceeds to loadCategories. loadCategories upserts
 * categories and then always proceeds to loadTop, which replaces the provider table and copies
 * category names onto providers. So whenever the category load succeeds, categories are written
 * before providers look them up. Events are tagged MODE_KATEGORIEN or MODE_TOP_ANBIETER and carry
 * a success flag and, on failure, an error text.
 */
package galdabex.kuendigung.service;

import android.app.IntentService;
import android.content.Intent;

import galdabex.kuendigung.FragmentProvider;
import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.bus.EventLoadTopProviders;
import galdabex.kuendigung.object.Category;
import galdabex.kuendigung.object.Provider;
import galdabex.kuendigung.object.ProviderFromCategory;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class ServiceLoadProvider extends IntentService {


    public ServiceLoadProvider() {
        super("LoadData");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent, missing extras or no INIT key all fall back to loading categories and
        // then top providers.
        if(intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("INIT") ){ loadCategories(); return; }
        // With INIT true, payment and shipping options are requested right after the init request
        // is enqueued, without waiting for its reply; INIT false loads only categories and top
        // providers.
        if(intent.getExtras().getBoolean("INIT", true)) {
            init();
            loadPayment();
            loadShipping();
        }else{
            loadCategories();
        }
    }

    private void init(){
        OkHttpClient client = Api.getOkHttpClientWithoutCache(this);
        // Lower-cased locale parts: for example, a German-Germany locale gives country "de" and
        // language "de", plus a time-zone id such as Europe/Berlin.
        String countryCode = Locale.getDefault().getCountry().toLowerCase();
        String languageCode = Locale.getDefault().getLanguage().toLowerCase();
        String timezone = TimeZone.getDefault().getID();
        Request request = Api.getRequest(this, HttpUrl.parse(Api.getInit(this)
                .replaceAll("!!tz!!",timezone)
                .replaceAll("!!ln!!",languageCode)
                .replaceAll("!!cn!!",countryCode)).newBuilder().build().toString());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loadCategories();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The init reply body is not read; success, network failure and HTTP errors all
                // lead to loadCategories, so categories load even when init fails.
                response.close();
                if (!response.isSuccessful()) {
                    loadCategories();
                } else {
                    try {
                        loadCategories();
                    } catch (Exception e) {
                        loadCategories();
                    }
                }
            }
        });
    }


    /**
     * Errors are swallowed so that a failed options load does not stop the remaining steps of the
     * intent.
     */
    private void loadPayment(){
        try {
            Api.getPaymentOptions(this);
        }catch (Exception e){}
    }

    private void loadShipping(){
        try {
            Api.getShippingOptions(this);
        }catch (Exception e){}
    }



    private void loadCategories(){
        OkHttpClient client = Api.getOkHttpClientWithoutCache(this);
        Request request = Api.getRequest(this, HttpUrl.parse(Api.getCategories(this)).newBuilder().build().toString());
        // Callbacks run on an OkHttp thread, so Realm is opened and closed inside them; a Realm
        // instance belongs to the thread that opened it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_KATEGORIEN, false, e.toString()));
                loadTop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On an HTTP error loadTop still runs, so top providers can load without fresh
                // categories.
                if (!response.isSuccessful()) {
                    response.close();
                    loadTop();
                    EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_KATEGORIEN, false, response.message()));
                } else {
                    try {
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                try {
                                    // The body is read inside the transaction.
                                    // createOrUpdateAllFromJson inserts new categories and updates
                                    // those with matching primary keys, and categories absent from
                                    // the reply stay in place.
                                    JSONArray array = new JSONArray(response.body().string());
                                    realm.createOrUpdateAllFromJson(Category.class, array);
                                    // loadTop is started on success and on failure alike, so top
                                    // providers are always requested after a category attempt.
                                    EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_KATEGORIEN, true, null));
                                    loadTop();
                                } catch (Exception e) {
                                    EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_KATEGORIEN, false, e.toString()));
                                    loadTop();
                                }
                            }
                        });
                        realm.close();
                    }catch (Exception e){
                        // Reached when opening Realm or running the transaction throws; it still
                        // posts a failure and moves on to loadTop.
                        EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_KATEGORIEN, false, e.toString()));
                        loadTop();
                    }
                }
            }
        });
    }

    private void loadTop(){
        OkHttpClient client = Api.getOkHttpClientWithoutCache(this);
        Request request = Api.getRequest(this, HttpUrl.parse(Api.getTopProvider(this)).newBuilder().build().toString());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_TOP_ANBIETER, false, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_TOP_ANBIETER, false, response.message()));
                } else {
                    try {
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                try {
                                    // The body string is kept because a response body can be read
                                    // only once, and it is parsed twice below.
                                    String body = response.body().string();
                                    JSONArray array = new JSONArray(body);
                                    // All Provider rows are deleted first, so the table holds
                                    // exactly the providers in this reply; ProviderFromCategory
                                    // rows are only upserted and never cleared here.
                                    realm.where(Provider.class).findAll().deleteAllFromRealm();
                                    realm.createOrUpdateAllFromJson(Provider.class, array);
                                    array = new JSONArray(body);
                                    realm.createOrUpdateAllFromJson(ProviderFromCategory.class, array);
                                    RealmResults<Provider> providers = realm.where(Provider.class).findAll();
                                    int id;
                                    RealmResults<Category> cat;
                                    // Copies each provider's category name from the stored
                                    // Category with the same id: for example, category_id 7 takes
                                    // the translated name of Category 7. With no such category,
                                    // the provider keeps whatever category name the JSON set.
                                    for(int i=0; i<providers.size(); i++){
                                        id = providers.get(i).getCategory_id();
                                        cat = realm.where(Category.class).equalTo("id", id).findAll();
                                        if(cat.size() > 0){
                                            providers.get(i).setCategory_name(cat.get(0).getName_translated());
                                        }
                                    }
                                    // Success is posted from inside the transaction, after every
                                    // provider has been written and named.
                                    EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_TOP_ANBIETER, true, null));
                                } catch (Exception e) {
                                    EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_TOP_ANBIETER, false, e.toString()));
                                }
                            }
                        });
                        realm.close();
                    }catch (Exception e){
                        EventBus.getDefault().post(new EventLoadTopProviders(FragmentProvider.MODE_TOP_ANBIETER, false, e.toString()));
                    }
                }
            }
        });
    }

}
