/*
 * Gathers small static helpers used across screens. They start the provider pickers with their
 * request codes, show snackbars, hide the keyboard and play shake and scroll effects. They also
 * render text into a PNG file and open store, FAQ, web and mail intents. None of the helpers keeps
 * state beyond the two request-code fields.
 */
package galdabex.kuendigung.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import galdabex.kuendigung.ActivityCategory;
import galdabex.kuendigung.ActivityPickProvider;
import galdabex.kuendigung.R;
import galdabex.kuendigung.object.Category;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {
    /**
     * Request codes that callers compare in onActivityResult; they have to differ from each other
     * and from any other request codes the same activity uses.
     */
    public static int REQ_PICK_PROVIDER_FROM_CATEGORY = 10;
    public static int REQ_PICK_PROVIDER = 11;

    /**
     * Opens the provider picker. Picking for a contract answers the picked provider as a result.
     */
    public static void startProviderPick(Activity a, int mode) {
        Intent intent = new Intent(a, ActivityPickProvider.class);
        intent.putExtra("MODE", mode);
        // In every other mode the picker starts without the caller waiting for a result.
        if (mode == ActivityPickProvider.MODE_PICK_FOR_CONTRACT) {
            a.startActivityForResult(intent, REQ_PICK_PROVIDER);
        } else {
            a.startActivity(intent);
        }
    }

    /**
     * Opens the providers of a subcategory; the picked one comes back as PROVIDER_ID.
     */
    public static void startProviderPickFromCategory(Activity a, Category category) {
        Intent intent = new Intent(a, ActivityCategory.class);
        intent.putExtra("PARENT_NAME", category.getName_translated());
        intent.putExtra("CATEGORY_ID", category.getId());
        a.startActivityForResult(intent, REQ_PICK_PROVIDER_FROM_CATEGORY);
    }

    public static void showSnack(Activity a, View v, int res) {
        showSnack(a, v, a.getString(res));
    }

    public static void showSnack(Activity a, View v, String text) {
        // Snackbar's manager holds a snackbar that waits for the one before it only weakly, so
        // the view keeps it until it shows.
        Snackbar snackbar = Snackbar.make(v, text, Snackbar.LENGTH_LONG);
        // setTag(int, Object) needs a resource id as its key; a newer snackbar on the same view
        // replaces the one stored before it.
        v.setTag(R.id.snackbar, snackbar);
        snackbar.show();
    }

    public static void hideKeyboard(Activity a, View v) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view has to be attached to a window, because its token tells the input manager which
        // window's keyboard to close.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void shakeView(View v) {
        // CycleInterpolator(5) swings the view between 10 px left and 10 px right five times in
        // 500 ms, which is 100 ms per swing.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(5));
        v.startAnimation(shake);
    }

    public static void scrollToView(ScrollView scrollView, View v) {
        Rect rect = new Rect();
        // The view's own rectangle is converted into the scroll view's coordinates, so nested
        // views land in the right place; only the top edge is used, and x stays 0.
        v.getDrawingRect(rect);
        scrollView.offsetDescendantRectToMyCoords(v, rect);
        scrollView.smoothScrollTo(0, rect.top);
    }

    public static int getDatePickerDialogTheme() {
        return R.style.DatePickerTheme;
    }

    /**
     * Draws the text into a PNG file and answers its path.
     */
    public static String textAsBitmap(Context c, String text, float textSize, int textColor) throws IOException {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // ascent is negative, so its negation is the distance from the top to the baseline. For
        // example, ascent -30 and descent 8 put the baseline at 30 and make the bitmap 39 px high;
        // a measured width of 120.4 gives 121 px.
        float baseline = -paint.ascent();
        Bitmap image = Bitmap.createBitmap((int) (paint.measureText(text) + 1), (int) (baseline + paint.descent() + 1), Bitmap.Config.ARGB_8888);
        new Canvas(image).drawText(text, 0, baseline, paint);
        // The current time in the name gives each call its own file in the app's private files
        // directory; this method never deletes earlier files.
        File file = new File(c.getFilesDir(), "signature_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 is ignored.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    public static float convertDpToPixel(float dp, Context c) {
        // For example, 16 dp at a density of 2.0 gives 32 px; the result is not rounded.
        return dp * c.getResources().getDisplayMetrics().density;
    }

    public static boolean isValidEmail(String email) {
        // The pattern has to match the whole string, so an address with surrounding spaces fails
        // the check.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Whether the store's billing service is there to bind.
     */
    public static boolean isIabServiceAvailable(Context c) {
        // Looks for any service that answers the billing bind action in the com.android.vending
        // package; an empty result means billing cannot be bound.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return !c.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    public static void rateApp(Activity a) {
        openUrl(a, a.getString(R.string.url_store));
    }

    public static void showFaq(Activity a) {
        openUrl(a, a.getString(R.string.url_faq));
    }

    public static void openUrl(Context c, String url) {
        // Throws ActivityNotFoundException when no installed app handles the URL.
        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendMail(Context c, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the address goes into
        // the URI exactly as given, without encoding.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        c.startActivity(intent);
    }
}
