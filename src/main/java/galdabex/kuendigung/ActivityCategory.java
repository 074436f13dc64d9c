package galdabex.kuendigung;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galdabex.kuendigung.adapter.AdapterCategory;
import galdabex.kuendigung.adapter.AdapterProviderFromCategory;
import galdabex.kuendigung.object.Category;
import galdabex.kuendigung.object.ProviderFromCategory;
import galdabex.kuendigung.utils.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class ActivityCategory extends AppCompatActivity {

    private Realm realm;
    private RecyclerView mRecyclerView;
    private EditText search;

    private AdapterCategory mAdapterCategory;
    private AdapterProviderFromCategory mAdapterProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        realm = Realm.getDefaultInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra("PARENT_NAME");
        getSupportActionBar().setTitle(title != null ? title : getString(R.string.category_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        search = findViewById(R.id.search);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);

        if (getIntent().hasExtra("CATEGORY_ID")) {
            int categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
            mAdapterProvider = new AdapterProviderFromCategory(this);
            mRecyclerView.setAdapter(mAdapterProvider);
            RealmResults<ProviderFromCategory> providers = realm.where(ProviderFromCategory.class)
                    .equalTo("category_id", categoryId)
                    .findAll()
                    .sort("name", Sort.ASCENDING);
            mAdapterProvider.addProvider(providers);
        } else {
            int parentId = getIntent().getIntExtra("PARENT_ID", 0);
            mAdapterCategory = new AdapterCategory(this);
            mRecyclerView.setAdapter(mAdapterCategory);
            RealmResults<Category> categories = realm.where(Category.class)
                    .equalTo("parent_id", parentId)
                    .findAll()
                    .sort("name_translated", Sort.ASCENDING);
            mAdapterCategory.addCategories(categories);
        }

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                if (mAdapterProvider != null) {
                    if (query.length() <= 0) {
                        mAdapterProvider.restore();
                    } else {
                        mAdapterProvider.filter(query);
                    }
                }
                if (mAdapterCategory != null) {
                    if (query.length() <= 0) {
                        mAdapterCategory.restore();
                    } else {
                        mAdapterCategory.filter(query);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Utils.REQ_PICK_PROVIDER_FROM_CATEGORY && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

}
