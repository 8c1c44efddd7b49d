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
    }
}
