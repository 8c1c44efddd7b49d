package rs.lib.mp.color

/**
 * Colour transforms kept in a float array of 8: the red, green, blue and alpha multipliers
 * (slots 0 to 3), then the red, green, blue and alpha offsets (slots 4 to 7, 0..1).
 */
class ColorTransforms {
    companion object {
        /**
         * The identity transform: multipliers 1, offsets 0.
         */
        @JvmStatic
        fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

        @JvmStatic
        fun copy(source: FloatArray, target: FloatArray) {
            System.arraycopy(source, 0, target, 0, 8)
        }

        /**
         * Lights with the low 24 bits of the colour: its channels become the colour multipliers,
         * the alpha multiplier is 1 and the offsets are 0. 0xFFFFFF gives the identity.
         */
        @JvmStatic
        fun light(ct: FloatArray, color: Int) {
            ct[0] = ((color shr 16) and 0xff) / 255f
            ct[1] = ((color shr 8) and 0xff) / 255f
            ct[2] = (color and 0xff) / 255f
            ct[3] = 1f
            ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        }

        /**
         * Tints with the low 24 bits of the colour by amount (0..1): 1 gives the colour itself
         * whatever is under it, 0 leaves the colours; alpha is kept.
         */
        @JvmStatic
        @JvmOverloads
        fun tint(ct: FloatArray, color: Int, amount: Float = 1f) {
            ct[0] = 1 - amount; ct[1] = 1 - amount; ct[2] = 1 - amount; ct[3] = 1f
            ct[4] = ((color shr 16) and 0xff) / 255f * amount
            ct[5] = ((color shr 8) and 0xff) / 255f * amount
            ct[6] = (color and 0xff) / 255f * amount
            ct[7] = 0f
        }

        /**
         * The transform that applies a, then b, written to out, or to a when out is null.
         */
        @JvmStatic
        @JvmOverloads
        fun concat(a: FloatArray, b: FloatArray, out: FloatArray? = null): FloatArray {
            val r = out ?: a
            for (i in 0..3) {
                val offset = a[i + 4] * b[i] + b[i + 4]
                r[i] = a[i] * b[i]
                r[i + 4] = offset
            }
            return r
        }
    }
}
