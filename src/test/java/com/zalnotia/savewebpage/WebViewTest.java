/*
 * Drives WebViewActivity under Robolectric with a shadow WebView that acts as a loaded page, and
 * checks URL loading, back navigation, offline notice, saving as archive, visible image and full
 * capture, reopening saved files, sub-menu actions, full screen and button settings. setUp gives
 * each test a new store and resets the static page state in LoadedPage, which tests then change
 * mid-way to steer later saves. The helpers build intents, tap buttons and settle the looper. save
 * and saved find the single dated file a save wrote, and pagesShown reads back the titles
 * MainActivity lists.
 */
package com.zalnotia.savewebpage;

import static com.zalnotia.savewebpage.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.db.Bookmark;
import com.zalnotia.savewebpage.db.PageDatabase;
import com.zalnotia.savewebpage.db.PageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestSupport.LastPopup.class, WebViewTest.LoadedPage.class})
public class WebViewTest {

    /** The host's web engine as a loaded page gives it: load callbacks, history, size, drawing, archive. */
    @Implements(WebView.class)
    public static class LoadedPage extends ShadowWebView {
        /**
         * Page height in page units; times SCALE it is the pixel height, so 1000 gives 2000 px,
         * the full-capture height the tests expect.
         */
        static int contentHeight;
        /**
         * When true, saveWebArchive writes no file and hands null to the callback, which the
         * activity must report as a failed save.
         */
        static boolean diskFull;
        /**
         * Fixed zoom returned by getScale; with auto-minimise on, saved images are expected at
         * their pixel size divided by this, so halved.
         */
        static final float SCALE = 2f;
        @RealObject
        WebView page;

        /** Each load runs the client callbacks (start, progress, finish) and enters the history. */
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The client callbacks fire first and the URL then enters history, which is what back
            // navigation walks; super records the URL that loaded() reads.
            performSuccessfulPageLoadClientCallbacks();
            pushEntryToHistory(url);
            super.loadUrl(url, headers);
        }

        /** The view takes the frame its parent lays it out at (the engine's delegate does this on a device). */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Runs View's own setFrame on the real view, so getWidth and getHeight reflect the
            // layout; the image tests compare saved sizes against these.
            return Shadow.directlyOn(page, View.class, "setFrame", ClassParameter.from(int.class, left),
                    ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }

        @Implementation
        protected int getContentHeight() {
            return contentHeight;
        }

        @Implementation
        protected float getScale() {
            return SCALE;
        }

        @Implementation
        @Override
        protected String getTitle() {
            return "Title of " + getUrl();
        }

        @Implementation
        protected void onDraw(Canvas canvas) {
            Paint paint = new Paint();
            // Draws 4 px stripes every 7 px with colours and insets that change with y, giving the
            // render varied pixels so JPEG quality visibly changes file size.
            for (int y = 0; y < canvas.getHeight(); y += 7) {
                paint.setColor(Color.rgb(y * 37 % 256, y * 91 % 256, y * 13 % 256));
                canvas.drawRect(y % 50, y, canvas.getWidth() - y % 30, y + 4, paint);
            }
        }

