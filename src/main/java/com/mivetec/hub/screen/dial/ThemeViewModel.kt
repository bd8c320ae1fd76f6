/*
 * Holds the selected category id as Compose state; updateCateGoryId overwrites it so readers
 * recompose.
 */
package com.mivetec.hub.screen.dial

import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.ViewModel

class ThemeViewModel: ViewModel() {
    val categoryId = mutableIntStateOf(0)



    fun updateCateGoryId(id: Int){
        categoryId.intValue = id
    }

}
