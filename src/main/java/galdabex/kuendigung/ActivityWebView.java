/*
 * Shows a web page inside the app, under a toolbar that carries the app's label and an up arrow
 * that closes the screen. The caller passes the page in the URL extra. The imprint address from
 * the string resources is loaded instead when MODE is MODE_IMPRINT or when URL is missing. The
 * base context is wrapped by ViewPump so that its inflation hooks apply to this screen.
 */
package galdabex.kuendigung;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ActivityWebView extends AppCompatActivity {

    public static int MODE_IMPRINT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getApplicationInfo().loadLabel(getPackageManager()));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        int mode = getIntent().getIntExtra("MODE", 0);
        String url = getIntent().getStringExtra("URL");
        // MODE defaults to 0, which is not MODE_IMPRINT, so a start with only a URL shows that
        // URL, and a start with neither extra shows the imprint.
        if (mode == MODE_IMPRINT || url == null) {
            url = getString(R.string.url_imprint);
        }

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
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
