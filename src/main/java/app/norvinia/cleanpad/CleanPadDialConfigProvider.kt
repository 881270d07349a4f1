/*
 * Keeps the default layout of every on-screen dial in mutable companion fields and serves them to
 * CleanPadManager through its DialConfigProvider interface. Each config is built by
 * createDefaultConfig, which stores the same size and margins twice in a DialConfig. getDialConfig
 * maps a string dial ID to one of these fields and falls back to the left stick for any unknown
 * ID. The container properties give fixed view resource IDs, while defaultOpacity reads
 * PADS_OPACITY each time it is accessed.
 */
package app.norvinia.cleanpad

class CleanPadDialConfigProvider : CleanPadManager.DialConfigProvider {

    companion object {
        /**
         * PADS_OPACITY_DEFAULT holds the starting value separately, so it still holds that value
         * after PADS_OPACITY is overwritten.
         */
        var PADS_OPACITY = 0.42f
        var PADS_OPACITY_DEFAULT = 0.42f

        /**
         * Left-side dials set only leftMargin, and rightMargin stays 0 from the default argument.
         */
        var LEFT_STICK = createDefaultConfig(
            size = 0.15f,
            leftMargin = 0.085f,
            bottomMargin = 0.25f
        )

        /**
         * Right-side dials mirror the left ones, using rightMargin and isRightSide = true.
         */
        var RIGHT_STICK = createDefaultConfig(
            size = 0.15f,
            rightMargin = 0.085f,
            bottomMargin = 0.25f,
            isRightSide = true
        )

        var CROSS = createDefaultConfig(
            size = 0.18f,
            leftMargin = 0.12f,
            bottomMargin = 0.3f
        )

        var MAIN_DIALS = createDefaultConfig(
            size = 0.18f,
            rightMargin = 0.12f,
            bottomMargin = 0.3f,
            isRightSide = true
        )

        /**
         * L1, L2 and L3 share size and margin, and bottomMargin rises by 0.11 per button: 0.55,
         * 0.66, 0.77.
         */
        var L1 = createDefaultConfig(
            size = 0.044f,
            leftMargin = 0.09f,
            bottomMargin = 0.55f
        )

        var L2 = createDefaultConfig(
            size = 0.044f,
            leftMargin = 0.09f,
            bottomMargin = 0.66f
        )

        /**
         * Built with visible = false, as is R3.
         */
        var L3 = createDefaultConfig(
            size = 0.044f,
            leftMargin = 0.09f,
            bottomMargin = 0.77f,
            visible = false
        )

        var R1 = createDefaultConfig(
            size = 0.044f,
            rightMargin = 0.09f,
            bottomMargin = 0.55f,
            isRightSide = true
        )

        var R2 = createDefaultConfig(
            size = 0.044f,
            rightMargin = 0.09f,
            bottomMargin = 0.66f,
            isRightSide = true
        )

        var R3 = createDefaultConfig(
            size = 0.044f,
            rightMargin = 0.09f,
            bottomMargin = 0.77f,
            isRightSide = true,
            visible = false
        )

        /**
         * START and SELECT mirror each other with a 0.46 side margin and a 0.08 bottom margin.
         */
        var START = createDefaultConfig(
            size = 0.038f,
            rightMargin = 0.46f,
            bottomMargin = 0.08f,
            isRightSide = true
        )

        var SELECT = createDefaultConfig(
            size = 0.038f,
            leftMargin = 0.46f,
            bottomMargin = 0.08f
        )

        // The current values double as the defaults the dial can be reset to.
        private fun createDefaultConfig(
            size: Float,
            leftMargin: Float = 0f,
            rightMargin: Float = 0f,
            bottomMargin: Float,
            isRightSide: Boolean = false,
            visible: Boolean = true
        ): CleanPadManager.DialConfig {
            // Arguments are positional, so their order must match the DialConfig constructor. The
            // first six are the live values, and the last four repeat size and margins.
            return CleanPadManager.DialConfig(
                size,
                isRightSide,
                leftMargin,
                rightMargin,
                bottomMargin,
                visible,
                size,
                leftMargin,
                rightMargin,
                bottomMargin
            )
        }
    }

    /**
     * A getter rather than a stored value, so writes to PADS_OPACITY are seen on the next read.
     */
    override val defaultOpacity: Float
        get() = PADS_OPACITY

    /**
     * Resource IDs from the generated R class, fixed for each provider instance.
     */
    override val leftStickContainerId: Int = R.id.left_stick
    override val rightStickContainerId: Int = R.id.right_stick
    override val crossContainerId: Int = R.id.cross
    override val mainDialsContainerId: Int = R.id.main_dials
    override val l1ContainerId: Int = R.id.l1
    override val l2ContainerId: Int = R.id.l2
    override val l3ContainerId: Int = R.id.l3
    override val r1ContainerId: Int = R.id.r1
    override val r2ContainerId: Int = R.id.r2
    override val r3ContainerId: Int = R.id.r3
    override val startContainerId: Int = R.id.start
    override val selectContainerId: Int = R.id.select

    /**
     * Returns whatever object the matching companion field holds at call time, so reassigning a
     * field changes later results.
     */
    override fun getDialConfig(dialId: String): CleanPadManager.DialConfig {
        // Any unrecognised ID, including an empty or misspelled one, yields LEFT_STICK instead of
        // failing.
        return when (dialId) {
            "LEFT_JOYSTICK" -> LEFT_STICK
            "RIGHT_JOYSTICK" -> RIGHT_STICK
            "CROSS" -> CROSS
            "MAIN_DIALS" -> MAIN_DIALS
            "L1" -> L1
            "L2" -> L2
            "L3" -> L3
            "R1" -> R1
            "R2" -> R2
            "R3" -> R3
            "START" -> START
            "SELECT" -> SELECT
            else -> LEFT_STICK
        }
    }
}
