package com.mivetec.hub.screen.dial

import android.content.Context
import com.google.gson.Gson
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals

/** Starts the stand-in cloud (stubs/server) and signs in its seed user the way the login screen does. */
internal object DialCloudTestSupport {
    const val PROJECT = "QY01"

    fun start(ctx: Context) {
        // the manifest's provider starts the SDK on a phone; Robolectric leaves providers to the test
        org.robolectric.Robolectric.setupContentProvider(com.ixreno.core.SDKInitializer::class.java)
        StubServer.start()
        UserStore.clear(ctx)
    }

    fun signIn(ctx: Context) = runBlocking {
        val body = Gson().toJson(mapOf("contact" to "13800000000", "password" to "abc12345", "login_type" to 1))
        val resp = Service.userLoginCommon(ctx, body)
        assertEquals(200, resp.code)
        UserStore.saveLoginData(ctx, resp.data)
    }
}
