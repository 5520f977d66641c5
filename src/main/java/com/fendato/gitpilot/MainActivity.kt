/*
 * Shows the Compose UI: on creation it sets MainActivityContent as the window's content, wrapped
 * in GitPilotTheme so the dark palette applies.
 */
package com.fendato.gitpilot

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fendato.gitpilot.ui.theme.GitPilotTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GitPilotTheme { MainActivityContent() } }
    }
}
