/*
 * Runs the app's AuthRepository and the Supabase auth client against CloudStandIn through one
 * account's whole life: sign-up, rejected duplicate and weak-password sign-ups, token refresh,
 * password change, sign-in with the old and the new password, reset request and deletion. Refusals
 * are checked through failure by their message text.
 */
package com.cyvador.bubbook.stubs

import com.cyvador.bubbook.data.auth.AuthRepository
import com.cyvador.bubbook.data.supabase.SupabaseProvider
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private lateinit var context: android.content.Context
    /**
     * appOnStandIn starts the host and initialises SupabaseProvider; the context it returns is
     * kept for deleteAccount.
     */
    @Before fun start() { context = appOnStandIn() }
    @After fun stop() = leaveStandIn()

    @Test
    fun signUpSignInRefreshPasswordAndDeletion() = runBlocking {
        val auth = AuthRepository()
        assertTrue(auth.signUp("mum@family.example", "secret1"))
        val userId = auth.awaitUsableSessionUserId()!!
        assertEquals("mum@family.example", auth.currentEmailOrNull())
        // A second sign-up with the same address fails, and a three-character password fails as
        // weak_password.
        assertTrue(failure { auth.signUp("mum@family.example", "secret1") }.contains("User already registered"))
        assertTrue(failure { auth.signUp("dad@family.example", "123") }.contains("weak_password"))

        val token = SupabaseProvider.client.auth.currentAccessTokenOrNull()
        SupabaseProvider.client.auth.refreshCurrentSession()
        // Refreshing must issue a new access token while the session stays with the same user id.
        assertNotEquals(token, SupabaseProvider.client.auth.currentAccessTokenOrNull())
        assertEquals(userId, SupabaseProvider.client.auth.retrieveUserForCurrentSession().id)
        auth.updatePassword("secret1", "secret2")
        auth.signOut()
        // After the change the old password is refused; lowercase() makes the check ignore the
        // message's capitalisation.
        assertTrue(failure { auth.signIn("mum@family.example", "secret1") }.lowercase().contains("invalid login credentials"))
        auth.signIn("mum@family.example", "secret2")
        auth.resetPassword("mum@family.example")

        auth.deleteAccount(context)
        assertFalse(auth.hasSession())
        // Deletion ends the session, and even the last working password no longer signs in.
        assertTrue(failure { auth.signIn("mum@family.example", "secret2") }.contains("invalid_credentials"))
    }
}
