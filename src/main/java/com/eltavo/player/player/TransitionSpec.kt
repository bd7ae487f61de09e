package com.eltavo.player.player

import org.json.JSONObject

/** One transition effect: its shader's [name] and the values of its uniforms. */
data class TransitionEffect(val name: String, val params: Map<String, Float>) {
    companion object {
        /** The effect of a zone without a transition; its changes cut. */
        val NONE = TransitionEffect("none", emptyMap())
    }
}

/** A zone's transition: the effects its changes cycle through, each running [durationMs]. */
data class TransitionSpec(val effects: List<TransitionEffect>, val durationMs: Int) {
    companion object {
        const val DEFAULT_DURATION_MS = 1000

        /** A zone without a transition. */
        val NONE = TransitionSpec(emptyList(), 0)

        /** Reads `transition: {effects: [{name, params}], duration_ms}`; null when the zone has none. */
        fun from(json: JSONObject?): TransitionSpec? {
            if (json == null) return null
            val list = json.optJSONArray("effects")
            val effects = (0 until (list?.length() ?: 0)).map { i ->
                val e = list!!.getJSONObject(i)
                val p = e.optJSONObject("params")
                TransitionEffect(e.optString("name"),
                    p?.keys()?.asSequence()?.associateWith { p.getDouble(it).toFloat() } ?: emptyMap())
            }
            return TransitionSpec(effects, json.optInt("duration_ms", DEFAULT_DURATION_MS))
        }
    }
}
