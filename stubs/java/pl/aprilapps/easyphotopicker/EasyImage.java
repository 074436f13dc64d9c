// Stand-in for the EasyImage picker library: gallery pick through Android's chooser, copied to a file in the cache dir.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    public static final int REQ_PICK_PICTURE_FROM_GALLERY = 7459;

    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA_IMAGE, CAMERA_VIDEO }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_TYPE, type).apply();
        // Only the gallery is offered here, while EasyImage's chooser also offers the camera. So
        // handleActivityResult answers only this request code and reports every result as
        // ImageSource.GALLERY.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(pick, chooserTitle), REQ_PICK_PICTURE_FROM_GALLERY);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY) {
            return;
        }
        int type = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, type);
            return;
        }
        try {
            File file = copyToCache(activity, data == null ? null : data.getData());
            callbacks.onImagePicked(file, ImageSource.GALLERY, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
        }
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("Kein Bild ausgewählt");
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File dir = new File(context.getCacheDir(), "EasyImage");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Ordner nicht anlegbar: " + dir);
        }
        File file = File.createTempFile("picked_", "." + (extension != null ? extension : "jpg"), dir);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Bild nicht lesbar: " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
