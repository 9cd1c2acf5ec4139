/*
 * Shows web content in a WebView and saves what it shows, either browsing a URL or displaying a
 * page file previously saved to the app's public storage folder. onCreate reads the intent extras
 * and preferences, wires both button layouts, and picks what to load; a saved file missing from
 * disk is first rebuilt from its copy in PageDatabase. Saving writes a web archive (.mht) or a
 * JPEG of the visible area or the whole page, then records a PageFile holding the content and a
 * PageItem holding metadata and a thumbnail. Each save first checks the storage permission, shows
 * its progress bars, and ends by calling hideProgress. Full-screen mode hides the toolbars, and
 * the Back key leaves full screen before it goes back in the WebView history.
 */
package com.zalnotia.savewebpage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.zalnotia.savewebpage.db.Bookmark;
import com.zalnotia.savewebpage.db.PageDatabase;
import com.zalnotia.savewebpage.db.PageFile;
import com.zalnotia.savewebpage.db.PageItem;
import com.zalnotia.savewebpage.util.ActivityTheme;
import com.zalnotia.savewebpage.util.BitmapScaler;
import com.zalnotia.savewebpage.util.CommonUtils;
import com.zalnotia.savewebpage.util.WebViewEx;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult compares against it
     * only to choose the "allowed" toast.
     */
    private final int permissionRequestCode = 1000;
    /**
     * Holds the most recently shown dialog; each show replaces it, so dismissDialog in onDestroy
     * can close only that last one.
     */
    private AlertDialog dialog;
    private PageDatabase archiveStore;
    /**
     * Id of the saved PageItem being viewed, taken from the PAGE_ID extra and 0 when absent; the
     * sub menu looks pages up by it.
     */
    private long pageId;
    private String pageUrl;
    ImageButton savePageButton;
    ImageButton saveImageButton;
    ImageButton saveCaptureButton;
    private ImageButton fullScreenButton;
    private ImageButton subMenuButton;
    /**
     * JPEG quality from 0 to 100, used for saved images, thumbnails and restored files; read from
     * preferences with 50 as the default.
     */
    private int imageQuality = 50;
    /**
     * Layout choice: 1 shows the floating buttons in buttonsLayout, any other value shows the
     * footer web menu. It is reread in onResume and used by exitFullScreen.
     */
    private int buttonDesign = 1;
    private String buttonDesignKey;
    ConstraintLayout buttonsLayout;
    ProgressBar progressIndicator;
    private ProgressBar savePageProgress;
    private ProgressBar saveImageProgress;
    private ProgressBar saveCaptureProgress;
    private ProgressBar savePageProgress2;
    private ProgressBar saveImageProgress2;
    private ProgressBar saveCaptureProgress2;
    private SharedPreferences prefs;
    private Context context = this;
    TextView urlBar;
    String currentUrl;
    private WebViewEx webView;
    private boolean autoMinimiseImage;
    /**
     * Picks the sub menu's source of URLs: true uses currentUrl, false uses the stored PageItem
     * for pageId. Its default is false.
     */
    boolean useCurrentUrl = false;
    /**
     * Set by enterFullScreen and cleared by exitFullScreen; onKeyDown checks it so Back leaves
     * full screen before navigating.
     */
    private boolean fullScreenActive = false;
    private boolean showPageButtonEnabled;
    private boolean showImageButtonEnabled;
    private boolean showCaptureButtonEnabled;
    private boolean showFullScreenButtonEnabled;
    private boolean showSubMenuButtonEnabled;
    private final WebViewActivity activity = this;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, WebView draws only the visible part unless this is enabled before any
        // WebView exists. captureFullPage needs the whole document drawn into its tall bitmap, so
        // this has to run before setContentView inflates the WebView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_web_view);
        String pageFileName;
        // If reading the extras throws, all three values fall back to "nothing given", and the
        // code below takes the live-browsing branch.
        try {
            pageId = getIntent().getLongExtra("PAGE_ID", 0);
            pageFileName = getIntent().getStringExtra("FILE_NAME");
            pageUrl = getIntent().getStringExtra("PAGE_URL");
        } catch (Exception e) {
            pageId = 0;
            pageUrl = null;
            pageFileName = null;
            e.printStackTrace();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each setting has a default that applies when the key is unset: images auto-minimised,
        // quality 50, button design 1, and all five toolbar buttons shown.
        autoMinimiseImage = prefs.getBoolean(getResources().getString(R.string.settingImageIsAutoMinimise), true);
        imageQuality = prefs.getInt(getResources().getString(R.string.settingImageQuality), 50);
        buttonDesignKey = getResources().getString(R.string.settingButtonDesign);
        buttonDesign = prefs.getInt(buttonDesignKey, 1);
        showPageButtonEnabled = prefs.getBoolean(getResources().getString(R.string.settingButtonIsShowPage), true);
        showImageButtonEnabled = prefs.getBoolean(getResources().getString(R.string.settingButtonIsShowImage), true);
        showCaptureButtonEnabled = prefs.getBoolean(getResources().getString(R.string.settingButtonIsShowCapture), true);
        showFullScreenButtonEnabled = prefs.getBoolean(getResources().getString(R.string.settingButtonIsShowFullScreen), true);
        showSubMenuButtonEnabled = prefs.getBoolean(getResources().getString(R.string.settingButtonIsShowSubMenu), true);
        urlBar = findViewById(R.id.webViewUrlBar);
        buttonsLayout = findViewById(R.id.webViewButtonsWrap);
        savePageButton = findViewById(R.id.savePageButton);
        saveImageButton = findViewById(R.id.saveImageButton);
        saveCaptureButton = findViewById(R.id.saveCaptureButton);
        fullScreenButton = findViewById(R.id.webFullScreenButton);
        subMenuButton = findViewById(R.id.webSubMenuButton);
        final ConstraintLayout savePageButton2 = findViewById(R.id.savePageButton2);
        final ConstraintLayout saveImageButton2 = findViewById(R.id.saveImageButton2);
        final ConstraintLayout saveCaptureButton2 = findViewById(R.id.saveCaptureButton2);
        final ConstraintLayout fullScreenButton2 = findViewById(R.id.webFullScreenButton2);
        final ConstraintLayout subMenuButton2 = findViewById(R.id.webSubMenuButton2);
        progressIndicator = findViewById(R.id.progressIndicator);
        savePageProgress = findViewById(R.id.progressBarSavePage);
        saveImageProgress = findViewById(R.id.progressBarSaveImage);
        saveCaptureProgress = findViewById(R.id.progressBarSaveCapture);
        savePageProgress2 = findViewById(R.id.progressBarSavePage2);
        saveImageProgress2 = findViewById(R.id.progressBarSaveImage2);
        saveCaptureProgress2 = findViewById(R.id.progressBarSaveCapture2);
        // This must follow the findViewById calls above, because it dereferences the buttons. It
        // hides only the primary buttons; the footer "2" variants stay as they are.
        hideDisabledButtons();
        archiveStore = PageDatabase.getInstance(context);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both clients receive this activity. The load client also gets the three footer save
        // buttons, so it can act on them while pages load.
        webView.setWebChromeClient(new ProgressChromeClient(this));
        webView.setWebViewClient(new PageLoadClient(this, savePageButton2, saveImageButton2, saveCaptureButton2));
        // A file name means a saved page is shown from disk; otherwise a live URL is loaded.
        if (pageFileName != null) {
            // The app folder is created before the pages folder because mkdir, unlike mkdirs, does
            // not create missing parents.
            File appDir = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/");
            if (!appDir.exists()) {
                if (appDir.mkdir()) {
                    Log.d("MY_DEBUG", "Make Backup File Dir Success");
                }
            }
            File pageDir = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/" + getString(R.string.page_dir_name) + "/");
            if (!pageDir.exists()) {
                if (pageDir.mkdir()) {
                    Log.d("MY_DEBUG", "Make Backup File Dir Success");
                }
            }
            File saveFilePath = new File(pageDir + "/" + pageFileName);
            // If the file was deleted from storage, it is rewritten from the database copy: an
            // "mht" extension restores archive text, and any other extension restores a JPEG. A
            // name with no dot yields the whole name from getFileExtension, so it takes the image
            // path.
            if (!saveFilePath.exists()) {
                if (getFileExtension(pageFileName).equals("mht")) {
                    saveTextFile(pageFileName);
                } else {
                    saveImageFile(pageFileName);
                }
            }
            String url = "file://" + pageDir + "/" + pageFileName;
            // Before KitKat the archive is not loaded by file URL. Its bytes are read from the
            // EXTERNAL_STORAGE path and passed to loadData with a web archive MIME type.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) && (getFileExtension(pageFileName).equals("mht"))) {
                String externalPath = System.getenv("EXTERNAL_STORAGE") + "/" + getString(R.string.app_dir_name) + "/" + getString(R.string.page_dir_name) + "/" + pageFileName;
                byte[] data = null;
                try {
                    FileInputStream fin = new FileInputStream(externalPath);
                    // The buffer is sized from available(), and the bytes from the single read are
                    // decoded with the platform default charset. On any failure data stays null
                    // and nothing is loaded.
                    data = new byte[fin.available()];
                    fin.read(data);
                    fin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (data != null) {
                    String fromData = new String(data);
                    webView.loadData(fromData, "application/x-webarchive-xml", "utf-8");
                }
            } else {
                webView.loadUrl(url);
            }
            webView.setPadding(0, 0, 0, 0);
        } else {
            // The URL is chosen in order: the PAGE_URL extra, then the saved home page preference,
            // then the default page resource.
            String url = this.pageUrl;
            if (url == null) {
                url = prefs.getString(getResources().getString(R.string.settingHomePageUrl), getResources().getString(R.string.webview_default_web_page_url));
            }
            // A missing connection only shows a toast; the load is still attempted.
            if (!CommonUtils.isNetworkAvailable(context)) {
                Toast.makeText(this, R.string.common_notice_no_internet, Toast.LENGTH_SHORT).show();
            }
            webView.loadUrl(url);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setOnScrollCallback(new ToolbarMarginAdjuster(this));
        urlBar.setOnClickListener(v -> showUrlInputDialog());
        savePageButton.setOnClickListener(v -> savePage());
        savePageButton2.setOnClickListener(v -> savePage());
        saveImageButton.setOnClickListener(v -> saveImage(false));
        saveImageButton2.setOnClickListener(v -> saveImage(false));
        saveCaptureButton.setOnClickListener(v -> saveImage(true));
        saveCaptureButton2.setOnClickListener(v -> saveImage(true));
        subMenuButton.setOnClickListener(v -> showSubMenu(v));
        subMenuButton2.setOnClickListener(v -> showSubMenu(v));
        // The help dialog opens on the first visit only, because showHowToDialog stores false
        // under this key.
        boolean isFirst = prefs.getBoolean(getResources().getString(R.string.isFirstWebView), true);
        if (isFirst) {
            showHowToDialog();
        }
        fullScreenButton.setOnClickListener(v -> enterFullScreen());
        fullScreenButton2.setOnClickListener(v -> enterFullScreen());
        // This closes the description cover that enterFullScreen makes visible on each entry.
        findViewById(R.id.fullScreenDescClose).setOnClickListener(e -> {
            findViewById(R.id.webViewFullScreenDescCover).setVisibility(View.GONE);
        });
    }

    @Override
    protected void onDestroy() {
        // Progress bars are hidden and the open dialog dismissed before the window goes away, so a
        // showing dialog is not left attached to a destroyed activity.
        hideProgress();
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: it first leaves full screen, then goes back in the WebView
        // history, and only then falls to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fullScreenActive) {
                exitFullScreen();
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        pageUrl = bundle.getString("PAGE_URL");
        webView.loadUrl(pageUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array (a cancelled request) counts as a denial. After a denial, a false
        // rationale flag means the system will not ask again, so a dialog offers the settings
        // screen; a true flag means a plain refusal, which just gets a toast.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (!shouldShowRequest) {
                showPermissionRationale();
            } else {
                Toast.makeText(this, R.string.common_notice_storage_read_denied, Toast.LENGTH_LONG).show();
            }
        } else {
            if (requestCode == permissionRequestCode) {
                Toast.makeText(this, R.string.notice_storage_permission_allowed, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is applied and the button design reread on each resume, so a change made in
        // settings shows up on return.
        ActivityTheme.applyTheme(context, activity);
        buttonDesign = prefs.getInt(buttonDesignKey, 1);
        if (buttonDesign == 1) {
            buttonsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.footerWebMenu).setVisibility(View.GONE);
        } else {
            buttonsLayout.setVisibility(View.GONE);
            findViewById(R.id.footerWebMenu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the current page as a web archive. If the permission is missing, the request is made
     * and nothing is saved, so the user has to tap again once it is granted. The thread only posts
     * the body to the UI thread, where the WebView calls must run.
     */
    private void savePage() {
        if (needsStoragePermission()) return;
        showPageProgress();
        new Thread(() -> activity.runOnUiThread(() -> {
            File dir = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/" + getString(R.string.page_dir_name) + "/");
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    Log.d("MY_DEBUG", "Make Dir Success");
                }
            }
            // One timestamp serves the file name and the saved, updated and viewed times, so the
            // record and the file share the same moment.
            long now = System.currentTimeMillis();
            String dateStr = (String) DateFormat.format(getResources().getString(R.string.page_file_name_date_format), now);
            String url = webView.getUrl();
            String host = getHost(url);
            // The host is cut to 30 characters to bound the file name. A 42-character host keeps
            // its first 30; an unparsable URL gives an empty host and a name like "date-.mht".
            if (host.length() > 30) {
                host = host.substring(0, 30);
            }
            String fileName = dateStr + "-" + host + ".mht";
            File savePathName = new File(dir, fileName);
            // With autoname false the path is used as the exact file name. The callback gets the
            // saved path, or null when writing fails, and runs later on the UI thread; the
            // progress stays until it ends the save.
            webView.saveWebArchive(savePathName.toString(), false, value -> {
                if (value == null) {
                    hideProgress();
                    Toast.makeText(this, R.string.common_save_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                PageFile pageFile = new PageFile();
                pageFile.setFileName(fileName);
                // The archive just written is read back as UTF-8 text so the database holds its
                // own copy. The text is later used to rewrite the file if it goes missing.
                String archiveValue = readFileText(savePathName.toString());
                if (archiveValue == null) {
                    hideProgress();
                    Toast.makeText(this, R.string.common_save_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                pageFile.setPageContent(archiveValue);
                pageFile.setImageContent(null);
                archiveStore.insertSavedData(pageFile);
                PageItem item = new PageItem();
                item.setSavedTime(now);
                item.setLastUpdated(now);
                item.setViewed(now);
                item.setTitle(webView.getTitle());
                item.setUrl(url);
                // The thumbnail starts from a square capture of the view and is passed to
                // BitmapScaler with 100. It is stored only when the scaler returns a bitmap.
                Bitmap bitmap = captureView(webView);
                Bitmap dest = BitmapScaler.decodeScaled(context, bitmap, 100);
                if (dest != null) {
                    item.setThumbnail(toJpegBytes(dest));
                }
                // Page type 0 marks a web archive; saveImage uses 1 for a visible-area image and 2
                // for a full-page capture.
                item.setPageType(0);
                item.setLocalPath(fileName);
                // The sort key is the next page id times 100; a next id of 7 gives 700.
                item.setSortKey(archiveStore.nextPageId() * 100);
                item.setFolderNum(0);
                item.setItemType(0);
                // The size recorded is the archive's length in characters, not its byte count on
                // disk.
                item.setDataSize(archiveValue.length());
                archiveStore.insertPage(item);
                hideProgress();
                Toast.makeText(this, R.string.common_save_done, Toast.LENGTH_SHORT).show();
            });
        })).start();
    }

    private void dismissDialog() {
        // Safe to call with no dialog ever shown or one already closed.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @SuppressLint("InflateParams")
    private void showUrlInputDialog() {
        if (activity.isFinishing()) return;
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_input_url, null, false);
        final EditText inputUrlEdit = rootView.findViewById(R.id.inputUrlEdit);
        inputUrlEdit.setText(currentUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.webview_dialog_input_url_title);
        builder.setView(rootView);
        builder.setPositiveButton(R.string.common_ok, (dialog, id) -> {
            String url = inputUrlEdit.getText().toString().trim();
            webView.loadUrl(url);
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, id) -> {
            dialog.dismiss();
        });
        dialog = builder.show();
    }

    private void showPermissionRationale() {
        // Shown when the permission can no longer be requested in-app; OK leads to the app's
        // system settings page.
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_storage_permission_again_title);
        builder.setMessage(R.string.dialog_storage_permission_again_message);
        builder.setPositiveButton(R.string.common_ok, (dialog, id) -> {
            openAppSettings();
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, id) -> {
            dialog.dismiss();
        });
        dialog = builder.show();
    }

    @SuppressLint("InflateParams")
    private void showHowToDialog() {
        if (activity.isFinishing()) return;
        // The first-visit flag is cleared before the dialog is built, so opening it from the sub
        // menu also keeps it from showing automatically later.
        prefs.edit().putBoolean(getResources().getString(R.string.isFirstWebView), false).apply();
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_web_view_desc, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.webview_dialog_how_to_title);
        builder.setView(rootView);
        builder.setNegativeButton(R.string.common_ok, (dialog, id) -> {
            dialog.dismiss();
        });
        dialog = builder.show();
    }

    /**
     * Draws the WebView into a square bitmap whose height equals its width, which makes the
     * thumbnail square. It returns null if creating or drawing throws an Exception.
     */
    public static Bitmap captureView(WebView webView) {
        Bitmap image = null;
        try {
            image = Bitmap.createBitmap(webView.getWidth(), webView.getWidth(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            webView.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return image;
    }

    /**
     * Renders the whole document into one bitmap. With scroll it returns just the on-screen window
     * at the current scroll position; with square it crops to at most a width-by-width block
     * starting there. It returns null after showing a toast when measuring, allocating or cropping
     * fails.
     */
    private Bitmap captureFullPage(WebView webView, boolean scroll, boolean square) {
        double scaledHeight;
        Bitmap bitmap = null;
        try {
            float scale = webView.getScale();
            int contentHeight = webView.getContentHeight();
            // Content height is in CSS pixels; scaling and adding 0.5 before floor rounds to
            // device pixels. A height of 1001 at scale 1.5 gives floor(1502.0) = 1502.
            scaledHeight = Math.floor(contentHeight * scale + 0.5);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.common_save_failed, Toast.LENGTH_LONG).show();
            return bitmap;
        }
        try {
            try {
                bitmap = Bitmap.createBitmap(webView.getWidth(), (int) scaledHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                Toast.makeText(this, R.string.webview_notice_out_of_memory, Toast.LENGTH_LONG).show();
            }
            if (bitmap != null) {
                Canvas bigCanvas = new Canvas(bitmap);
                webView.draw(bigCanvas);
                if (scroll) {
                    Bitmap cropped;
                    int scrollPos = webView.getScrollY();
                    // When the visible window would run past the bitmap's bottom edge, the crop
                    // moves up to end at that edge; a page shorter than the window is kept whole.
                    int cropHeight = Math.min(webView.getMeasuredHeight(), bitmap.getHeight());
                    // With a measured height of 1800, a bitmap height of 3000 and scrollY 2000,
                    // the window would end at 3800, so the crop starts at 1200 and covers rows
                    // 1200 to 3000.
                    if (webView.getMeasuredHeight() + scrollPos > bitmap.getHeight()) {
                        scrollPos = bitmap.getHeight() - cropHeight;
                    }
                    if (!square) {
                        cropped = Bitmap.createBitmap(bitmap, 0, scrollPos, bitmap.getWidth(), cropHeight);
                    } else {
                        // The square height is capped by the rows left below scrollPos: width 1080
                        // at scrollPos 4500 in a 5000-row bitmap gives a 1080 by 500 crop.
                        cropped = Bitmap.createBitmap(bitmap, 0, scrollPos, bitmap.getWidth(), Math.min(bitmap.getWidth(), bitmap.getHeight() - scrollPos));
                    }
                    return cropped;
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.common_save_failed, Toast.LENGTH_LONG).show();
            return null;
        }

    }

    /**
     * BitmapFactory returns null for bytes it cannot decode.
     */
    public static Bitmap decodeBitmap(byte[] bitmapdata) {
        return BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
    }

    /**
     * Returns the text after the last dot: "page.mht" gives "mht" and "a.b.jpg" gives "jpg". A
     * name with no dot is returned whole, and null stays null.
     */
    public static String getFileExtension(String url) {
        String ext = null;
        if (url != null) {
            ext = url;
            int dotPos = url.lastIndexOf(".");
            if (0 <= dotPos) {
                ext = url.substring(dotPos + 1);
            }
        }
        return ext;
    }

    private byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, bao);
        return bao.toByteArray();
    }

    /**
     * Takes the last path segment and drops any query. For a file URL ending in "/pages/x.mht?y=1"
     * the result is "x.mht". Any exception, including a path of just "/" that splits into an empty
     * array, returns null.
     */
    public static String getFileNameFromUrl(String url) {
        String name = null;
        try {
            URL urlEntity = new URL(url);
            String[] temp = urlEntity.getFile().split("/");
            name = temp[temp.length - 1];
            if (-1 < name.indexOf("?")) {
                name = name.substring(0, name.indexOf("?"));
            }
        } catch (Exception e) {
            return null;
        }
        return name;
    }

    /**
     * With fullPage false it saves only the visible window (captureFullPage with scroll on); with
     * true it saves the whole rendered page. Permission handling and UI-thread posting match
     * savePage.
     */
    private void saveImage(boolean fullPage) {
        if (needsStoragePermission()) return;
        if (!fullPage) {
            showImageProgress();
        } else {
            showCaptureProgress();
        }
        new Thread(() -> activity.runOnUiThread(() -> {
            File saveFileDir = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/" + getString(R.string.page_dir_name) + "/");
            long now = System.currentTimeMillis();
            String dateStr = (String) DateFormat.format(getResources().getString(R.string.page_file_name_date_format), now);
            String url = webView.getUrl();
            String host = getHost(url);
            if (host.length() > 30) {
                host = host.substring(0, 30);
            }
            String fileName = dateStr + "-" + host + ".jpg";
            File saveFilePath = new File(saveFileDir, fileName);
            if (!saveFileDir.exists()) {
                if (saveFileDir.mkdirs()) {
                    Log.d("MY_DEBUG", "Make Dir Success");
                }
            }
            PageFile pageFile = new PageFile();
            pageFile.setFileName(fileName);
            Bitmap bitmap = captureFullPage(webView, !fullPage, false);
            if (bitmap == null) {
                hideProgress();
                return;
            }

            // Auto-minimising scales the image back to CSS-pixel width: a 1080-pixel-wide capture
            // at scale 2.625 gives a target of 411 after the int cast drops 0.43.
            if (autoMinimiseImage) {
                float scale = webView.getScale();
                final int w = (int) (bitmap.getWidth() / scale);
                bitmap = BitmapScaler.decodeScaled(context, bitmap, w);
            }

            byte[] jpeg = null;
            if (bitmap != null) {
                jpeg = toJpegBytes(bitmap);
            }
            if (jpeg == null) {
                hideProgress();
                Toast.makeText(this, R.string.common_save_failed, Toast.LENGTH_LONG).show();
                return;
            }
            pageFile.setPageContent(null);
            pageFile.setImageContent(jpeg);
            // The database copy is inserted before the file is written. The file is encoded again
            // from the same bitmap at the same quality, so it matches the stored bytes' settings.
            archiveStore.insertSavedData(pageFile);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(saveFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out);
                // The success toast appears only once the file stream opened.
                Toast.makeText(this, R.string.common_save_done, Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            PageItem item = new PageItem();
            item.setSavedTime(now);
            item.setLastUpdated(now);
            item.setViewed(now);
            item.setTitle(webView.getTitle());
            item.setUrl(url);
            Bitmap thumbImage;
            // A visible-area save thumbnails the view itself. A full-page save thumbnails a square
            // crop taken at the current scroll position.
            if (!fullPage) {
                thumbImage = captureView(webView);
                item.setPageType(1);
            } else {
                item.setPageType(2);
                thumbImage = captureFullPage(webView, true, true);
            }
            Bitmap dest = BitmapScaler.decodeScaled(context, thumbImage, 100);
            if (dest != null) {
                item.setThumbnail(toJpegBytes(dest));
            }
            item.setLocalPath(fileName);
            item.setSortKey(archiveStore.nextPageId() * 100);
            item.setFolderNum(0);
            item.setItemType(0);
            // Unlike savePage, the size recorded is the JPEG byte count.
            item.setDataSize(jpeg.length);
            archiveStore.insertPage(item);
            hideProgress();
        })).start();
    }

    /**
     * Reads the whole file in one read into a buffer sized by its length and decodes it as UTF-8.
     * Before KitKat the charset is looked up by name, since StandardCharsets needs API 19. It
     * returns null on any exception.
     */
    public static String readFileText(String fileName) {
        byte[] buffer = null;
        try {
            File f = new File(fileName);
            int size = (int) f.length();
            buffer = new byte[size];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
            buf.read(buffer);
            buf.close();
            String s;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                s = new String(buffer, Charset.forName("UTF-8"));
            } else {
                s = new String(buffer, StandardCharsets.UTF_8);
            }
            return s;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void openInBrowser(String url) {
        // A null URL comes from the sub menu when no stored page URL was found; it gets a toast
        // instead of an intent.
        if (url == null) {
            Toast.makeText(context, R.string.webview_open_url_failed_by_url, Toast.LENGTH_SHORT).show();
            return;
        } else {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    /**
     * Rebuilds a missing saved image from the database bytes. The image is decoded and re-encoded
     * at the current quality setting, so the file can differ from the original bytes.
     */
    private void saveImageFile(String pageFileName) {
        byte[] fileData = archiveStore.loadImage(pageFileName);
        Bitmap bitmap = decodeBitmap(fileData);
        File saveDir = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/" + getString(R.string.page_dir_name) + "/");
        File saveFilePath = new File(saveDir, pageFileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(saveFilePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out);
        } catch (FileNotFoundException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds a missing archive file from the database text, encoding it with the platform
     * default charset.
     */
    private void saveTextFile(String pageFileName) {
        String fileData = archiveStore.loadPageHtml(pageFileName);
        File saveDir = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/" + getString(R.string.page_dir_name) + "/");
        File saveFilePath = new File(saveDir, pageFileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(saveFilePath);
            try {
                out.write(fileData.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the sub menu; each item id is checked in turn, and the handler returns false after
     * acting.
     */
    private void showSubMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.inflate(R.menu.webview_sub_menu);
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.webSubMenuFullScreen) {
                enterFullScreen();
            }
            if (item.getItemId() == R.id.webSubMenuBookmark) {
                long now = System.currentTimeMillis();
                Bookmark bookmark = new Bookmark();
                bookmark.setCreated(now);
                bookmark.setUpdated(now);
                bookmark.setViewed(now);
                bookmark.setViewCount(0);
                bookmark.setTitle(webView.getTitle());
                bookmark.setUrl(webView.getUrl());
                // The bookmark order key follows the page scheme: the next bookmark id times 100.
                bookmark.setOrderNum(archiveStore.nextBookmarkId() * 100);
                bookmark.setFolderNum(0);
                bookmark.setIsFolder(0);
                archiveStore.insertBookmark(bookmark);
                Toast.makeText(context, R.string.webview_notice_save_bookmark, Toast.LENGTH_SHORT).show();
            }
            if (item.getItemId() == R.id.webSubMenuOpenWebUrl) {
                // Reloads the original web address stored for the saved page being viewed.
                PageItem page = archiveStore.getPage(pageId);
                webView.loadUrl(page.getUrl());
            }
            if (item.getItemId() == R.id.webSubMenuSetHomepage) {
                // The home page URL and title are saved as two separate preference writes.
                prefs.edit().putString(getResources().getString(R.string.settingHomePageUrl), currentUrl).apply();
                prefs.edit().putString(getResources().getString(R.string.settingHomePageTitle), webView.getTitle()).apply();
            }
            if (item.getItemId() == R.id.webSubMenuInputUrl) {
                showUrlInputDialog();
            }
            if (item.getItemId() == R.id.webSubMenuOpenBrowser) {
                String openUrl;
                if (useCurrentUrl) {
                    openUrl = currentUrl;
                } else {
                    // The URL comes from the stored PageItem for pageId; if that has none, the
                    // page is looked up by the file name taken from currentUrl.
                    PageItem page = archiveStore.getPage(pageId);
                    openUrl = page.getUrl();
                    if (openUrl == null) {
                        openUrl = archiveStore.getPageByFileName(getFileNameFromUrl(currentUrl)).getUrl();
                    }
                }
                openInBrowser(openUrl);
            }
            if (item.getItemId() == R.id.webSubMenuHowTo) {
                showHowToDialog();
            }
            return false;
        });
        popupMenu.show();
        MenuItem item;
        // Once shown, the menu disables one item: opening the web URL while useCurrentUrl is true,
        // and bookmarking otherwise. With no currentUrl, bookmarking and setting the home page are
        // both disabled.
        if (useCurrentUrl) {
            item = popupMenu.getMenu().findItem(R.id.webSubMenuOpenWebUrl);
        } else {
            item = popupMenu.getMenu().findItem(R.id.webSubMenuBookmark);
        }
        item.setEnabled(false);
        if (currentUrl == null) {
            popupMenu.getMenu().findItem(R.id.webSubMenuBookmark).setEnabled(false);
            popupMenu.getMenu().findItem(R.id.webSubMenuSetHomepage).setEnabled(false);
        }
    }

    // Requests the storage permission and returns true while it is not yet granted.
    private boolean needsStoragePermission() {
        // Below Marshmallow the permission is granted at install, so false is returned without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty host when the URL cannot be parsed (e.g. about:blank).
     */
    public String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * Restores the URL bar, the footer menu and whichever toolbar buttonDesign selects. The
     * description cover is closed only by its own button.
     */
    private void exitFullScreen() {
        fullScreenActive = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.webViewUrlBarWrap).setVisibility(View.VISIBLE);
        if (buttonDesign == 1) {
            buttonsLayout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.footerWebMenu).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.footerMenu).setVisibility(View.VISIBLE);
    }

    /**
     * The description cover is shown on each entry, and the flag is set so Back can leave full
     * screen.
     */
    private void enterFullScreen() {
        findViewById(R.id.webViewFullScreenDescCover).setVisibility(View.VISIBLE);
        fullScreenActive = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.webViewUrlBarWrap).setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        findViewById(R.id.footerMenu).setVisibility(View.GONE);
        findViewById(R.id.footerWebMenu).setVisibility(View.GONE);
    }

    public void showIndicator() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the five visibility preferences to the primary buttons only, and only ever hides;
     * nothing here makes a button visible again.
     */
    private void hideDisabledButtons() {
        if (!showPageButtonEnabled) {
            savePageButton.setVisibility(View.GONE);
        }
        if (!showImageButtonEnabled) {
            saveImageButton.setVisibility(View.GONE);
        }
        if (!showCaptureButtonEnabled) {
            saveCaptureButton.setVisibility(View.GONE);
        }
        if (!showFullScreenButtonEnabled) {
            fullScreenButton.setVisibility(View.GONE);
        }
        if (!showSubMenuButtonEnabled) {
            subMenuButton.setVisibility(View.GONE);
        }
    }

    public void showCaptureProgress() {
        // Both layouts' progress bars are shown, since the visible one depends on buttonDesign.
        saveCaptureProgress.setVisibility(View.VISIBLE);
        saveCaptureProgress2.setVisibility(View.VISIBLE);
    }

    public void showImageProgress() {
        saveImageProgress.setVisibility(View.VISIBLE);
        saveImageProgress2.setVisibility(View.VISIBLE);
    }

    public void showPageProgress() {
        savePageProgress.setVisibility(View.VISIBLE);
        savePageProgress2.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // Clears the page load indicator and every save progress bar, whichever one was shown, so
        // one call ends any save.
        progressIndicator.setVisibility(View.GONE);
        savePageProgress.setVisibility(View.GONE);
        saveImageProgress.setVisibility(View.GONE);
        saveCaptureProgress.setVisibility(View.GONE);
        savePageProgress2.setVisibility(View.GONE);
        saveImageProgress2.setVisibility(View.GONE);
        saveCaptureProgress2.setVisibility(View.GONE);
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        // NEW_TASK is needed because the settings screen is started from the application context,
        // not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }
}
