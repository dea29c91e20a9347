/*
 * Request parameter map that starts with one entry, "apps_id", taken from the root activity's app
 * ID.
 */
package jp.gartador.yuzen.omiseapp.data.model.push

import jp.gartador.yuzen.RootActivityImpl

/**
 * アプリIDを持つリクエストパラメータ
 * @param rootActivity RootActivity
 */
class AppsIdParamMap internal constructor(
    rootActivity: RootActivityImpl
) : HashMap<String, String>() {
    init {
        put("apps_id", rootActivity.appId)
    }
}
