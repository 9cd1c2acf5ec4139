package com.zalnotia.savewebpage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import org.robolectric.RuntimeEnvironment;

import com.zalnotia.savewebpage.db.PageDatabase;
import com.zalnotia.savewebpage.db.PageFile;
import com.zalnotia.savewebpage.db.PageItem;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** What the tests share: a fresh database, the host's storage, waiting for the UI, dialogs. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * PageDatabase keeps a static instance; Robolectric keeps statics between tests, so each test
     * starts with a new one on its own database. Also grants storage and makes the host's public
     * folders, as a device has them.
     */
    static PageDatabase freshStore() throws Exception {
        Field field = PageDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pageDir().mkdirs();
        return PageDatabase.getInstance(app());
    }

    static File pageDir() {
        return Environment.getExternalStoragePublicDirectory(app().getString(R.string.app_dir_name)
                + "/" + app().getString(R.string.page_dir_name) + "/");
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until worker threads that post to it have finished (5 s at most). */
    static void settle() {
        for (int i = 0; i < 500 && (i < 20 || appWorking()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appWorking() {
        Thread self = Thread.currentThread();
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != self
                && java.util.Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.zalnotia.savewebpage")));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types text into the latest dialog's field with that id and presses the button. */
    static void answer(int fieldId, String text, int button) {
        AlertDialog dialog = dialog();
        if (fieldId != 0) ((EditText) dialog.findViewById(fieldId)).setText(text);
        press(button);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        settle();
    }

    /** Stores a saved page as WebViewActivity does: its file, its saved_data row and its pages row. */
    static PageItem savePage(PageDatabase store, String title, String url, long folderId, String fileName) throws Exception {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(pageDir(), fileName))) {
            out.write(("<html>" + title + "</html>").getBytes());
        }
        PageFile file = new PageFile();
        file.setFileName(fileName);
        file.setPageContent("<html>" + title + "</html>");
        store.insertSavedData(file);
        long now = System.currentTimeMillis();
        PageItem item = new PageItem();
        item.setSavedTime(now);
        item.setLastUpdated(now);
        item.setViewed(now);
        item.setTitle(title);
        item.setUrl(url);
        item.setPageType(0);
        item.setLocalPath(fileName);
        item.setSortKey(store.nextPageId() * 100);
        item.setFolderNum(folderId);
        item.setItemType(0);
        item.setDataSize(title.length() + 13);
        store.insertPage(item);
        return store.getPageByFileName(fileName);
    }

    /**
     * Robolectric does not track androidx's PopupMenu: with @Config(shadows = TestSupport.LastPopup.class)
     * the last one shown is kept, and choose() picks an item of it as a tap would.
     */
    @Implements(PopupMenu.class)
    public static class LastPopup {
        static PopupMenu last;
        @RealObject
        PopupMenu real;

        @Implementation
        protected void show() {
            last = real;
        }
    }

    static void choose(int itemId) {
        LastPopup.last.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }
}
