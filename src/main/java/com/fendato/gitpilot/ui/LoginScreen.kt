/*
 * Collects a token and hands it to onLogin along with a result callback. Busy and error state stay
 * on screen until that callback reports back. The screen never checks the token itself. Whoever
 * supplies onLogin must call onResult exactly once, or the button stays disabled with the busy
 * label.
 */
package com.fendato.gitpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fendato.gitpilot.ui.theme.appBackground

/** Log in with a personal access token; [onLogin] reports null on success or the error. */
@Composable
fun LoginScreen(onLogin: (token: String, onResult: (String?) -> Unit) -> Unit) {
    // Screen-local state kept with remember: the typed token, whether a login is in flight, and
    // the last error message.
    var token by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize().appBackground().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("GitPilot", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall)
            Text("用 GitLab 个人访问令牌登录", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Editing the field clears any shown error, so a stale message never sits under a
            // changed token. PasswordVisualTransformation masks the characters on screen only; the
            // real text is still passed to onLogin.
            OutlinedTextField(
                value = token,
                onValueChange = { token = it; error = null },
                label = { Text("访问令牌") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown only while error is non-null; a null result from onResult means success and
            // leaves this line hidden.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // busy is set before onLogin is called, and the enabled check also requires !busy, so
            // a second tap cannot start a parallel login. The callback resets busy and stores its
            // argument, either null or an error message.
            Button(
                onClick = {
                    busy = true; error = null
                    onLogin(token) { e -> busy = false; error = e }
                },
                enabled = token.isNotBlank() && !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "登录中…" else "登录") }
        }
    }
}
