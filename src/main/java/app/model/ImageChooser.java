/*
 * Lets a WebView page pick images, either from a gallery app or by taking a new photo, and hands
 * the chosen content Uris back through the WebView file-chooser callback. The caller first stores
 * the callback and chooser params with setCallback, may check the camera grant with
 * requestCameraPermission, then calls launchChooser, and later passes the activity result to
 * onActivityResult. On Android 10 and later, camera output goes to a MediaStore row that is
 * created before launch. On older versions it goes to a temp file under the app's external files
 * dir, and that file is registered with MediaStore only after capture. cameraUri, cameraFile and
 * imageFileName carry the pending capture from launch to result.
 */
package app.model;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.yuzen.RootActivityImpl;

public class ImageChooser {
    /**
     * Display name for the MediaStore row on Android 10+; launchChooser sets it just before
     * createFileUri reads it.
     */
    private String imageFileName;
    /**
     * Pending capture target on Android 10+; notifyCapturedImage hands it to the callback when the
     * result carries no data.
     */
    private Uri cameraUri;
    /**
     * Pending capture file before Android 10; after capture, insertImage registers its path with
     * MediaStore.
     */
    private File cameraFile;
    /**
     * launchChooser reads the accepted MIME types and the single/multiple mode from here, so
     * setCallback must run before it.
     */
    private WebChromeClient.FileChooserParams fileChooserParams;
    private ValueCallback<Uri[]> filePathCallback;

    // --- 空ファイルを作成する ---
    private File createImageFile(Context context) throws IOException {
        // (1) ファイルのメタデータ（ファイル名、ディレクトリパスなど）を定義する
        String storageDir = context.getExternalFilesDir(null).getAbsolutePath();
        // Files go in a "Pictures" subfolder of the app-specific external files dir. mkdir just
        // returns false when the folder already exists. createTempFile adds a generated number
        // between prefix and suffix, so two captures in the same second still get distinct names.
        File file = new File( storageDir, "Pictures" );
        file.mkdir();

        // (2) メタデータに沿ってファイルを作成
        return File.createTempFile(
                "JPEG_" + this.timeStamp(),  /* prefix */
                ".jpg",        /* suffix */
                file         /* storage dir */
        );
    }

    /**
     * On Android 10+ the file argument is ignored. It inserts a row into the MediaStore images
     * collection under Pictures/, named by imageFileName, and keeps the returned content Uri in
     * cameraUri. Before 10 it wraps the file in a FileProvider content Uri so the camera app can
     * write to it. The result can be null if the insert fails.
     */
    private Uri createFileUri(Context context, File file) {
        Uri imageUri = null;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            // MediaStore の ContentValuesを使用してデータの追加先を指定
            final ContentValues values = new ContentValues();
            // ファイル名
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
            // MIMEタイプ
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            // 保存先のパスを指定
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator);

            Uri collection = getImageCollectionUri();

            imageUri = context.getContentResolver().insert(collection, values);

