// Stand-in for Umeng U-Verify's custom layout registration, not served.
package com.umeng.umverify.view

class UMAuthRegisterXmlConfig private constructor(val layoutRes: Int, val delegate: UMAbstractPnsViewDelegate?) {
    class Builder {
        private var layoutRes = 0
        private var delegate: UMAbstractPnsViewDelegate? = null
        fun setLayout(layoutRes: Int, delegate: UMAbstractPnsViewDelegate): Builder {
            this.layoutRes = layoutRes
            this.delegate = delegate
            return this
        }
        fun build(): UMAuthRegisterXmlConfig = UMAuthRegisterXmlConfig(layoutRes, delegate)
    }
}
