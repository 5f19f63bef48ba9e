package com.cyvador.bubbook.stubs

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudStandInAuthTest {
    @Before fun start() { CloudStandIn.start() }
    @After fun stop() { CloudStandIn.stop() }

    @Test
    fun signUpSignInRefreshPasswordAndDeletion() = runBlocking {
        val client = signedUp("mum@family.example")
        val auth = client.auth
        val first = auth.currentSessionOrNull()!!
        assertEquals("mum@family.example", auth.retrieveUserForCurrentSession().email)
        assertTrue(failure { standInClient().auth.signUpWith(Email) { email = "mum@family.example"; password = "secret1" } }.contains("User already registered"))
        assertTrue(failure { standInClient().auth.signUpWith(Email) { email = "dad@family.example"; password = "123" } }.contains("weak_password"))

        auth.refreshCurrentSession()
        assertNotEquals(first.accessToken, auth.currentAccessTokenOrNull())
        assertEquals(first.user!!.id, auth.retrieveUserForCurrentSession().id)
        auth.updateUser { password = "secret2" }
        auth.signOut()
        assertTrue(failure { auth.signInWith(Email) { email = "mum@family.example"; password = "secret1" } }.lowercase().contains("invalid login credentials"))
        auth.signInWith(Email) { email = "mum@family.example"; password = "secret2" }
        auth.resetPasswordForEmail("mum@family.example")

        // AuthRepository.deleteAccount: 2xx deletes; a retry after that answers 401 (already gone).
        val token = auth.currentAccessTokenOrNull()!!
        assertEquals(200, postFunction("delete-account", token, "").first)
        assertEquals(401, postFunction("delete-account", token, "").first)
        assertTrue(failure { standInClient().auth.signInWith(Email) { email = "mum@family.example"; password = "secret2" } }.contains("invalid_credentials"))
    }
}
