package yo.skyeraser.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log;
import rs.lib.concurrent.BackgroundTask;
import rs.lib.dates.LocaleStrings;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.LandscapeFolder;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.file.ContextFileAccess;
import yo.skyeraser.core.storage.DocumentStorageSaver;
import yo.skyeraser.core.storage.FileStorageSaver;
import yo.skyeraser.core.storage.PhotoStorageSaver;
import yo.skyeraser.reader.LandscapeInfoReader;

/**
 * The photo landscape editor, as far as the organizer reaches it. It opens a new photo
 * (ACTION_OPEN_NEW_PHOTO, the data is the photo), one of the user's landscapes
 * (ACTION_OPEN_LANDSCAPE, the data is its file) or only its properties (ACTION_OPEN_PROPERTIES):
 * the photo and the landscape's name. Save writes the landscape through a PhotoStorageSaver (into
 * the app's folder of the user's landscapes, or, with scoped storage, into the "my" document
 * folder) and returns it: RESULT_OK with its URI as the data. The sky is not erased here: the
 * mask stays as it was, a new photo's is transparent.
 */
public class SkyEraserActivity extends AppCompatActivity {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
    public static final String ACTION_OPEN_LANDSCAPE = "yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE";
    public static final String ACTION_OPEN_PROPERTIES = "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES";

    private final PhotoData photoData = new PhotoData();
    private EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sky_eraser_activity);
        String action = getIntent().getAction();
        Uri uri = getIntent().getData();
        try {
            if (ACTION_OPEN_NEW_PHOTO.equals(action)) {
                openPhoto(uri);
            } else {
                openLandscape(uri);
            }
        } catch (IOException | JSONException e) {
            Log.warn("SkyEraserActivity: cannot open " + uri, e.toString());
            Toast.makeText(this, LocaleStrings.get("Error"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ImageView image = findViewById(R.id.image);
        image.setImageBitmap(photoData.photo);
        image.setVisibility(ACTION_OPEN_PROPERTIES.equals(action) ? View.GONE : View.VISIBLE);
        nameText = findViewById(R.id.title);
        nameText.setText(photoData.landscapeInfo.getManifest().getName());
        Button save = findViewById(R.id.button);
        save.setText(LocaleStrings.get("Save"));
        save.setOnClickListener(v -> save());
    }

    /**
     * A new landscape, named after the time, whose file is to be made; its view has the photo's
     * size.
     */
    private void openPhoto(Uri uri) throws IOException, JSONException {
        photoData.sourcePhotoUri = uri;
        try (InputStream in = new ContextFileAccess(this).openInputStream(uri)) {
            photoData.photo = decode(in);
        }
        File file = new File(new LandscapeFolder(this).getPath(1), "photo_" + System.currentTimeMillis());
        photoData.landscapeInfo = new LandscapeInfo(Uri.fromFile(file).toString(), null);
        JSONObject json = new JSONObject().put("name", LocaleStrings.get("Landscape")).put("type", "picture")
                .put("views", new org.json.JSONArray().put(new JSONObject().put("id", "day")
                        .put("width", photoData.photo.getWidth()).put("height", photoData.photo.getHeight())));
        photoData.landscapeInfo.setManifest(new LandscapeManifest(json));
    }

    private void openLandscape(Uri uri) throws IOException {
        photoData.setLandscapeUri(uri);
        LandscapeInfo info = LandscapeInfoCollection.geti().get(uri.toString());
        if (info == null || !info.hasManifest()) {
            info = new LandscapeInfoReader().read(new ContextFileAccess(this), uri);
        }
        if (info == null) {
            throw new IOException("Not a landscape file");
        }
        photoData.landscapeInfo = info;
        try (ZipInputStream zip = new ZipInputStream(new ContextFileAccess(this).openInputStream(uri))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if ("photo.jpg".equals(entry.getName())) {
                    photoData.photo = decode(zip);
                } else if ("mask.png".equals(entry.getName())) {
                    photoData.mask = decode(zip);
                }
            }
        }
        if (photoData.photo == null) {
            throw new IOException("No photo in the landscape file");
        }
    }

    private static Bitmap decode(InputStream in) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            throw new IOException("Not an image");
        }
        return bitmap;
    }

    private void save() {
        photoData.landscapeInfo.getManifest().setName(nameText.getText().toString());
        PhotoStorageSaver saver = Log.scopedStorage ? new DocumentStorageSaver(photoData) : new FileStorageSaver(photoData);
        BackgroundTask<Object> task = new BackgroundTask<Object>() {
            @Override
            protected void doRun() {
                setResult(saver.save());
            }
        };
        task.onFinishSignal.add(e -> onSaved(saver.saved, task.getResult()));
        task.start();
    }

    /**
     * path: the saved file's, null for a document, whose URI is then the landscape's.
     */
    private void onSaved(boolean saved, Object path) {
        if (!saved) {
            Toast.makeText(this, LocaleStrings.get("Error"), Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = path != null ? Uri.fromFile(new File((String) path)) : photoData.getLandscapeUri();
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }
}
