package jp.gartador.yuzen.omiseapp.viewmodel

import kotlinx.serialization.json.JsonBuilder

// Builder options applied when creating the Json instance.
internal object JsonConfigurator : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        // Applies a single boolean builder option with value true.
        builder.ignoreUnknownKeys = true
    }
}
