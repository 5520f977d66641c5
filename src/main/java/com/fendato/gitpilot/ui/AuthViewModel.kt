/*
 * Tracks sign-in status as observable state. On creation it restores a stored token into the
 * client, login checks a new token against the API before saving it, and logout clears both store
 * and client. State stays Loading until the restore coroutine finishes.
 */
package com.fendato.gitpilot.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.gitpilot.api.GitLabClient
import com.fendato.gitpilot.data.TokenStore
import com.fendato.gitpilot.util.friendlyError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val tokenStore: TokenStore,
    private val client: GitLabClient,
) : ViewModel() {

    sealed interface AuthState {
        data object Loading : AuthState
        data class LoggedIn(val username: String) : AuthState
        data object LoggedOut : AuthState
    }

    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val token = tokenStore.getToken()
            if (token == null) {
                _state.value = AuthState.LoggedOut
                return@launch
            }
            client.setToken(token)
            val cached = tokenStore.getUsername()
            // A stored token with no stored username still counts as logged in, shown with an
            // empty name, and the token is not re-checked here.
            _state.value = AuthState.LoggedIn(cached ?: "")
        }
    }

    /** Validates the token by fetching the current user; on success persists it and updates state. Calls onResult with null or an error message. */
    fun login(token: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            val trimmed = token.trim()
            // The token is set before getUser so the request carries it, and it is cleared again
            // on failure so the client does not keep a rejected token.
            client.setToken(trimmed)
            try {
                val user = client.api.getUser()
                tokenStore.save(trimmed, user.username)
                _state.value = AuthState.LoggedIn(user.username)
                onResult(null)
            } catch (e: Exception) {
                client.setToken(null)
                onResult(e.friendlyError())
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            tokenStore.clear()
            client.setToken(null)
            _state.value = AuthState.LoggedOut
        }
    }
}
