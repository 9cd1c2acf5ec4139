/*
 * Runs the settings screen. onCreate reads the saved preferences into its views, and each tapped
 * row then toggles a value, opens a dialog that checks the input and writes SharedPreferences, or
 * starts another activity. Database backup copies the app's data.db either into a temporary file
 * sent to Google Drive or into a document the user chooses. Restore writes a chosen file back over
 * data.db on a worker thread. Results come back through onActivityResult, routed by the request
 * codes 2000 (export), 2001 (restore) and 2002 (Drive), and storage permission answers come back
 * through onRequestPermissionsResult.
 */
package com.zalnotia.savewebpage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import com.zalnotia.savewebpage.util.ActivityTheme;
import com.zalnotia.savewebpage.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the views found in onCreate and findViews, copies of the stored settings, and the
 * preference keys read from string resources. The keys must be loaded before any toggle or color
 * handler runs, because those handlers choose their target by comparing against them.
 */
public class SettingActivity extends AppCompatActivity{

    // 各コンポーネントのインスタンス
    private Context ctx = this;
    /**
     * Both ctx and activity point at this instance; dialogs, toasts and intents use them as their
     * context, including inside lambdas.
     */
    private Activity activity = this;
    private ConstraintLayout headerLayout;
    private TextView activityTitleText;
    private ConstraintLayout footerMenuLayout;
    private ConstraintLayout footerWebViewLayout;
    private ConstraintLayout bookmarkMenuLayout;
    private ConstraintLayout recommendMenuLayout;
    private TextView footerPagesLabel;
    private TextView footerWebLabel;
    private TextView footerBookmarkLabel;
    private TextView footerRecommendLabel;
    private TextView footerSettingLabel;
    private ImageView footerPagesIcon;
    private ImageView footerWebIcon;
    private ImageView footerBookmarkIcon;
    private ImageView footerRecommendIcon;
    private ImageView footerSettingIcon;
    private ConstraintLayout progressLayout;

    private TextView homePageTitleText;
    private TextView homePageUrlText;
    private SwitchCompat autoMinimizeSwitch;
    private TextView imageQualityText;
    private ConstraintLayout designButtonWrap;
    private RadioGroup designRadioGroup;
    private TextView showPageLabel;
    private TextView showImageLabel;
    private TextView showCaptureLabel;
    private TextView showFullScreenLabel;
    private TextView showSubMenuLabel;
    private SwitchCompat showPageSwitch;
    private SwitchCompat showImageSwitch;
    private SwitchCompat showCaptureSwitch;
    private SwitchCompat showFullScreenSwitch;
    private SwitchCompat showSubMenuSwitch;

    /**
     * The default shared preferences, assigned in onCreate before findViews and initOptionViews
     * read from them; every setting on this screen is stored here.
     */
    private SharedPreferences prefs;
    View baseColorView;
    View textColorView;
    View iconColorView;

    /**
     * These mirror the current colors. The color row listeners read them when tapped, so the
     * picker opens on the color applied most recently, not on the one loaded at start.
     */
    int baseColor;
    int textColor;
    int iconColor;

    // SharedPreferenceのキー
    String colorBaseKey;
    /**
     * Loaded in findViews. applyThemeColor decides which views to recolor by comparing its key
     * argument with these three values.
     */
    String colorTextKey;
    String colorIconKey;

    // 現在の設定値
    private boolean autoMinimize;
    /**
     * Filled from preferences in onCreate (default 50) and used as the starting text of the image
     * quality dialog; it changes only after input passes validation.
     */
    private int imageQuality;
    /**
     * Starts at 1 and is replaced in onCreate by the stored value. initOptionViews treats any
     * value other than 1 as design 2.
     */
    private int designStyle = 1;
    /**
     * These flags are read once in onCreate and only set the starting state of the switches; later
     * toggles read and write preferences directly.
     */
    private boolean showPageEnabled;
    private boolean showImageEnabled;
    private boolean showCaptureEnabled;
    private boolean showFullScreenEnabled;
    private boolean showSubMenuEnabled;

    /**
     * Preference keys loaded from string resources in onCreate; toggleShowSetting and the design
     * radio listener write under them.
     */
    private String designKey;
    private String showPageKey;
    private String showImageKey;
    private String showCaptureKey;
    private String showFullScreenKey;
    private String showSubMenuKey;

    // RadioButtonの要素
    private RadioButton design2Button;

    // ファイルパーミッションリクエストコード
    private final int STORAGE_PERMISSION_REQUEST = 1000;

    // DB書き出しコード
    private final int DRIVE_EXPORT_REQUEST = 2002;


