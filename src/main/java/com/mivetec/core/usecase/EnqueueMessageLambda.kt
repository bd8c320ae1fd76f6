/*
 * Adapts the store manager's enqueueMessage call into a suspend function value, passing its Result
 * through.
 */
package com.mivetec.core.usecase

import com.mivetec.core.message.BaseMessage

internal class EnqueueMessageLambda(private val store: LeDataStore) : suspend (BaseMessage<Unit>) -> Result<Unit> {
    override suspend fun invoke(message: BaseMessage<Unit>): Result<Unit> = store.manager.enqueueMessage(message)
}