        /** With diskFull the write fails and, as the engine does, null is handed back. */
        @Implementation
        protected void saveWebArchive(String path, boolean autoname, ValueCallback<String> callback) throws Exception {
            // The archive is a minimal MHTML text whose title is the page title, which the save
            // test looks for in the file and the database.
            boolean written = !diskFull;
            if (written) Files.write(new File(path).toPath(), ("MIME-Version: 1.0\r\n\r\n<html><title>" + getTitle() + "</title></html>").getBytes());
            // The result is posted to the main looper rather than given at once, so it arrives
            // only when the looper idles, as an asynchronous engine reply would; null means the
            // write failed.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(written ? path : null));
        }
    }

    private PageDatabase store;

    @Before
    public void setUp() throws Exception {
        // freshStore clears PageDatabase's static instance, so rows from earlier tests are not
        // seen.
        store = freshStore();
        LoadedPage.contentHeight = 1000;
        // Both statics outlive a test, so they go back to a 1000-unit page and a working disk.
        LoadedPage.diskFull = false;
        set(R.string.isFirstWebView, false);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    // Writes under the string of the resource key, choosing the typed put by the value's class;
    // commit is synchronous, so an activity started next reads the new value.
    private static void set(int key, Object value) {
        SharedPreferences.Editor edit = prefs().edit();
        if (value instanceof Boolean) edit.putBoolean(app().getString(key), (Boolean) value);
        else if (value instanceof Integer) edit.putInt(app().getString(key), (Integer) value);
        else edit.putString(app().getString(key), (String) value);
        edit.commit();
    }

    private static WebViewActivity open(String url) {
        Intent intent = new Intent(app(), WebViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without PAGE_URL the activity falls back to the home page setting and then to the
        // default URL, as the first test checks.
        if (url != null) intent.putExtra("PAGE_URL", url);
        return start(WebViewActivity.class, intent);
    }

    private static WebViewActivity reopen(PageItem page) {
        // Reopens a stored row by its file name, page type and id, so it points at the saved file,
        // not a live URL.
        return start(WebViewActivity.class, new Intent(app(), WebViewActivity.class).putExtra("FILE_NAME", page.getLocalPath())
                .putExtra("TYPE", page.getPageType()).putExtra("PAGE_ID", page.getItemId()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String loaded(Activity activity) {
        // The last URL passed to loadUrl as the shadow recorded it, not necessarily what the bar
        // shows.
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static File saved(String ending) {
        // Exactly one file in the page folder may end with the ending, so each save in a test uses
        // its own host.
        File[] files = pageDir().listFiles((dir, name) -> name.endsWith(ending));
        assertEquals(1, files.length);
        // The name must be 8 digits, a dash, 6 digits and the ending, e.g.
        // "12345678-123456-news.example.mht"; dots are escaped to match literally.
        assertTrue(files[0].getName().matches("\\d{8}-\\d{6}" + ending.replace(".", "\\.")));
        return files[0];
    }

    private static Bitmap bitmap(byte[] data) {
        // decodeByteArray gives null for bytes that are not an image, which the reopen test uses
        // to tell the archive apart.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Opens a live page and taps one save button; returns the saved file. */
    private static File save(String host, int button) {
        click(open("https://" + host + "/"), button);
        // The archive button gives ".mht" and both image buttons ".jpg", e.g. "news.example" with
        // the page button looks for "-news.example.mht".
        return saved("-" + host + (button == R.id.savePageButton ? ".mht" : ".jpg"));
    }

    /** Presses and releases the back key as the window delivers it. */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private static String title(DialogInterface dialog) {
        return ((TextView) ((androidx.appcompat.app.AlertDialog) dialog).findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static List<String> pagesShown() {
        RecyclerView list = start(MainActivity.class, new Intent(app(), MainActivity.class)).findViewById(R.id.pageList);
        // Measuring with 0 (unspecified) and laying out at 1080x1920 makes the RecyclerView create
        // its child rows; only rows laid out in that frame are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.pageTitle)).getText().toString());
        }
        return titles;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensPageUrlOrHomeOrDefaultTakesTypedUrlShowsProgressWalksBackAndWarnsOffline() {
        // With no URL and no home page setting, the default page string is loaded.
        assertEquals(app().getString(R.string.webview_default_web_page_url), loaded(open(null)));
        set(R.string.settingHomePageUrl, "https://home.example/");
        assertEquals("https://home.example/", loaded(open(null)));
        WebViewActivity activity = open("https://first.example/");
        // With a network present, opening a page shows no toast.
        assertNull(toast());
        TextView bar = activity.findViewById(R.id.webViewUrlBar);
        assertEquals("https://first.example/", loaded(activity));
        assertEquals("https://first.example/", bar.getText().toString());

        click(activity, R.id.webViewUrlBar);
        assertEquals("https://first.example/", ((EditText) dialog().findViewById(R.id.inputUrlEdit)).getText().toString());
        // The typed URL has surrounding spaces; the load and the bar expect it trimmed.
        answer(R.id.inputUrlEdit, " https://second.example/ ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://second.example/", loaded(activity));
        assertEquals("https://second.example/", bar.getText().toString());

        WebView page = web(activity);
        ProgressBar progress = activity.findViewById(R.id.progressIndicator);
        // Driving the client callbacks directly stands in for a page that starts loading on its
        // own; the bar follows the callback even though loadUrl was not called.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://third.example/", null);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        assertEquals("https://third.example/", bar.getText().toString());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://third.example/");
        assertEquals(View.GONE, progress.getVisibility());

        // History holds first then second, so the first back goes to first and the activity stays;
        // the second has no history left and finishes it.
        back(activity);
        assertEquals("https://first.example/", page.getUrl());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());

        // No active network counts as offline: the page is still loaded, but a toast warns.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("https://offline.example/", loaded(open("https://offline.example/")));
        assertEquals(app().getString(R.string.common_notice_no_internet), toast());
    }

    @Test
    public void savesPageAsArchiveIntoPageFolderAndDatabaseWithThumbnail() throws Exception {
        // A write that fails says so, and only that.
        LoadedPage.diskFull = true;
        // A failed archive write must show only the failure toast, never the done toast.
        click(open("https://news.example/"), R.id.savePageButton);
        assertEquals(app().getString(R.string.common_save_failed), toast());
        assertFalse(ShadowToast.showedToast(app().getString(R.string.common_save_done)));
        LoadedPage.diskFull = false;
        File file = save("news.example", R.id.savePageButton);
        String title = "Title of https://news.example/";
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text.contains("<title>" + title + "</title>"));
        // The database keeps the same archive text as the file, which is what lets a deleted file
        // be rewritten later.
        assertEquals(text, store.loadPageHtml(file.getName()));
        PageItem row = store.getPageByFileName(file.getName());
        assertEquals(title, row.getTitle());
        assertEquals("https://news.example/", row.getUrl());
        assertEquals(0, row.getPageType());
        // For an archive the stored size is the text length; the thumbnail is 100 px wide.
        assertEquals(text.length(), row.getDataSize());
        assertEquals(100, bitmap(row.getThumbnail()).getWidth());
        // The list shows one title, so the failed save left no row behind.
        assertEquals(List.of(title), pagesShown());
    }

    @Test
    public void savesVisibleImageAndFullPageCaptureAsJpegWithAutoMinimiseAndQuality() throws Exception {
        set(R.string.settingImageIsAutoMinimise, false);
        set(R.string.settingImageQuality, 90);
        WebView view = web(open("https://size.example/"));
        // 1000 page units times scale 2 gives 2000 px, the height a full capture must have.
        int fullHeight = (int) (LoadedPage.contentHeight * LoadedPage.SCALE);
        File image = save("image.example", R.id.saveImageButton);
        File capture = save("capture.example", R.id.saveCaptureButton);
        Bitmap shot = bitmap(Files.readAllBytes(image.toPath()));
        // The visible image matches the view's laid-out size; the capture keeps the view's width
        // but the full page height.
        assertEquals(view.getWidth(), shot.getWidth());
        assertEquals(view.getHeight(), shot.getHeight());
        shot = bitmap(Files.readAllBytes(capture.toPath()));
        assertEquals(view.getWidth(), shot.getWidth());
        assertEquals(fullHeight, shot.getHeight());
        for (File file : new File[]{image, capture}) {
            PageItem row = store.getPageByFileName(file.getName());
            byte[] data = store.loadImage(file.getName());
            // Page type is 1 for the visible image and 2 for the capture, where the archive is 0;
            // the stored size and the file both match the stored bytes.
            assertEquals(file == image ? 1 : 2, row.getPageType());
            assertNotNull(row.getThumbnail());
            assertEquals(data.length, row.getDataSize());
            assertEquals(file.length(), data.length);
        }
        assertTrue(pagesShown().containsAll(List.of("Title of https://image.example/", "Title of https://capture.example/")));
        // A page whose URL has no host is saved under the date alone.
        click(open("about:blank"), R.id.saveImageButton);
        // about:blank has no host, so only the digits and "-.jpg" remain.
        saved("-.jpg");

        set(R.string.settingImageQuality, 10);
        File low = save("low.example", R.id.saveCaptureButton);
        assertEquals(fullHeight, bitmap(Files.readAllBytes(low.toPath())).getHeight());
        // Quality 10 keeps the same 2000 px height, but the file must come out smaller than at
        // quality 90.
        assertTrue(low.length() < capture.length());

        set(R.string.settingImageIsAutoMinimise, true);
        shot = bitmap(Files.readAllBytes(save("mini.example", R.id.saveCaptureButton).toPath()));
        // Auto-minimise divides by the scale: width over 2 and height 2000 / 2 = 1000.
        assertEquals((int) (view.getWidth() / LoadedPage.SCALE), shot.getWidth());
        assertEquals((int) (fullHeight / LoadedPage.SCALE), shot.getHeight());

        // A page shorter than the view is kept whole, and so is the capture's thumbnail.
        LoadedPage.contentHeight = 100;
        for (String host : new String[]{"short.example", "shortcapture.example"}) {
            File file = save(host, host.startsWith("short.") ? R.id.saveImageButton : R.id.saveCaptureButton);
            assertEquals(100, bitmap(Files.readAllBytes(file.toPath())).getHeight());
            assertNotNull(store.getPageByFileName(file.getName()).getThumbnail());
            assertEquals(app().getString(R.string.common_save_done), toast());
        }
    }

    @Test
    public void reopensSavedPageAndRewritesMissingFileFromDatabase() throws Exception {
        WebViewActivity live = open("https://again.example/");
        click(live, R.id.savePageButton);
        click(live, R.id.saveImageButton);
        for (String ending : new String[]{"-again.example.mht", "-again.example.jpg"}) {
            File file = saved(ending);
            // A view saved before deleting its file gives the size the rewritten image must have.
            Bitmap before = bitmap(Files.readAllBytes(file.toPath())); // null for the archive
            assertTrue(file.delete());
            WebViewActivity activity = reopen(store.getPageByFileName(file.getName()));
            // A reopened page loads its file from the page folder by file URL, and saving again as
            // an archive is disabled.
            assertEquals("file://" + pageDir() + "/" + file.getName(), loaded(activity));
            assertFalse(activity.findViewById(R.id.savePageButton).isEnabled());
            // The deleted file exists again after reopening, rewritten from the database.
            byte[] data = Files.readAllBytes(file.toPath());
            if (before == null) {
                assertEquals(store.loadPageHtml(file.getName()), new String(data));
            } else {
                assertEquals(before.getWidth(), bitmap(data).getWidth());
                assertEquals(before.getHeight(), bitmap(data).getHeight());
            }
        }
    }

    @Test
    public void subMenuBookmarksOpensSetsHomeInputsBrowsesShowsHowToAndFullScreen() throws Exception {
        set(R.string.isFirstWebView, true);
        WebViewActivity live = open("https://live.example/");
        DialogInterface howTo = dialog();
        assertEquals(app().getString(R.string.webview_dialog_how_to_title), title(howTo));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Opening again shows no new dialog, so the latest stays the same one, and the first-run
        // flag must have been cleared.
        open("https://live.example/");
        assertSame(howTo, dialog());

        click(live, R.id.webSubMenuButton);
        // On a live page, opening the web URL is disabled and bookmarking is enabled; for a saved
        // page this is reversed.
        assertFalse(TestSupport.LastPopup.last.getMenu().findItem(R.id.webSubMenuOpenWebUrl).isEnabled());
        assertTrue(TestSupport.LastPopup.last.getMenu().findItem(R.id.webSubMenuBookmark).isEnabled());
        choose(R.id.webSubMenuBookmark);
        List<Bookmark> marks = store.queryBookmarks(0, "order_num", "DESC", "", true);
        assertEquals(1, marks.size());
        assertEquals("Title of https://live.example/", marks.get(0).getTitle());
        assertEquals("https://live.example/", marks.get(0).getUrl());
        choose(R.id.webSubMenuSetHomepage);
        // Setting the home page stores both the URL and the page title.
        assertEquals("https://live.example/", prefs().getString(app().getString(R.string.settingHomePageUrl), null));
        assertEquals("Title of https://live.example/", prefs().getString(app().getString(R.string.settingHomePageTitle), null));
        choose(R.id.webSubMenuInputUrl);
        assertEquals("https://live.example/", ((EditText) dialog().findViewById(R.id.inputUrlEdit)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        choose(R.id.webSubMenuOpenBrowser);
        // Opening in a browser starts a VIEW intent with the page URL, not an in-app load.
        Intent browser = shadowOf(live).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://live.example/", browser.getDataString());
        choose(R.id.webSubMenuHowTo);
        assertEquals(app().getString(R.string.webview_dialog_how_to_title), title(dialog()));
        press(DialogInterface.BUTTON_NEGATIVE);

        // savePage inserts the file and rows as the save path would, in folder 0.
        WebViewActivity saved = reopen(savePage(store, "Kept", "https://kept.example/", 0, "kept.mht"));
        click(saved, R.id.webSubMenuButton);
        assertFalse(TestSupport.LastPopup.last.getMenu().findItem(R.id.webSubMenuBookmark).isEnabled());
        choose(R.id.webSubMenuOpenWebUrl);
        // Opening the web URL of a saved page loads its stored URL in the same activity.
        assertEquals("https://kept.example/", loaded(saved));

        click(live, R.id.webFullScreenButton);
        int[] bars = {R.id.webViewUrlBarWrap, R.id.webViewButtonsWrap, R.id.footerMenu};
        // Full screen hides the URL bar, the button row and the footer, and shows the description
        // cover.
        for (int id : bars) assertEquals(View.GONE, visibility(live, id));
        assertEquals(View.VISIBLE, visibility(live, R.id.webViewFullScreenDescCover));
        click(live, R.id.fullScreenDescClose);
        assertEquals(View.GONE, visibility(live, R.id.webViewFullScreenDescCover));
        // In full screen, back leaves full screen and brings the bars back instead of finishing
        // the activity.
        back(live);
        for (int id : bars) assertEquals(View.VISIBLE, visibility(live, id));
        assertFalse(live.isFinishing());
    }

    @Test
    public void buttonDesignAndShowSettingsPlaceButtonsThatRiseAtPageBottom() {
        int[] buttons = {R.id.savePageButton, R.id.saveImageButton, R.id.saveCaptureButton, R.id.webFullScreenButton, R.id.webSubMenuButton};
        WebViewActivity floating = open("https://design.example/");
        assertEquals(View.VISIBLE, visibility(floating, R.id.webViewButtonsWrap));
        // With the default design the buttons float over the page and the footer menu is hidden.
        assertEquals(View.GONE, visibility(floating, R.id.footerWebMenu));
        for (int id : buttons) assertEquals(View.VISIBLE, visibility(floating, id));

        WebView page = web(floating);
        View wrap = floating.findViewById(R.id.webViewButtonsWrap);
        float density = floating.getResources().getDisplayMetrics().density;
        // Scrolling to 2000 px minus the view height reaches the page bottom, where the button row
        // rises to a 150 dp margin; near the top it sits at 45 dp.
        page.scrollTo(0, (int) (LoadedPage.contentHeight * LoadedPage.SCALE) - page.getHeight());
        assertEquals((int) (150 * density), ((ViewGroup.MarginLayoutParams) wrap.getLayoutParams()).bottomMargin);
        page.scrollTo(0, 10);
        assertEquals((int) (45 * density), ((ViewGroup.MarginLayoutParams) wrap.getLayoutParams()).bottomMargin);

        set(R.string.settingButtonDesign, 2);
        for (int key : new int[]{R.string.settingButtonIsShowPage, R.string.settingButtonIsShowImage, R.string.settingButtonIsShowCapture,
                R.string.settingButtonIsShowFullScreen, R.string.settingButtonIsShowSubMenu}) {
            set(key, false);
        }
        // Design 2 moves the buttons to the footer menu, and each show flag set to false hides its
        // button.
        WebViewActivity footer = open("https://design.example/");
        assertEquals(View.GONE, visibility(footer, R.id.webViewButtonsWrap));
        assertEquals(View.VISIBLE, visibility(footer, R.id.footerWebMenu));
        for (int id : buttons) assertEquals(View.GONE, visibility(footer, id));
    }
}
