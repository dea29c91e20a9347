/*
 * An expand listener whose callback deliberately ignores every progress change.
 */
package jp.gartador.yuzen.fragment.user

import jp.gartador.yuzen.fragment.ui.components.ExpandableView

class NoOpExpandListenerB internal constructor() : ExpandableView.ExpandListener {
    override fun onExpandChanged(progress: Float, delta: Int) {}
}