            cameraUri = imageUri;
        }else{
            // ファイルからUriを作成
            imageUri = FileProvider.getUriForFile(context, "jp.gartador.yuzen.provider", file);
        }

        return imageUri;
    }

    /**
     * Second resolution, using the default locale and time zone: eight date digits, an underscore,
     * then six time digits.
     */
    private String timeStamp()
    {
        // YYYYMMDD_HHMMSS
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * Returns true only when every listed permission is granted, and stops at the first denied
     * one. An empty list gives true; a null context or array throws IllegalArgumentException.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) {
            throw new IllegalArgumentException("パーミッションチェックには、Contextとチェックしたいpermissionが必要です");
        }
        // チェック結果を保存するフラグ
        boolean hasPermissions = true;

        // 各パーミッションが許可されているかを確認する
        for (String permission : permissions) {
            // 対象のパーミッションが拒否されていた場合
            if ( ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                break;
            }
        }
        return hasPermissions;
    }

    // 撮影した画像をコールバックに渡す
    private boolean notifyCapturedImage(Context context) {
        // Calls filePathCallback exactly once on every path: with the captured Uri when there is
        // one, otherwise with null, which WebView treats as a cancelled pick. Returns whether a
        // Uri was delivered.
        Uri capturedResult = null;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            capturedResult =  this.cameraUri;
            if (capturedResult != null) {
                filePathCallback.onReceiveValue( new Uri[]{ capturedResult });
                return true;
            }
        } else {
            // 保存した写真をギャラリーに登録する
            if (cameraFile != null) {
                // Before Android 10 the photo exists only as a file, so it is registered here to
                // get a content Uri. A null insert result falls through to the null callback.
                capturedResult = insertImage(context, cameraFile.getAbsolutePath());
                if (capturedResult != null) {
                    filePathCallback.onReceiveValue( new Uri[]{ capturedResult });
                    return true;
                }
            }
        }

        filePathCallback.onReceiveValue( null );
        return false;
    }

    /**
     * ContentResolver#insertで画像を追加する.
     */
    private Uri insertImage(Context context, String targetPath) {
        // Registers an existing file by its absolute path through the DATA column.
        // notifyCapturedImage calls this only on pre-10 devices; it returns the new content Uri or
        // null.
        final ContentValues values = new ContentValues();
        // 保存先のファイルまでのパス
        values.put(MediaStore.Images.Media.DATA, targetPath);
        // MIMEタイプ
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri collection = getImageCollectionUri();

        return context.getContentResolver().insert(collection, values);
    }

    //-----------------------------------------------------------
    public boolean requestCameraPermission(RootActivityImpl rootActivity){
        // 必要なパーミッション（カメラ）
        String [] permissions = {
                Manifest.permission.CAMERA
        };

        // パーミッションチェック
        if( !this.hasPermissions( rootActivity, permissions )) {
            // パーミッションをチェックして許可されていなかった場合は許可を得る
            ActivityCompat.requestPermissions(rootActivity, permissions, 1000);
            // false means the permission dialog was started with request code 1000 and the answer
            // arrives later through the activity's permission callback; true means the camera is
            // already granted.
            return false;
        }
        return true;
    }

    /**
     * A multi-select result comes as ClipData and a single pick as getData. A result carrying
     * neither is taken as the camera path and routed to notifyCapturedImage.
     */
    public void onActivityResult(Context context, int resultCode, Intent data) {
        // No pending request, because it was never set or was already answered, so there is
        // nothing to deliver.
        if( filePathCallback == null) {
            return;
        }

        if( resultCode == Activity.RESULT_OK ) {
            ClipData clipData = null;
            if(data != null)
                clipData = data.getClipData();

            // Example: three images picked with EXTRA_ALLOW_MULTIPLE give itemCount 3 and a
            // three-element array in pick order.
            if (clipData != null) {
                int itemCount = clipData.getItemCount();
                Uri[] uris = new Uri[itemCount];
                for(int i = 0; i < itemCount; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
                filePathCallback.onReceiveValue(uris);
            } else if( data != null && data.getData() != null ){
                filePathCallback.onReceiveValue(
                        new Uri[]{ data.getData() }
                );
            } else {
                // No ClipData and no data Uri: treated as a camera result whose output location
                // was fixed at launch.
                notifyCapturedImage(context);
            }
        } else {
            // Cancelled or failed. The pending capture references are dropped, and null tells
            // WebView that nothing was chosen.
            this.clearPendingCapture(context);
            filePathCallback.onReceiveValue( null );
            return;
        }

        // Nulled so that a repeated or late result stops at the null check instead of calling the
        // callback a second time.
        filePathCallback = null;
    }

    /**
     * Forgets the pending capture target. On Android 10+, when cameraUri is set, both cameraUri
     * and cameraFile are nulled; before 10, cameraFile is nulled when set.
     */
    public void clearPendingCapture(Context context) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            if( cameraUri == null ) {
                return;
            } else {
                cameraUri = null;
            }
        } else {
            if( cameraFile == null ) {
                return;
            }
        }

        cameraFile = null;
    }

    /**
     * Android 10+ addresses the external volume by name; older versions use the fixed
     * EXTERNAL_CONTENT_URI.
     */
    public Uri getImageCollectionUri() {

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            return MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL
            );
        }

        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Must run before launchChooser and before onActivityResult, since both read these fields.
     */
    public void setCallback(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = callback;
        this.fileChooserParams = fileChooserParams;
    }

    /**
     * Builds a chooser over gallery apps, adds the camera intent as an extra option, and starts it
     * with request code 1005; onActivityResult handles the outcome.
     */
    public void launchChooser(RootActivityImpl rootActivity) {
        // (1) カメラアプリのIntentを作成する
        Intent intentCamera = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // The output location is prepared only when some activity can handle the camera intent.
        // Otherwise the intent still enters the chooser, but without EXTRA_OUTPUT.
        if( intentCamera.resolveActivity( rootActivity.getPackageManager() ) != null ) {
            // Android 10(api:29) 以上か未満かでやり方を分ける
            File file = null;
            // file stays null here because on Android 10+ createFileUri ignores it and creates the
            // MediaStore row itself.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                // Android10以上の場合
                this.imageFileName = "JPEG_" + this.timeStamp();
                intentCamera.putExtra( MediaStore.EXTRA_OUTPUT, this.createFileUri( rootActivity, file ) );
            } else {
                // Android9以下の場合
                try {
                    // An IOException is only logged. When file is null, no EXTRA_OUTPUT is added.
                    cameraFile = this.createImageFile( rootActivity );
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
                file = cameraFile;
                if (file != null) {
                    intentCamera.putExtra( MediaStore.EXTRA_OUTPUT, this.createFileUri( rootActivity, file ) );
                }
            }
        }

        // (2) フォトライブラリ・アプリを実行するためのIntentを定義する
        // Sets up an intent to pick images
        Intent intentGallary = new Intent(Intent.ACTION_GET_CONTENT);
        intentGallary.addCategory(Intent.CATEGORY_OPENABLE);
        intentGallary.setType("image/*");
        intentGallary.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
        intentGallary.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE );

        // (3) Chooser を生成して、プラットフォームが提供する Choose Picker を開く
        Intent chooser = Intent.createChooser(intentGallary, "");
        // The camera intent appears beside the gallery handlers in one picker; the empty string is
        // the chooser title.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ intentCamera });
        rootActivity.startActivityForResult(chooser, 1005);
    }
}
