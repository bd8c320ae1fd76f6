/*
 * A predicate that reports whether any object is a ComponentActivity.
 */
package com.mivetec.hub.screen.user

import androidx.activity.ComponentActivity

val IsComponentActivity: (Any) -> Boolean = { it is ComponentActivity }
