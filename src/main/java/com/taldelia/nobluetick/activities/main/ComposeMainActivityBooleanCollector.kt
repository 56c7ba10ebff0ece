/*
 * Passes a boolean straight through as a suspend callable, returning it unchanged.
 */
package com.taldelia.nobluetick.activities.main

class ComposeMainActivityBooleanCollector {

    suspend operator fun invoke(b: Boolean): Boolean {
        return b
    }
}
