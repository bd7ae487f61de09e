package com.eltavo.player.player

/**
 * Fragment shaders of the zone transitions, for [WipeGl]. Each sees `vUv` (0..1, y up, from the
 * engine's vertex shader), `progress` (0..1), `resolution` (px), the samplers `from` and `to`, and
 * its params as float uniforms of their names. `getFrom`/`getTo` sample them, upside down when
 * `flipY` is 1.
 */
object TransitionGlsl {

    private const val HEAD = """
precision mediump float;
varying vec2 vUv;
uniform sampler2D from;
uniform sampler2D to;
uniform float progress;
uniform vec2 resolution;
uniform float flipY;
vec2 st(vec2 uv) { return vec2(uv.x, mix(uv.y, 1.0 - uv.y, flipY)); }
vec4 getFrom(vec2 uv) { return texture2D(from, st(uv)); }
vec4 getTo(vec2 uv) { return texture2D(to, st(uv)); }
"""

    /** A wipe whose edge runs from x = 0 to x = 1 of `wipe(x)`, blurred over `softness`. */
    private const val WIPE = HEAD + """
uniform float softness;
vec4 wipe(float x) {
    float s = max(softness, 0.001);
    float e = progress * (1.0 + s);
    return mix(getFrom(vUv), getTo(vUv), 1.0 - smoothstep(e - s, e, x));
}
"""

    const val CROSSFADE = HEAD + """
void main() { gl_FragColor = mix(getFrom(vUv), getTo(vUv), progress); }
"""

    private val effects = mapOf(
        // The edge moves towards the side the name gives.
        "wipe-left" to WIPE + "void main() { gl_FragColor = wipe(1.0 - vUv.x); }",
        "wipe-right" to WIPE + "void main() { gl_FragColor = wipe(vUv.x); }",
        "wipe-up" to WIPE + "void main() { gl_FragColor = wipe(vUv.y); }",
        "wipe-down" to WIPE + "void main() { gl_FragColor = wipe(1.0 - vUv.y); }",
        // A disc grows from the centre until it covers the corners.
        "circle" to WIPE + """
void main() {
    vec2 p = (vUv - 0.5) * vec2(resolution.x / max(resolution.y, 1.0), 1.0);
    vec2 corner = 0.5 * vec2(resolution.x / max(resolution.y, 1.0), 1.0);
    gl_FragColor = wipe(length(p) / length(corner));
}""",
        // Out to black over the first half, in from black over the second.
        "fade-black" to HEAD + """
void main() {
    gl_FragColor = progress < 0.5
        ? mix(getFrom(vUv), vec4(0.0, 0.0, 0.0, 1.0), progress * 2.0)
        : mix(vec4(0.0, 0.0, 0.0, 1.0), getTo(vUv), progress * 2.0 - 1.0);
}""",
        "crossfade" to CROSSFADE,
    )

    /** The fragment shader of the effect [name]; null for an unknown name. */
    fun source(name: String): String? = effects[name]
}
