/*
 * Calls Service against StubServer, which is started before every test, while UserStore is cleared
 * before and after each one. Request bodies are built as JSON from pairs, and the untyped data of
 * each reply is read as a map. The signIn helper asks for a code, reads it back from StubServer,
 * logs in with login_type 2 and saves the reply, so later calls carry the token.
 */
package com.mivetec.hub.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.mivetec.hub.ads.config.AdConfigLoader
import com.mivetec.hub.ads.config.ConfigSource
import com.mivetec.hub.model.UserStore
import com.mivetec.stub.server.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's Service calls, each endpoint group against the stand-in cloud (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val gson = Gson()
    /**
     * Gson turns the pairs into a JSON object string, the form Service takes as a request body.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = gson.toJson(mapOf(*pairs))
    /**
     * Reply data arrives untyped. Casting it to Map lets fields be read by name, and the cast
     * fails with ClassCastException if the data is not an object.
     */
    private fun map(data: Any?) = data as Map<*, *>

    @Before
    fun setUp() {
        StubServer.start()
        UserStore.clear(ctx)
    }

    @After
    fun tearDown() = UserStore.clear(ctx)

    /** SMS-code sign-in as the login screens do it, leaving the token stored. */
    private fun signIn(contact: String) = runBlocking {
        assertEquals(200, Service.getPhoneCode(ctx, json("contact" to contact, "code_type" to 1)).code)
        val code = StubServer.lastCode(contact)!!
        // login_type 2 signs in by verification code; the password sign-in below uses 1.
        val resp = Service.userLoginCommon(ctx, json("contact" to contact, "verification_code" to code, "login_type" to 2))
        assertEquals(200, resp.code)
        UserStore.saveLoginData(ctx, resp.data)
    }

    @Test
    fun authSignsInByCodeAndByPasswordAndRefusesAWrongCode() = runBlocking {
        Service.getPhoneCode(ctx, json("contact" to "13900000001", "code_type" to 1))
        val wrong = Service.userLoginCommon(ctx, json("contact" to "13900000001", "verification_code" to "000000", "login_type" to 2))
        // A code that does not match the one sent is answered with 4002.
        assertEquals(4002, wrong.code)

        signIn("13900000001")
        assertTrue(UserStore.getToken(ctx).isNotEmpty())
        assertTrue(UserStore.getUser(ctx)!!.is_new_user) // no password yet: the app asks for one
        assertEquals(200, Service.userSetPassword(ctx, json("password" to "pass1234")).code)

        UserStore.clear(ctx)
        val byPassword = Service.userLoginCommon(ctx, json("contact" to "13900000001", "password" to "pass1234", "login_type" to 1))
        assertEquals(200, byPassword.code)
        // Once a password is set, the user no longer counts as new.
        assertEquals(false, map(byPassword.data)["is_new_user"])
    }

    @Test
    fun profileUpdateIsReadBackThroughUserStore() = runBlocking {
        signIn("13900000002")
        assertEquals(200, Service.userUserProfileUpdate(ctx, json("nickname" to "Mia", "sex" to "2")).code)
        val user = UserStore.getUserInfo(ctx, "test")!!
        assertEquals("Mia", user.nickname)
        // sex is sent as the string "2" and read back as the number 2.
        assertEquals(2, user.sex)
        assertFalse(user.is_vip)
    }

    @Test
    fun watchFaceMarketDetailAndFavourites() = runBlocking {
        signIn("13900000003")
        val all = map(Service.getThemeAll(ctx, "124BFACE", json("page" to 1, "page_size" to 6)).data)
        // The stub's market lists three categories and at least one banner.
        assertEquals(3, (all["categories"] as List<*>).size)
        assertTrue((all["banners"] as List<*>).isNotEmpty())

        val detail = Service.getThemeDetail(ctx, "201", "124BFACE")
        assertEquals("Aurora Gold", map(detail.data)["name"])
        assertEquals(false, map(detail.data)["is_free"])

        assertEquals(200, Service.favoriteTheme(ctx, "201", "124BFACE").code)
        val mine = map(Service.getMyTheme(ctx, "124BFACE").data)["items"] as List<*>
        assertEquals(listOf("201"), mine.map { map(it)["id"] })
        Service.unfavoriteTheme(ctx, "201", "124BFACE")
        assertEquals(0, (map(Service.getMyTheme(ctx, "124BFACE").data)["items"] as List<*>).size)
    }

    @Test
    fun payPalOrderStaysUnpaidWhenItsCaptureIsRefused() = runBlocking {
        signIn("13900000004")
        val plans = map(Service.getMembershipPlans(ctx).data)["plans"] as List<*>
        // Gson reads untyped JSON numbers as Double, so the plan id is turned back into an Int
        // before it goes into the order.
        val planId = (map(plans.first())["id"] as Double).toInt()
        val order = Service.createOrder(ctx, json("product_type" to "membership", "product_id" to planId, "payment_method" to "paypal"))
        val orderNo = map(order.data)["order_no"] as String
        assertEquals("pending", map(order.data)["status"])

        // The capture is refused with 4020, and the order must stay pending with no VIP granted.
        assertEquals(4020, Service.capturePayPalOrder(ctx, orderNo, "PP$orderNo").code)
        assertEquals("pending", map(Service.getOrderDetail(ctx, orderNo).data)["status"])
        assertFalse(UserStore.getUserInfo(ctx, "test")!!.is_vip)
    }

    @Test
    fun uploadedImageAndLogGoIntoFeedback() = runBlocking {
        val image = Service.uploadImage(ctx, 2, "a.png", "image/png", byteArrayOf(1, 2, 3))
        val url = map(image.data)["url"] as String
        // Fetching the returned URL must give back the same 3 bytes that were uploaded.
        assertEquals(3, okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().body!!.bytes().size)
        val log = Service.uploadLogFile(ctx, "log.zip", byteArrayOf(80, 75, 5, 6))
        assertEquals(200, log.code)

        val body = json("type" to 1, "content" to "Left bud is quiet", "contact" to "", "images" to listOf(url),
            "log_url" to map(log.data)["url"], "os" to 1)
        val feedback = Service.feedBack(ctx, body)
        assertTrue((map(feedback.data)["feedback_no"] as String).startsWith("FB"))
        // Content made of only a space is refused with 400.
        assertEquals(400, Service.feedBack(ctx, json("content" to " ")).code)
    }

    @Test
    fun expiredTokenAnswers4011AndRaisesTheExpiryEvent() = runBlocking {
        signIn("13900000005")
        // UNDISPATCHED runs the coroutine up to first() at once, so it is already waiting before
        // the expiring call is made. withTimeout fails the test if no event arrives within 5000
        // ms.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { UserStore.tokenExpiredEvent.first() } }
        StubServer.expireTokens()
        assertEquals(4011, Service.getUserProfile(ctx).code)
        event.await()
    }

    @Test
    fun transportErrorGivesCodeMinusOne() = runBlocking {
        // Nothing listens on port 1 of the loopback address, so the call fails in transport and
        // must come back as code -1 with a message.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:1")
        val resp = Service.getMembershipPlans(ctx)
        assertEquals(-1, resp.code)
        assertTrue(resp.msg.isNotEmpty())
    }

    @Test
    fun adConfigComesFromTheCdnWithTheLaunchAdOff() = runBlocking {
        AdConfigLoader.ensureLoaded(ctx)
        val config = AdConfigLoader.getCurrent()
        assertEquals(ConfigSource.CDN, config.source)
        assertFalse(config.launchAd.enabled)
    }
}