    /**
     * DBバックアップ処理
     * @param isGoogleDrive GoogleDriveにバックアップする場合true
     */
    private void backupDatabase(Boolean isGoogleDrive)
    {
        //権限確認処理(Android6.0(API23)以上)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // パーミッションが許可されているか確認する
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // 許可されていなければリクエストす（戻り値はすぐ返る）
                requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST);
                // requestPermissions returns at once, and the backup is not resumed when
                // permission is granted, so the user has to tap the backup row again.
                return;
            }
        }

        // 保存先ディレクトリのインスタンス作成
        String dir = getFilesDir() + "/" + getString(R.string.backup_temp_dir);
        // Temporary directory under the internal files dir. The Drive path and the document export
        // path both place a data.db copy here before handing it on.
        File backupDir = new File(dir);

        //　無ければ保存用ディレクトリ作成
        if (! backupDir.exists()) {
            // mkdir creates only the last path level; the internal files directory above it
            // already exists for the app.
            if (backupDir.mkdir()) Log.d("MY_DEBUG", "Make Backup File Dir Success");
        }

        // The app folder in public external storage. It is created before sdBackupDir because
        // mkdir cannot create a missing parent.
        File sdDir = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name));
        if (! sdDir.exists()) {
            if (sdDir.mkdir()) Log.d("MY_DEBUG", "Make Backup File Dir Success");
        }

        // The nested backup folder inside the app folder. Only the pre-KitKat branch below writes
        // into it.
        File sdBackupDir = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/" + getString(R.string.backup_dir_name) + "/");
        if (! sdBackupDir.exists()) {
            if (sdBackupDir.mkdir()) Log.d("MY_DEBUG", "Make Backup File Dir Success");
        }

        // 日時フォーマットを取得
        long date = System.currentTimeMillis();
        // The date pattern comes from a resource, so the file name becomes "MEMO-" plus the
        // formatted current time plus ".db".
        CharSequence dateStr = DateFormat.format(getResources().getString(R.string.backup_file_name_date_format), date);

        // ファイル名
        String fileName = "MEMO-" + dateStr + ".db";

        // The Boolean argument is unboxed here; the click listeners in onCreate pass the literals
        // true and false.
        if(isGoogleDrive) {
            // Google Driveアプリがインストールされていなければ処理を抜ける
            if(! isAppInstalled("com.google.android.apps.docs")) {
                // Stops before any copy is made, so no temporary file is left behind when Drive is
                // missing.
                Toast.makeText(ctx, R.string.setting_no_google_drive_app, Toast.LENGTH_LONG).show();
                return;
            }

            // DBをバックアップする
            File dbFile = new File(backupDir, "data.db");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat and later use copyDatabaseTo and older versions use copyDatabaseToFile;
                // both copy the same source in the same way. On failure they have already shown a
                // toast, so this just returns.
                if(! copyDatabaseTo(dbFile)) {return;}
            }
            else{
                if(! copyDatabaseToFile(dbFile)) {return;}
            }

            // SEND用のインテントにDBファイルを添付して起動
            Uri dbUri =  FileProvider.getUriForFile(this, "com.zalnotia.savewebpage.fileProvider", dbFile);
            // The temporary file is handed over as a FileProvider content URI instead of a file
            // path, and the receiving app reads it from EXTRA_STREAM.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
            sendIntent.setType("application/db");
            sendIntent.putExtra(Intent.EXTRA_STREAM, dbUri);

            // Googleドライブに渡す
            sendIntent.setPackage("com.google.android.apps.docs");

            // Uses DRIVE_EXPORT_REQUEST so that onActivityResult can delete the temporary copy
            // once Drive reports success.
            startActivityForResult(sendIntent, DRIVE_EXPORT_REQUEST);

        }
        // ローカルに保存する場合
        else{
            // バージョンがKITKAT以上なら書き出し先指定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // CREATE_DOCUMENT lets the user pick where the backup goes, with fileName as the
                // suggested name; no copy is made until a destination comes back.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.setType("application/db");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                // Request code 2000 must match the check in onActivityResult, which passes the
                // chosen URI to exportDatabaseTo.
                startActivityForResult(Intent.createChooser(intent, "Export database"), 2000);
            }
            // そうでなければ指定したディレクトリに保存
            else{
                // Before KitKat there is no document picker, so a dialog explains the fixed
                // destination and the copy runs only when the user presses OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.setting_backup_local_desc_for_minor);
                builder.setPositiveButton(R.string.common_ok, (dialog, which) -> {
                    // DBをバックアップする
                    File dbFile = new File(sdBackupDir, fileName);

                    // Only success is announced here; the copy method shows its own toast when it
                    // fails.
                    if(copyDatabaseToFile(dbFile)) {
                        Toast.makeText(ctx, R.string.setting_backup_succeeded, Toast.LENGTH_LONG).show();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * DBファイルを指定したファイルにコピーする
     * @param dbFile コピー先のファイル
     * @return 成功した場合true
     */
    private Boolean copyDatabaseTo(File dbFile)
    {
        // The try covers both building the path and the copy. Any exception becomes a toast with
        // the error prefix and the exception text, and the method returns false.
        try {
            // 保存元DBファイルのパスを生成
            File data = Environment.getDataDirectory();
            // Resolves to the app's databases folder under the system data directory, with data.db
            // as the file name.
            String currentDBPath = "//data//" + getPackageName() + "//databases//" + "data.db";
            File currentDB = new File(data, currentDBPath);

            // 保存元DBファイルが存在する場合、DBをdbFileに保存する
            if (currentDB.exists()) {

                // 各ファイルチャンネルオブジェクト取得 (closed by the try, also when the transfer fails)
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(dbFile).getChannel()) {
                    // 転送
                    dst.transferFrom(src, 0, src.size());
                }
                // Reached only after try-with-resources has closed both channels, so the
                // destination is complete when true is returned.
                return true;
            }
            // 保存元DBファイルが存在しない
            else{
                // With no source database nothing is written to dbFile; the toast tells the user
                // and false stops the caller.
                Toast.makeText(ctx, R.string.setting_no_db_file, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, getResources().getString(R.string.setting_error_prefix) + e, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * DB復元用ファイル選択
     */
    private void chooseRestoreFile()
    {
        // The same storage permission gate as backupDatabase; when permission is requested, the
        // file picker is not opened until the user taps again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
                return;
            }
        }

        // ファイル選択ダイアログを開く
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any MIME type, since a backup picked from a provider may not carry a database
        // type. The result comes back under request code 2001.
        intent.setType("*/*");
        startActivityForResult(intent, 2001);
    }

    /**
     * @param uri エクスポート先のURI
     */
    private void exportDatabaseTo(Uri uri)
    {
        // 保存先ディレクトリのインスタンス作成
        String dir = getFilesDir() + "/" + getString(R.string.backup_temp_dir);
        // backupDatabase creates this directory before it starts the document picker, so it
        // already exists when the picker's result leads here.
        File backupDir = new File(dir);

        // 保存用ファイルのインスタンス作成
        File file = new File(backupDir, "data.db");

        // The live database is first copied to the temporary file, and that copy is then streamed
        // into the document. A failed copy has already shown its toast.
        if (! copyDatabaseTo(file)) {return;}

        // Opens the chosen document in write mode through the content resolver, because a document
        // URI has no file path to write to.
        try {
            // ファイルディスクリプタ取得
            ParcelFileDescriptor pfd = getContentResolver().
                    openFileDescriptor(uri, "w");

            // Uri出力時のエラー処理
            if(pfd == null)
            {
                // A null descriptor means the provider gave nothing to write to, so the export
                // stops with a notice.
                Toast.makeText(ctx, R.string.setting_cannot_read_dest_dir, Toast.LENGTH_LONG).show();
                return;
            }

            // try-with-resources closes both streams before the finally block closes the
            // descriptor that the output stream wraps.
            try (FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());
                 FileInputStream dbStream = new FileInputStream(file)) {
                // Copies in 1024-byte blocks. read returns -1 at end of file, which ends the loop
                // through the > 0 test.
                byte[] buff = new byte[1024];
                int len = 0;
                while ((len = dbStream.read(buff)) > 0) {
                    fileOutputStream.write(buff, 0, len);
                }
            } finally {
                pfd.close();
            }

            // Shown only when the whole loop finished without an exception.
            Toast.makeText(ctx, R.string.setting_backup_succeeded, Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; Java
            // rejects the reverse order.
            Toast.makeText(ctx, R.string.setting_failed_backup_no_file, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(ctx, R.string.setting_failed_backup_other, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // Deletes the temporary copy after a success and after either caught failure; the result
        // of delete is not checked.
        file.delete();
    }

    /**
     * @param dbFile ファイルの保存先を指定
     */
    private Boolean copyDatabaseToFile(File dbFile)
    {
        // Same copy as copyDatabaseTo: same source path, channel transfer and error toasts. It is
        // used before KitKat by both the Drive branch and the local dialog.
        try {
            // 保存元DBファイルのパスを生成
            File data = Environment.getDataDirectory();
            String currentDBPath = "//data//" + getPackageName() + "//databases//" + "data.db";
            File currentDB = new File(data, currentDBPath);

            // 保存元DBファイルが存在する場合、DBをdbFileに保存する
            if (currentDB.exists()) {

                // 各ファイルチャンネルオブジェクト取得 (closed by the try, also when the transfer fails)
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(dbFile).getChannel()) {
                    // 転送
                    dst.transferFrom(src, 0, src.size());
                }

                return true;
            }
            else{
                // No source database means no destination file and a false result, which the
                // caller treats as failure.
                Toast.makeText(ctx, R.string.setting_no_db_file, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, getResources().getString(R.string.setting_error_prefix) + e, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * 権限再許可促しダイアログ
     */
    private void showPermissionDeniedDialog()
    {
        // Shown when the permission was refused and Android no longer offers to explain it; OK
        // leads to this app's system settings page.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_storage_permission_again_title);
        builder.setMessage(R.string.dialog_storage_permission_again_message);
        builder.setPositiveButton(R.string.common_ok, (dialog, which) -> openAppSettings());
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * アプリの設定画面を開く
     */
    private void openAppSettings()
    {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    /**
     * GooglePlayのレビューを開く
     */
    private void openStoreReview()
    {
        // Builds the store page address with the app's own package name as the id query parameter.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details").
                buildUpon().
                appendQueryParameter("id", getPackageName()).build();

        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * アプリをシェアする
     */
    private void shareApp()
    {
        // Sends the share text as plain text to any app the user picks.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_share_app_text));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to receive the text, startActivity throws, and the user gets a
            // short notice instead of a crash.
            Toast.makeText(this, R.string.common_no_app_to_intent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * お問い合わせページを開く
     */
    private void openContactPage()
    {
        // WebViewActivity reads the address to load from the PAGE_URL extra.
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra("PAGE_URL", "https://developer.example/contact/?app=SaveWebPage");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * プライバシーポリシー画面を開く
     */
    private void openPrivacyPolicy()
    {
        // Opens the privacy page the same way as the contact page, through WebViewActivity and the
        // PAGE_URL extra.
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra("PAGE_URL", "https://developer.example/doc/privacy.php");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * HomePage設定用ダイアログを表示する
     */
    @SuppressLint("InflateParams")
    private void showHomePageDialog()    {
        // SharePreference(既に設定済であれば取得)
        String title = prefs.getString(getResources().getString(R.string.settingHomePageTitle),
                getResources().getString(R.string.rc_google_name));
        // Both fields fall back to the same resource defaults that onCreate uses, so an unset home
        // page looks the same here and on the screen.
        String url = prefs.getString(getResources().getString(R.string.settingHomePageUrl),
                getResources().getString(R.string.rc_google_url));

        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated with no parent because an AlertDialog will host it; the SuppressLint above
        // covers that warning.
        View dialogView = inflater.inflate(R.layout.dialog_setting_homepage, null, false);
        EditText titleEditText = dialogView.findViewById(R.id.editHomePageTitle);
        EditText urlEditText = dialogView.findViewById(R.id.editHomePageUrl);

        titleEditText.setText(title);
        urlEditText.setText(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.setting_dialog_homepage_title);
        builder.setView(dialogView);

        // Reads both fields when OK is pressed, not when they are edited, so typing alone changes
        // nothing.
        builder.setPositiveButton(R.string.common_ok, (dialog, which) -> {
            String inputTitle = titleEditText.getText().toString();
            String inputUrl = urlEditText.getText().toString();

            // 入力チェック
            if(inputTitle.isEmpty() || inputUrl.isEmpty())
            {
                // If either field is empty, nothing is saved. The dialog still closes as the
                // button press ends, so the user has to reopen it.
                Toast.makeText(ctx, R.string.setting_dialog_homepage_input_notice, Toast.LENGTH_SHORT).show();
                return;
            }

            // The labels on this screen are updated together with the two stored strings, so the
            // screen matches what was saved.
            homePageTitleText.setText(inputTitle);
            homePageUrlText.setText(inputUrl);

            // SharePreferenceに保存
            prefs.edit()
                    .putString(getResources().getString(R.string.settingHomePageTitle), inputTitle)
                    .putString(getResources().getString(R.string.settingHomePageUrl), inputUrl).apply();
        });
        // Removing the keys, rather than writing the default strings, makes every reader fall back
        // to the resource defaults.
        builder.setNeutralButton(R.string.setting_dialog_homepage_set_default, (dialog, which) ->{
            homePageTitleText.setText(R.string.rc_google_name);
            homePageUrlText.setText(R.string.rc_google_url);

            // SharePreferenceから削除
            prefs.edit()
                    .remove(getResources().getString(R.string.settingHomePageTitle))
                    .remove(getResources().getString(R.string.settingHomePageUrl)).apply();
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) ->{dialog.dismiss();});

        builder.show();
    }

    /**
     * photosize 1~100 default:50
     */
    @SuppressLint("InflateParams")
    private void showImageQualityDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogView = inflater.inflate(R.layout.dialog_setting_image_quality, null, false);
        EditText qualityEditText = dialogView.findViewById(R.id.inputImageQuality);
        // Starts from the current in-memory value, which is the stored value or the default of 50.
        qualityEditText.setText(String.valueOf(imageQuality));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.common_ok, ((dialog, which) -> {
            String inputStr = qualityEditText.getText().toString();

            // 未入力チェック
            if(inputStr.isEmpty())
            {
                // Empty input shows the notice and keeps the old value.
                Toast.makeText(ctx, R.string.setting_image_quality_input_notice, Toast.LENGTH_SHORT).show();
                return;
            }

            // 数値変換
            int inputQuality;
            try{
                // Non-numeric text such as "abc", or a number too large for int such as
                // "99999999999", throws NumberFormatException and gets the same notice.
                inputQuality = Integer.parseInt(inputStr);
            }
            catch (NumberFormatException e){
                Toast.makeText(ctx, R.string.setting_image_quality_input_notice, Toast.LENGTH_SHORT).show();
                return;
            }

            // 入力範囲チェック
            if(inputQuality > 100 || inputQuality < 1)
            {
                // The valid range is 1 to 100 inclusive: 0 and 101 are rejected, while 1 and 100
                // are accepted.
                Toast.makeText(ctx, R.string.setting_image_quality_input_notice, Toast.LENGTH_SHORT).show();
                return;
            }

            // テキスト設定
            imageQuality = inputQuality;
            // The field, the label and the stored int change only after all three checks have
            // passed.
            imageQualityText.setText(inputStr);

            // SharePreferenceに保存
            prefs.edit().putInt(getResources().getString(R.string.settingImageQuality), inputQuality).apply();
        }));
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) ->{dialog.dismiss();});

        builder.show();
    }

    /**
     * 色選択ダイアログを表示する
     * @param colorValue color value
     * @param colorKey key of choosed layout(colorBaseKey, colorTextKey, colorIconKey)
     */
    private void showColorPicker(String colorKey, int colorValue)
    {
        ColorPickerDialogBuilder colorPickerDialog = ColorPickerDialogBuilder.with(this);
        colorPickerDialog.setTitle(getResources().getString(R.string.setting_color_dialog_title));
        colorPickerDialog.initialColor(colorValue);
        colorPickerDialog.wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE);
        colorPickerDialog.density(12);
        // Picking a color on the wheel only logs it; nothing is applied or stored until OK.
        colorPickerDialog.setOnColorSelectedListener(colorSelected -> Log.d("ColorPicker:" , "color selected"));
        // OK applies the chosen color under the key of the row that opened the picker.
        colorPickerDialog.setPositiveButton(R.string.common_ok ,(dialog, selectedColor, allColors) -> applyThemeColor(selectedColor, colorKey, false));
        // The button labelled for the default passes 0 with resetToDefault true; applyThemeColor
        // replaces the 0 with the resource default before using it.
        colorPickerDialog.setNegativeButton(R.string.setting_color_dialog_set_default, (dialog, selectedColor) -> applyThemeColor(0, colorKey, true));
        colorPickerDialog.build().show();
    }

    /**
     * @param selectedColor selected color value.
     * @param colorKey key for save to sharedData
     * @param resetToDefault when RESET button selected only true
     */
    private void applyThemeColor(int selectedColor, String colorKey, boolean resetToDefault)
    {
        // Starts as the picked color; each reset branch below replaces it with that setting's
        // default.
        int newColor = selectedColor;

        // Three separate checks against the color keys. Only a matching key changes views, but the
        // value is stored under colorKey in every case.
        if(colorKey.equals(colorBaseKey))
        {
            // For example, a reset on the base color gives colorPrimary, which is stored under
            // colorBaseKey, so findViews later loads the same value as its own default.
            if(resetToDefault) newColor = getResources().getColor(R.color.colorPrimary);
            baseColor = newColor;
            baseColorView.setBackgroundColor(newColor);
            headerLayout.setBackgroundColor(newColor);
            footerMenuLayout.setBackgroundColor(newColor);
            footerWebViewLayout.setBackgroundColor(newColor);
            bookmarkMenuLayout.setBackgroundColor(newColor);
            recommendMenuLayout.setBackgroundColor(newColor);
            // The settings footer item is looked up by id on each call instead of being kept in a
            // field.
            findViewById(R.id.footerMenuSetting).setBackgroundColor(newColor);
        }
        if(colorKey.equals(colorTextKey))
        {
            if(resetToDefault) newColor = getResources().getColor(R.color.colorWhite);
            textColor = newColor;
            textColorView.setBackgroundColor(newColor);
            activityTitleText.setTextColor(newColor);
            footerPagesLabel.setTextColor(newColor);
            footerWebLabel.setTextColor(newColor);
            footerBookmarkLabel.setTextColor(newColor);
            footerRecommendLabel.setTextColor(newColor);
            footerSettingLabel.setTextColor(newColor);
        }
        if(colorKey.equals(colorIconKey))
        {
            if(resetToDefault) newColor = getResources().getColor(R.color.colorWhite);
            iconColor = newColor;
            iconColorView.setBackgroundColor(newColor);
            // Image tint lists need Lollipop; on older versions onCreate hides the icon color row,
            // so this branch is not reached from the UI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Reads iconColor, which was set to newColor two lines above.
                footerPagesIcon.setImageTintList(CommonUtils.createColorStateList(iconColor));
                footerWebIcon.setImageTintList(CommonUtils.createColorStateList(iconColor));
                footerBookmarkIcon.setImageTintList(CommonUtils.createColorStateList(iconColor));
                footerRecommendIcon.setImageTintList(CommonUtils.createColorStateList(iconColor));
                footerSettingIcon.setImageTintList(CommonUtils.createColorStateList(iconColor));
            }
        }
        // SharePreferenceに保存
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under the key passed in, so the next findViews loads the same color.
        editor.putInt(colorKey, newColor);
        editor.apply();
    }

    /**
     * 自動最小化のTOGGLE処理
     */
    private void toggleAutoMinimize()
    {
        // Flips the in-memory value first, then stores it, then moves the switch to match.
        autoMinimize = !autoMinimize;

        // SharePreferenceに保存
        prefs.edit().putBoolean(getResources().getString(R.string.settingImageIsAutoMinimise), autoMinimize).apply();

        autoMinimizeSwitch.setChecked(autoMinimize);
    }

    /**
     * 指定したアプリがインストールされているか
     */
    public boolean isAppInstalled(String packageName) {
        // Counts a package as installed only if it has a launch intent, so an installed app with
        // no launcher entry is reported as missing.
        PackageManager pm = getPackageManager();
        return pm.getLaunchIntentForPackage(packageName) != null;
    }

    private void toggleShowSetting(String menuKey)
    {
        // Reads the stored value with the same default of true that onCreate uses; for example, an
        // unset key reads as true and becomes false.
        boolean newState = !prefs.getBoolean(menuKey, true);

        // Save state
        prefs.edit().putBoolean(menuKey, newState).apply();

        // Set switch state
        if(menuKey.equals(showPageKey))
        {
            showPageSwitch.setChecked(newState);
        }
        else if(menuKey.equals(showImageKey))
        {
            showImageSwitch.setChecked(newState);
        }
        else if(menuKey.equals(showCaptureKey))
        {
            showCaptureSwitch.setChecked(newState);
        }
        else if(menuKey.equals(showFullScreenKey))
        {
            showFullScreenSwitch.setChecked(newState);
        }
        else{
            // Any key that matches none of the first four updates the sub menu switch.
            showSubMenuSwitch.setChecked(newState);
        }
    }

    /**
     * ボタン表示設定のViewを初期化
     */
    private void initOptionViews()
    {
        // Any stored design other than 1 hides the button options and checks design 2. The radio
        // listener is attached later in this method, so this setChecked does not write a
        // preference.
        if(designStyle != 1)
        {
            designButtonWrap.setVisibility(ConstraintLayout.GONE);
            design2Button.setChecked(true);
        }

        // Set switch states
        if(! showPageEnabled) showPageSwitch.setChecked(false);
        // Switches are only ever unchecked here, so an enabled setting keeps the checked state the
        // inflated layout gives it.
        if(! showImageEnabled) showImageSwitch.setChecked(false);
        if(! showCaptureEnabled) showCaptureSwitch.setChecked(false);
        if(! showFullScreenEnabled) showFullScreenSwitch.setChecked(false);
        if(! showSubMenuEnabled) showSubMenuSwitch.setChecked(false);

        // Click Listener
        showPageLabel.setOnClickListener(v -> {
            // Tapping a label toggles its stored flag; the switch only shows the result through
            // toggleShowSetting.
            toggleShowSetting(showPageKey);
        });
        showImageLabel.setOnClickListener(v -> {
            toggleShowSetting(showImageKey);
        });
        showCaptureLabel.setOnClickListener(v -> {
            toggleShowSetting(showCaptureKey);
        });
        showFullScreenLabel.setOnClickListener(v -> {
            toggleShowSetting(showFullScreenKey);
        });
        showSubMenuLabel.setOnClickListener(v -> {
            toggleShowSetting(showSubMenuKey);
        });

        // デザイン1の場合のみボタン設定領域を表示する
        designRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Reads the design 1 button instead of checkedId. Checked stores 1 and shows the
            // options; anything else stores 2 and hides them.
            if(((RadioButton)findViewById(R.id.settingButtonDesign1)).isChecked()) {
                designButtonWrap.setVisibility(ConstraintLayout.VISIBLE);
                // SharePreferenceに保存
                prefs.edit().putInt(designKey, 1).apply();
            } else {
                designButtonWrap.setVisibility(ConstraintLayout.GONE);
                // SharePreferenceに保存
                prefs.edit().putInt(designKey, 2).apply();
            }
        });
    }

    /**
     * Viewを取得し、色設定を反映
     */
    private void findViews()
    {
        // Finds the header and footer views that applyThemeColor recolors, then loads the three
        // colors.
        headerLayout = findViewById(R.id.header);
        activityTitleText = findViewById(R.id.activityTitle);
        footerMenuLayout = findViewById(R.id.footerMenuList);
        footerWebViewLayout = findViewById(R.id.footerMenuWebView);
        bookmarkMenuLayout = findViewById(R.id.footerMenuBookmark);
        recommendMenuLayout = findViewById(R.id.footerMenuRecommend);
        footerPagesLabel = findViewById(R.id.footerPagesText);
        footerWebLabel = findViewById(R.id.footerPagesWebText);
        footerBookmarkLabel = findViewById(R.id.footerPagesBookmarkText);
        footerRecommendLabel = findViewById(R.id.footerPagesRecommendText);
        footerSettingLabel = findViewById(R.id.footerPagesSettingText);
        footerPagesIcon = findViewById(R.id.footerPagesImage);
        footerWebIcon = findViewById(R.id.footerPagesWebImage);
        footerBookmarkIcon = findViewById(R.id.footerPagesBookmarkImage);
        footerRecommendIcon = findViewById(R.id.footerPagesRecommendImage);
        footerSettingIcon = findViewById(R.id.footerPagesSettingImage);
        baseColorView = findViewById(R.id.settingColorBaseView);
        textColorView = findViewById(R.id.settingColorTextView);
        iconColorView = findViewById(R.id.settingColorIconView);

        // Color setting
        colorBaseKey = getResources().getString(R.string.colorBaseKey);
        colorTextKey = getResources().getString(R.string.colorTextKey);
        colorIconKey = getResources().getString(R.string.colorIconKey);

        // The defaults match the reset values in applyThemeColor: colorPrimary for the base and
        // colorWhite for text and icons.
        baseColor = prefs.getInt(colorBaseKey, getResources().getColor(R.color.colorPrimary));
        textColor = prefs.getInt(colorTextKey, getResources().getColor(R.color.colorWhite));
        iconColor = prefs.getInt(colorIconKey, getResources().getColor(R.color.colorWhite));

        // Only the three swatches are painted here; the header and footer views keep their
        // existing colors until a color is picked.
        baseColorView.setBackgroundColor(baseColor);
        textColorView.setBackgroundColor(textColor);
        iconColorView.setBackgroundColor(iconColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_setting);

        // ViewのインスタンスをIDから取得
        homePageTitleText = findViewById(R.id.settingHomePageTitle);
        homePageUrlText = findViewById(R.id.settingHomePageUrl);
        autoMinimizeSwitch = findViewById(R.id.settingImageAutoMinimizeSwitch);
        imageQualityText = findViewById(R.id.settingImageQualityValue);
        designButtonWrap = findViewById(R.id.settingButtonWrap);
        designRadioGroup = findViewById(R.id.settingButtonDesignRadioGroup);
        design2Button = findViewById(R.id.settingButtonDesign2);
        showPageLabel = findViewById(R.id.settingButtonShowPage);
        showImageLabel = findViewById(R.id.settingButtonShowImage);
        showCaptureLabel = findViewById(R.id.settingButtonShowCapture);
        showFullScreenLabel = findViewById(R.id.settingButtonShowFullScreen);
        showSubMenuLabel = findViewById(R.id.settingButtonShowSubMenu);
        showPageSwitch = findViewById(R.id.settingButtonShowPageSwitch);
        showImageSwitch = findViewById(R.id.settingButtonShowImageSwitch);
        showCaptureSwitch = findViewById(R.id.settingButtonShowCaptureSwitch);
        showFullScreenSwitch = findViewById(R.id.settingButtonShowFullScreenSwitch);
        showSubMenuSwitch = findViewById(R.id.settingButtonShowSubMenuSwitch);
        progressLayout = findViewById(R.id.progressWrap);

        // SharePreference(既に設定済であれば取得)
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // prefs is assigned on the line above, and it has to be set before these reads and before
        // initOptionViews and findViews.
        String title = prefs.getString(getResources().getString(R.string.settingHomePageTitle),
                getResources().getString(R.string.rc_google_name));
        String url = prefs.getString(getResources().getString(R.string.settingHomePageUrl),
                getResources().getString(R.string.rc_google_url));
        // Defaults: auto-minimize on, and image quality 50, the middle of the 1 to 100 range the
        // dialog accepts.
        autoMinimize = prefs.getBoolean(getResources().getString(R.string.settingImageIsAutoMinimise), true);
        imageQuality = prefs.getInt(getResources().getString(R.string.settingImageQuality), 50);

        // SharedPreferenceキーを取得
        designKey = getResources().getString(R.string.settingButtonDesign);
        showPageKey = getResources().getString(R.string.settingButtonIsShowPage);
        showImageKey = getResources().getString(R.string.settingButtonIsShowImage);
        showCaptureKey = getResources().getString(R.string.settingButtonIsShowCapture);
        showFullScreenKey = getResources().getString(R.string.settingButtonIsShowFullScreen);
        showSubMenuKey = getResources().getString(R.string.settingButtonIsShowSubMenu);

        // 現在設定値を取得
        designStyle = prefs.getInt(designKey, 1);
        // Each button flag defaults to true, matching the default toggleShowSetting reads.
        showPageEnabled = prefs.getBoolean(showPageKey, true);
        showImageEnabled = prefs.getBoolean(showImageKey, true);
        showCaptureEnabled = prefs.getBoolean(showCaptureKey, true);
        showFullScreenEnabled = prefs.getBoolean(showFullScreenKey, true);
        showSubMenuEnabled = prefs.getBoolean(showSubMenuKey, true);

        // 読み込んだ値をTextViewに反映
        homePageTitleText.setText(title);
        homePageUrlText.setText(url);
        // The switch is only turned off here, the same pattern initOptionViews uses for the button
        // switches.
        if(! autoMinimize) autoMinimizeSwitch.setChecked(false);
        imageQualityText.setText(String.valueOf(imageQuality));

        // initOptionViews needs the design value and keys loaded above; findViews loads the color
        // keys that the color row listeners below read when tapped.
        initOptionViews();
        findViews();

        // バージョン表示
        PackageManager pm = getPackageManager();
        // If the package lookup fails, the version label shows "0.0.0".
        String appVersion = "0.0.0";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView appVersionText = findViewById(R.id.settingAppVersionValue);
        appVersionText.setText(appVersion);

        // ここのclickイベントで各処理に飛ぶ
        findViewById(R.id.backupDbToGoogleDrive).setOnClickListener(v -> backupDatabase(true));
        // The Drive row and the local row share backupDatabase and differ only in its flag.
        findViewById(R.id.backupDbToLocal).setOnClickListener(v -> backupDatabase(false));
        findViewById(R.id.restoreDbFromLocal).setOnClickListener(v -> chooseRestoreFile());
        findViewById(R.id.settingSetHomePage).setOnClickListener(v -> showHomePageDialog());
        findViewById(R.id.settingImageAutoMinimize).setOnClickListener(v -> toggleAutoMinimize());
        findViewById(R.id.settingImageQuality).setOnClickListener(v -> showImageQualityDialog());
        // Each lambda reads its key and color field when tapped, so it uses the values findViews
        // loaded or applyThemeColor set later.
        findViewById(R.id.settingColorBase).setOnClickListener(v -> showColorPicker(colorBaseKey, baseColor));
        findViewById(R.id.settingColorText).setOnClickListener(v -> showColorPicker(colorTextKey, textColor));
        findViewById(R.id.settingColorIcon).setOnClickListener(v -> showColorPicker(colorIconKey, iconColor));

        // Photo Icon setting does not correspond within Minor Lollipop
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) findViewById(R.id.settingColorIcon).setVisibility(ConstraintLayout.GONE);

        // Opens the store page for this app in whatever app handles the view intent.
        findViewById(R.id.settingReview).setOnClickListener(v -> openStoreReview());
        findViewById(R.id.settingShareApp).setOnClickListener(v -> shareApp());
        findViewById(R.id.settingContactUs).setOnClickListener(v -> openContactPage());
        findViewById(R.id.settingPrivacy).setOnClickListener(v -> openPrivacyPolicy());
    }

    public void hideProgress()
    {
        // Hides the overlay; the restore thread calls this through runOnUiThread because views
        // belong to the UI thread.
        progressLayout.setVisibility(ConstraintLayout.GONE);
    }

    public void showProgress()
    {
        // Shows the overlay while a restore runs on its worker thread.
        progressLayout.setVisibility(ConstraintLayout.VISIBLE);
    }

    /**
     * all the onActivityResult event is here
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // A single callback serves all three request codes; each block below checks its own code
        // and RESULT_OK.
        super.onActivityResult(requestCode, resultCode, resultData);

        // ファイル保存先決定後の処理
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            // Passes the URI of the document the user created to exportDatabaseTo; a result with
            // no URI does nothing.
            if(resultData.getData() != null) exportDatabaseTo(resultData.getData());
        }

        // Google Driveへの保存成功後の処理
        if (requestCode == DRIVE_EXPORT_REQUEST && resultCode == Activity.RESULT_OK) {
            // 保存先ディレクトリのインスタンス作成
            String dir = getFilesDir() + "/" + getString(R.string.backup_temp_dir);
            // The same temporary path backupDatabase copied into before the Drive send.
            File backupDir = new File(dir);

            // Save DataBase file
            File file = new File(backupDir, "data.db");

            // ファイル保存完了
            if(resultData.getData() != null) {
                // 送信完了後に不要な一時ファイルを削除
                file.delete();
            }
        }

        // Restore後にDB書き戻し
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            // 非同期処理を動かすので、プログレス表示
            showProgress();
            // The worker thread sets the flag and the UI runnable reads it; the lambdas also need
            // an effectively final holder, which AtomicBoolean provides.
            AtomicBoolean isSuccess = new AtomicBoolean(false);

            // サブスレッドで復元処理を行う
            new Thread(() -> {
                // A result with no URI skips both copies, so the flag stays false and the failure
                // toast is shown.
                if (resultData.getData() != null) {
                    Uri uri = resultData.getData();
                    Log.d("MY_DEBUG", "復元ファイルuri: " + uri);

                    File source = null;
                    File data = Environment.getDataDirectory();
                    String currentDBPath = "//data//" + getPackageName() + "//databases//" + "data.db";
                    // The destination is the live database file, the same path the backup methods
                    // copy from.
                    File dest = new File(data, currentDBPath);

                    // Uriから実ファイルのパスを取得できる場合はファイルから直接コピー
                    String filePath = CommonUtils.getFilePathFromUri(this, uri);
                    // When CommonUtils can resolve the URI to a path, the file is copied directly;
                    // otherwise the content resolver stream below is used.
                    if (filePath != null) {
                        source = new File(filePath);

                        // File contents copy
                        try{
                            // A resolved path is copied only when the file can be read.
                            // Otherwise nothing is copied and the restore counts as failed.
                            if(source.canRead())
                            {
                                // FileOutputStream empties the database file when it opens, and
                                // the channel transfer then fills it with the chosen file.
                                try (FileChannel src = new FileInputStream(source).getChannel();
                                     FileChannel dst = new FileOutputStream(dest).getChannel()) {
                                    dst.transferFrom(src, 0, src.size());
                                }
                                isSuccess.set(true);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // PathがInputStream経由の場合
                    else{
                        // Stays null if the provider cannot open the URI; the finally block below
                        // checks for null before closing it.
                        InputStream in = null;
                        try {
                            in = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Do load: the database file is opened without being emptied, and is cut
                        // to the copied length only once the stream has given bytes, so a stream
                        // that fails to open or gives nothing leaves it as it was.
                        RandomAccessFile destStream;
                        try {
                            destStream = new RandomAccessFile(dest, "rw");
                            FileChannel dst = destStream.getChannel();
                            try{
                                // 最大256MBずつ転送する
                                ReadableByteChannel src = Channels.newChannel(in);
                                // available() may report 0 for a provider's stream that has data,
                                // so each transfer asks for up to 4 << 26 bytes (256 MiB) and the
                                // next one starts where it ended. The loop stops at the first
                                // transferFrom call that moves no bytes.
                                long chunkSize = 4 << 26;
                                long pos = 0, moved;
                                while((moved = dst.transferFrom(src, pos, chunkSize)) > 0) {
                                    pos += moved;
                                }
                                // For example, transfers of 268435456 and 10 bytes, then 0, leave
                                // pos at 268435466, and truncate removes whatever remained from a
                                // longer old file.
                                if(pos != 0)
                                {
                                    dst.truncate(pos);
                                    isSuccess.set(true);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            finally {
                                // Closes the database file and the input stream whether the copy
                                // worked or not.
                                destStream.close();
                                if (in != null) in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // UIスレッドで結果を表示
                this.activity.runOnUiThread(() -> {
                    // Runs on the UI thread. A failure shows the pre-KitKat message on versions
                    // older than KitKat and the general message otherwise.
                    Toast.makeText(this,
                            isSuccess.get() ? R.string.setting_restore_succeeded : (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? R.string.setting_restore_failed_minor : R.string.setting_restore_failed,
                            Toast.LENGTH_LONG).show();
                    // Removes the overlay shown before the thread started, after both success and
                    // failure.
                    hideProgress();
                });
            }).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permList, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permList, grantResults);
        // An empty result array, which Android gives when the request is interrupted, counts as a
        // denial.
        if (grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // If Android no longer shows the rationale, the dialog offers the settings page;
            // otherwise a toast explains the refusal.
            if (! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { showPermissionDeniedDialog(); }
            else{ Toast.makeText(this, R.string.common_notice_storage_read_denied, Toast.LENGTH_LONG).show(); }
        }
        else {
            // A grant is acknowledged only for the storage request code; the backup or restore
            // still has to be started again by a tap.
            if (requestCode == STORAGE_PERMISSION_REQUEST) {
                Toast.makeText(this, R.string.notice_storage_permission_allowed, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, after the base class has resumed.
        ActivityTheme.applyTheme(ctx, activity);
    }
}
