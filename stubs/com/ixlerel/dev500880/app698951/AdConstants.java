/*
 * Stand-in for the ad service's constants, which are not rebuilt here: the one ad position the
 * screens name.
 */
package com.ixlerel.dev500880.app698951;

final class AdConstants {

    enum AdPosition {
        CONTENT
    }
}
