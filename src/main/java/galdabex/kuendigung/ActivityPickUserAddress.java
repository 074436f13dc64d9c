package galdabex.kuendigung;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.utils.Utils;

import com.balysv.materialripple.MaterialRippleLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ActivityPickUserAddress extends AppCompatActivity {

    private LinearLayout content;
    private EditText name;
    private EditText street;
    private EditText cityZip;
    private TextView save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_user_address);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.user_address_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        content = findViewById(R.id.content);
        name = findViewById(R.id.user_address_name);
        street = findViewById(R.id.user_address_street);
        cityZip = findViewById(R.id.user_address_city_zip);
        save = findViewById(R.id.user_address_save);

        MaterialRippleLayout.on(save)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        name.setText(UserAddress.getName(this));
        street.setText(UserAddress.getStreet(this));
        cityZip.setText(UserAddress.getCityZip(this));

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(ActivityPickUserAddress.this, name);

                if (name.getText().toString().trim().length() <= 0) {
                    Utils.showSnack(ActivityPickUserAddress.this, content, R.string.user_address_missing_name);
                    Utils.shakeView(name);
                    return;
                }

                UserAddress.setName(ActivityPickUserAddress.this, name.getText().toString().trim());
                UserAddress.setStreet(ActivityPickUserAddress.this, street.getText().toString().trim());
                UserAddress.setCityZip(ActivityPickUserAddress.this, cityZip.getText().toString().trim());
                setResult(RESULT_OK);
                finish();
            }
        });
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

}
