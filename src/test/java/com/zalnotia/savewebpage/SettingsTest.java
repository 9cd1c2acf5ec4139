/*
 * Exercises the settings screen and checks that the values it keeps in the default shared
 * preferences are read back by the other screens: home page, image options, colours and web-screen
 * buttons. Each setting is changed on SettingActivity first, and MainActivity, BookmarkActivity or
 * WebViewActivity is started afterwards to see it. Database backup and restore are driven through
 * activity results, with the Drive app first absent and then registered. The about links are
 * checked last. HostFd replaces Robolectric's descriptor close.
 */
package com.zalnotia.savewebpage;

import static com.zalnotia.savewebpage.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.flask.colorpicker.ColorPickerView;
import com.zalnotia.savewebpage.db.Bookmark;
import com.zalnotia.savewebpage.db.PageDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.HostFd.class)
public class SettingsTest {

    /**
     * Robolectric's own close of a ParcelFileDescriptor needs java.io opened to it on this JDK
     * (--add-opens java.base/java.io); this closes the host file it stands on instead.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class HostFd extends ShadowParcelFileDescriptor {
        /**
         * Reads the shadow's private file field by reflection, which holds a RandomAccessFile, and
         * closes it directly.
         */
        @Implementation
        @Override
        protected void close() throws IOException {
            ((RandomAccessFile) ReflectionHelpers.getField(this, "file")).close();
        }
    }

    private PageDatabase store;

    @Before
    public void setUp() throws Exception {
        store = freshStore();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static String key(int id) {
        // Preference keys are string resources, so each key is looked up by its resource id.
        return app().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SettingActivity open() {
        return start(SettingActivity.class, new Intent(app(), SettingActivity.class));
    }

    private static WebViewActivity web(String url) {
        // The first-visit flag is set to false before every start, so each web screen is built as
        // on a later visit.
        prefs().edit().putBoolean(key(R.string.isFirstWebView), false).commit();
        return start(WebViewActivity.class, new Intent(app(), WebViewActivity.class).putExtra("PAGE_URL", url));
    }

    private static String homeLoaded() {
        // With a null URL, the web screen loads its home page; the loaded URL is read from the
        // WebView shadow.
        return shadowOf((WebView) web(null).findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static ColorPickerView picker(View view) {
        // Depth-first search of a view tree: the view itself if it is a picker, else each child in
        // turn, returning the first match, or null when no branch holds one. A view that is not a
        // group skips the loop.
        if (view instanceof ColorPickerView) return (ColorPickerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ColorPickerView found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void homePageIsStoredShownAndOpenedByWebAndDefaultClearsIt() {
        SettingActivity activity = open();
        click(activity, R.id.settingSetHomePage);
        // An empty title is refused with a toast, and nothing is stored.
        answer(R.id.editHomePageTitle, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(key(R.string.setting_dialog_homepage_input_notice), toast());
        assertFalse(prefs().contains(key(R.string.settingHomePageUrl)));

        click(activity, R.id.settingSetHomePage);
        ((EditText) dialog().findViewById(R.id.editHomePageTitle)).setText("News");
        answer(R.id.editHomePageUrl, "https://news.example/", DialogInterface.BUTTON_POSITIVE);
        assertEquals("News", text(activity, R.id.settingHomePageTitle));
        assertEquals("https://news.example/", text(activity, R.id.settingHomePageUrl));
        assertEquals("News", prefs().getString(key(R.string.settingHomePageTitle), null));
        // The web screen opened with no URL now loads the stored home page.
        assertEquals("https://news.example/", homeLoaded());

        click(activity, R.id.settingSetHomePage);
        // The neutral button resets: the labels show the built-in default name and URL, the stored
        // URL is removed, and the web screen falls back to its default page resource.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(key(R.string.rc_google_name), text(activity, R.id.settingHomePageTitle));
        assertEquals(key(R.string.rc_google_url), text(activity, R.id.settingHomePageUrl));
        assertFalse(prefs().contains(key(R.string.settingHomePageUrl)));
        assertEquals(key(R.string.webview_default_web_page_url), homeLoaded());
    }

    @Test
    public void autoMinimiseTogglesAndImageQualityTakesOnlyOneToHundred() {
        SettingActivity activity = open();
        SwitchCompat minimise = activity.findViewById(R.id.settingImageAutoMinimizeSwitch);
        // The switch starts on, so the first click turns it off and stores false; reading with a
        // default of true proves the value was written.
        click(activity, R.id.settingImageAutoMinimize);
        assertFalse(minimise.isChecked());
        assertFalse(prefs().getBoolean(key(R.string.settingImageIsAutoMinimise), true));
        click(activity, R.id.settingImageAutoMinimize);
        assertTrue(minimise.isChecked());
        assertTrue(prefs().getBoolean(key(R.string.settingImageIsAutoMinimise), false));

        // 0 and 101 lie just outside the accepted range and abc is not a number; each shows the
        // notice, stores nothing, and leaves the label at its default of 50.
        for (String bad : new String[]{"0", "101", "abc"}) {
            click(activity, R.id.settingImageQuality);
            answer(R.id.inputImageQuality, bad, DialogInterface.BUTTON_POSITIVE);
            assertEquals(key(R.string.setting_image_quality_input_notice), toast());
            assertFalse(prefs().contains(key(R.string.settingImageQuality)));
            assertEquals("50", text(activity, R.id.settingImageQualityValue));
        }
        // Both ends, 1 and 100, are accepted, so the range is inclusive.
        for (String good : new String[]{"1", "100"}) {
            click(activity, R.id.settingImageQuality);
            answer(R.id.inputImageQuality, good, DialogInterface.BUTTON_POSITIVE);
            assertEquals(Integer.parseInt(good), prefs().getInt(key(R.string.settingImageQuality), 0));
            assertEquals(good, text(activity, R.id.settingImageQualityValue));
        }
    }

    @Test
    public void pickedColoursAreStoredTakenByEveryScreenAndDefaultResetsThem() {
        SettingActivity activity = open();
        int[] rows = {R.id.settingColorBase, R.id.settingColorText, R.id.settingColorIcon};
        int[] keys = {R.string.colorBaseKey, R.string.colorTextKey, R.string.colorIconKey};
        int[] swatches = {1, 14, 5}; // hue 0, black, hue 120 among the picker's 15 swatches
        int[] colours = {Color.RED, Color.BLACK, Color.GREEN};
        for (int i = 0; i < 3; i++) {
            click(activity, rows[i]);
            // A click on the swatch selects it and ok confirms; the stored value is the full
            // colour int, for example Color.RED for the base row.
            picker(dialog().getWindow().getDecorView()).getChildAt(swatches[i]).performClick();
            ok();
            assertEquals(colours[i], prefs().getInt(key(keys[i]), 0));
        }
        // Screens started after the choice take base for the header and settings-footer
        // backgrounds, text for the title and footer label, and icon for the footer image tint.
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, BookmarkActivity.class}) {
            Activity other = start(screen, new Intent(app(), screen));
            assertEquals(Color.RED, ((ColorDrawable) other.findViewById(R.id.header).getBackground()).getColor());
            assertEquals(Color.RED, ((ColorDrawable) other.findViewById(R.id.footerMenuSetting).getBackground()).getColor());
            assertEquals(Color.BLACK, ((TextView) other.findViewById(R.id.activityTitle)).getCurrentTextColor());
            assertEquals(Color.BLACK, ((TextView) other.findViewById(R.id.footerPagesWebText)).getCurrentTextColor());
            assertEquals(Color.GREEN, ((ImageView) other.findViewById(R.id.footerPagesImage)).getImageTintList().getDefaultColor());
        }

        int[] defaults = {app().getColor(R.color.colorPrimary), Color.WHITE, Color.WHITE};
        for (int i = 0; i < 3; i++) {
            click(activity, rows[i]);
            // The negative button resets each colour: the primary colour for the base, and white
            // for text and icons.
            press(DialogInterface.BUTTON_NEGATIVE);
            assertEquals(defaults[i], prefs().getInt(key(keys[i]), 0));
        }
        // The settings screen's own header takes the reset base colour without a restart.
        assertEquals(defaults[0], ((ColorDrawable) activity.findViewById(R.id.header).getBackground()).getColor());
    }

    @Test
    public void buttonDesignAndShowSwitchesAreReadBackByWebScreen() {
        SettingActivity activity = open();
        int[] labels = {R.id.settingButtonShowPage, R.id.settingButtonShowImage, R.id.settingButtonShowCapture,
                R.id.settingButtonShowFullScreen, R.id.settingButtonShowSubMenu};
        int[] switches = {R.id.settingButtonShowPageSwitch, R.id.settingButtonShowImageSwitch,
                R.id.settingButtonShowCaptureSwitch, R.id.settingButtonShowFullScreenSwitch, R.id.settingButtonShowSubMenuSwitch};
        int[] keys = {R.string.settingButtonIsShowPage, R.string.settingButtonIsShowImage, R.string.settingButtonIsShowCapture,
                R.string.settingButtonIsShowFullScreen, R.string.settingButtonIsShowSubMenu};
        int[] buttons = {R.id.savePageButton, R.id.saveImageButton, R.id.saveCaptureButton,
                R.id.webFullScreenButton, R.id.webSubMenuButton};
        // All five switches start on; each click turns one off and stores false.
        for (int i = 0; i < 5; i++) {
            click(activity, labels[i]);
            assertFalse(((SwitchCompat) activity.findViewById(switches[i])).isChecked());
            assertFalse(prefs().getBoolean(key(keys[i]), true));
        }
        click(activity, R.id.settingButtonDesign2);
        assertEquals(2, prefs().getInt(key(R.string.settingButtonDesign), 0));
        // Design 2 hides the per-button switches here, and the web screen swaps its button row for
        // the footer menu.
        assertEquals(View.GONE, activity.findViewById(R.id.settingButtonWrap).getVisibility());
        WebViewActivity webScreen = web("https://example.org/");
        assertEquals(View.GONE, webScreen.findViewById(R.id.webViewButtonsWrap).getVisibility());
        assertEquals(View.VISIBLE, webScreen.findViewById(R.id.footerWebMenu).getVisibility());

        click(activity, R.id.settingButtonDesign1);
        assertEquals(1, prefs().getInt(key(R.string.settingButtonDesign), 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingButtonWrap).getVisibility());
        // Design 1 brings the switches back; with only the page button turned on again, the web
        // screen shows the row with just that button.
        click(activity, labels[0]);
        assertTrue(((SwitchCompat) activity.findViewById(switches[0])).isChecked());
        webScreen = web("https://example.org/");
        assertEquals(View.VISIBLE, webScreen.findViewById(R.id.webViewButtonsWrap).getVisibility());
        assertEquals(View.GONE, webScreen.findViewById(R.id.footerWebMenu).getVisibility());
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, webScreen.findViewById(buttons[i]).getVisibility());
        }
    }

    @Test
    public void databaseBacksUpToChosenFileOrDriveAndIsRestoredFromFile() throws Exception {
        // Kept is stored before any backup, so the backup file holds it.
        Bookmark kept = new Bookmark();
        kept.setTitle("Kept");
        store.insertBookmark(kept);
        // A device keeps the database at /data/data/<package>/databases; lay that path out on the host.
        File live = app().getDatabasePath("data.db");
        File data = new File(app().getCacheDir(), "android-data");
        File pkg = new File(data, "data/" + app().getPackageName());
        pkg.mkdirs();
        // The databases link points at the real database directory, so a path built under the data
        // directory reaches the live file.
        Files.createSymbolicLink(new File(pkg, "databases").toPath(), live.getParentFile().toPath());
        File deviceData = Environment.getDataDirectory();
        // Environment.getDataDirectory returns this static field, so swapping it moves the data
        // root to the host layout until the finally block puts the device value back.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        try {
            SettingActivity activity = open();
            ShadowActivity shadow = shadowOf(activity);
            click(activity, R.id.backupDbToGoogleDrive);
            // With no Drive app installed, the button only shows a toast.
            assertEquals(key(R.string.setting_no_google_drive_app), toast());

            click(activity, R.id.backupDbToLocal);
            ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
            // Backup and restore use request codes 2000 and 2001; the backup request wraps a
            // CREATE_DOCUMENT intent in EXTRA_INTENT.
            assertEquals(2000, create.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, ((Intent) create.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            File backup = new File(app().getCacheDir(), "backup.db");
            // receiveResult hands the picked file to the screen's result handling, after which the
            // file must equal the live database byte for byte.
            shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
            assertEquals(key(R.string.setting_backup_succeeded), toast());
            assertArrayEquals(Files.readAllBytes(live.toPath()), Files.readAllBytes(backup.toPath()));

            // Later is added after the backup, so the restore must remove it again.
            Bookmark later = new Bookmark();
            later.setTitle("Later");
            store.insertBookmark(later);
            click(activity, R.id.restoreDbFromLocal);
            ShadowActivity.IntentForResult choose = shadow.getNextStartedActivityForResult();
            assertEquals(2001, choose.requestCode);
            assertEquals(Intent.ACTION_GET_CONTENT, choose.intent.getAction());
            shadow.receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
            settle();
            assertEquals(key(R.string.setting_restore_succeeded), toast());
            assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(live.toPath()));
            // After the restore, the live file matches the backup and Kept is the only bookmark.
            List<Bookmark> restored = store.queryBookmarks(0, "order_num", "DESC", "", true);
            assertEquals(1, restored.size());
            assertEquals("Kept", restored.get(0).getTitle());

            // A picked stream that reports no bytes available is restored all the same; one that
            // can't be read leaves the database as it was.
            store.insertBookmark(later);
            byte[] before = Files.readAllBytes(live.toPath());
            // Only picked gets a registered stream, so opening gone fails.
            Uri gone = Uri.parse("content://picker.example/gone"), picked = Uri.parse("content://picker.example/backup");
            shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Files.readAllBytes(backup.toPath())) {
                @Override
                public synchronized int available() {
                    return 0;
                }
            });
            // gone comes first, so the failed restore is compared with the bytes taken just
            // before, which still hold Later; picked then replaces them with the backup.
            for (Uri uri : new Uri[]{gone, picked}) {
                click(activity, R.id.restoreDbFromLocal);
                shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
                settle();
                assertEquals(key(uri == gone ? R.string.setting_restore_failed : R.string.setting_restore_succeeded), toast());
                assertArrayEquals(uri == gone ? before : Files.readAllBytes(backup.toPath()), Files.readAllBytes(live.toPath()));
            }

            ComponentName drive = new ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.Launcher");
            // Adding a launcher activity under the Drive package makes the app count as installed.
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(drive);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(drive, launcher);
            click(activity, R.id.backupDbToGoogleDrive);
            // The backup now goes out with ACTION_SEND to that package, its file shared through
            // the app's FileProvider authority.
            Intent send = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("com.google.android.apps.docs", send.getPackage());
            assertEquals("com.zalnotia.savewebpage.fileProvider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        } finally {
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", deviceData);
        }
    }

    @Test
    public void aboutShowsVersionAndOpensReviewShareContactAndPrivacy() {
        SettingActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        // The version label shows 1.0.0.
        assertEquals("1.0.0", text(activity, R.id.settingAppVersionValue));
        click(activity, R.id.settingReview);
        Intent review = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // The rating link is a VIEW intent whose id query parameter is this app's package name.
        assertEquals(app().getPackageName(), review.getData().getQueryParameter("id"));
        click(activity, R.id.settingShareApp);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(key(R.string.setting_share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // Contact and privacy each open the web screen on an https URL.
        for (int id : new int[]{R.id.settingContactUs, R.id.settingPrivacy}) {
            click(activity, id);
            Intent page = shadow.getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("PAGE_URL").startsWith("https://"));
        }
    }
}
