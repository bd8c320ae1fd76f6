package com.mivetec.hub.ads.sdk

import com.bytedance.sdk.openadsdk.TTCustomController

/** 穿山甲合规控制：由 [CsjSdkManager] 在 TTAdSdk.init 时传入。 */
class CsjPrivacyController : TTCustomController()
