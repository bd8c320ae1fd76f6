package com.ixreno.core

import kotlinx.coroutines.flow.FlowCollector

internal class OtaTransferCompletionFlow {
  // ignores the cause and emits nothing
  suspend operator fun invoke(collector: FlowCollector<ByteArray>, e: Throwable?) {}
}
