// Stand-in for the QQ open SDK constants (com.tencent.connect.common.Constants), not served.
package com.tencent.connect.common

object Constants {
    const val KEY_SCOPE = "scope"
}
