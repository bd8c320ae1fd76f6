/*
 * Lists the three payment providers: AliPay, WeChat and PayPal.
 */
package com.mivetec.hub.screen.user

enum class PayMethod { ALIPAY, WECHAT, PAYPAL }
