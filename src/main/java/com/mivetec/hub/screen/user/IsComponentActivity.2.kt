/*
 * Function object that tests whether a value is a ComponentActivity.
 */
package com.mivetec.hub.screen.user

import androidx.activity.ComponentActivity

private object IsComponentActivity : (Any?) -> Boolean {
    override fun invoke(context: Any?): Boolean = context is ComponentActivity
}
