/*
 * Asks the user for runtime permissions and runs a callback once they are granted, tied to a
 * lifecycle so that its result launchers are created in onCreate. The observer must be added to a
 * lifecycle and reach onCreate before requestPermissions is called, because that is when the
 * launchers are registered with the given ActivityResultRegistry. requestPermissions keeps
 * onGranted in a field that the result callbacks read later, so a newer request replaces the
 * callback of an earlier one that is still pending.
 */
package jp.gartador.yuzen.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class PermissionObserver(
    private val activity: Activity,
    private val registry: ActivityResultRegistry
) : DefaultLifecycleObserver {

    /**
     * Both launchers are lateinit and are set only in onCreate, so launching before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var multiplePermissionRegister: ActivityResultLauncher<Array<String>>
    private lateinit var singlePermissionRegister: ActivityResultLauncher<String>
    private var onGranted: (() -> Unit)? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // The string key identifies this launcher within the registry, so it must not be reused by
        // another registration there.
        multiplePermissionRegister = registry.register(
            "REGISTER_PERMISSIONS",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { onMultiplePermissionsResult(it) }

        singlePermissionRegister = registry.register(
            "REGISTER_SINGLE_PERMISSION",
            ActivityResultContracts.RequestPermission()
        ) { onSinglePermissionResult(it) }
    }

    /**
     * 権限をリクエストする。
     * すでに権限が許可されていれば、[onGranted]を実行する。
     * いずれの権限も説明を表示する必要がない場合は、[onRationale]を実行する。
     * それ以外の場合は権限をリクエストする。
     *
     * @param permissions リクエストする権限のリスト
     * @param onGranted 権限が許可された場合に実行する処理
     * @param onRationale いずれの権限も説明を表示する必要がない場合に実行する処理
     */
    fun requestPermissions(
        permissions: Array<String>,
        onGranted: (() -> Unit)?,
        onRationale: (() -> Unit)?
    ) {
        this.onGranted = onGranted
        // The checks run in order: all granted runs onGranted, then the rationale case runs
        // onRationale, and only otherwise is the system dialog launched; an empty array counts as
        // all granted.
        if (hasAllPermissions(permissions)) {
            onGranted?.invoke()
        } else if (shouldShowRationale(permissions)) {
            onRationale?.invoke()
        } else {
            multiplePermissionRegister.launch(permissions)
        }
    }

    /**
     * すべての権限が許可されているかどうか
     *
     * @param permissions 確認する権限
     * @return すべての権限が許可されている場合はtrue
     */
    private fun hasAllPermissions(permissions: Array<String>): Boolean {
        return permissions.all {
            // Any result other than PERMISSION_DENIED counts as granted.
            ContextCompat.checkSelfPermission(activity, it) !=
                    PackageManager.PERMISSION_DENIED
        }
    }

    /**
     * いずれの権限も説明を表示する必要がないかどうか
     *
     * @param permissions 確認する権限
     * @return どの権限も説明を表示する必要がない場合はtrue
     */
    private fun shouldShowRationale(permissions: Array<String>): Boolean {
        // True only when no permission in the array needs a rationale; an empty array also gives
        // true.
        return permissions.all {
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
    }

    /**
     * 複数権限のリクエスト結果を処理するためのコールバック関数。
     * すべての権限が許可された場合、[onGranted]を実行する。
     * 拒否された権限がある場合、何も起こらない。
     *
     * @param statusMap Permission名をキーとし、その許可・不許可状態を値とするマップ
     */
    private fun onMultiplePermissionsResult(statusMap: Map<String, Boolean>) {
        // An empty result map, which the contract can return when the request is cancelled,
        // is treated as not granted.
        if (statusMap.isNotEmpty() && !statusMap.containsValue(false)) {
            onGranted?.invoke()
        }
    }

    /**
     * 単一権限のリクエスト結果を処理するためのコールバック関数。
     * 利用者が権限を許可した場合、[onGranted]を実行する。
     * 権限が拒否された場合、何も起こらない。
     *
     * @param isGranted ユーザーが許可した場合は true、拒否した場合は false
     */
    private fun onSinglePermissionResult(isGranted: Boolean) {
        // A refusal leaves the stored callback in place without running it.
        if (isGranted) {
            onGranted?.invoke()
        }
    }

    companion object {

        // アプリケーションが必要とするストレージの権限
        val storagePermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 (TIRAMISU) on, image access needs the single READ_MEDIA_IMAGES
            // permission, while older versions ask for both external storage permissions.
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }

        // アプリケーションが必要とする位置情報の権限
        val locationPermissions = arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
}
