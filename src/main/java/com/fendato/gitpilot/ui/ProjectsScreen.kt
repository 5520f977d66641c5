/*
 * Lists the signed-in user's projects with a search field, a refresh button and a logout button.
 * Project data comes from a ProjectsViewModel that VmFactory builds. The search text lives in the
 * composable, and each edit is forwarded to the view model. The view model's state picks what sits
 * below the field: spinner, error, empty text or the list. Opening a project and logging out are
 * both left to the caller's callbacks.
 */
package com.fendato.gitpilot.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.gitpilot.GitPilotApp
import com.fendato.gitpilot.api.Project
import com.fendato.gitpilot.ui.common.AppCard
import com.fendato.gitpilot.ui.common.EmptyText
import com.fendato.gitpilot.ui.common.ErrorBox
import com.fendato.gitpilot.ui.common.LoadingBox
import com.fendato.gitpilot.ui.theme.appBackground
import com.fendato.gitpilot.ui.theme.monoDataStyle

/**
 * Top-level projects screen. username is used in the view model key and the title; onLogout only
 * runs the caller's callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsScreen(
    app: GitPilotApp,
    username: String,
    onProjectClick: (Project) -> Unit,
    onLogout: () -> Unit,
) {
    // Keyed by user, so the next login after a logout loads that user's projects.
    val vm: ProjectsViewModel = viewModel(key = "projects-$username", factory = VmFactory.projects(app))
    // Every state the view model emits recomposes the screen.
    val state by vm.state.collectAsState()
    // The query text is held here with remember, not in the view model, so the field starts empty
    // again whenever this composable leaves composition.
    var query by remember { mutableStateOf("") }

    Scaffold(
        modifier = Modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("项目")
                        // The subtitle shows the username as passed in, with an @ prefix.
                        Text("@$username", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                },
                actions = {
                    IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, "刷新") }
                    IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "退出登录") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The field sits above the when branches, so it stays visible and editable during
            // loading, error and empty states. vm.search receives the full current text on every
            // keystroke.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; vm.search(it) },
                placeholder = { Text("搜索项目") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // Loading is checked before error, and error before empty, so a search in flight hides
            // the previous results behind the spinner.
            when {
                state.loading -> LoadingBox()
                // The elvis is needed because state is a delegated property that cannot be
                // smart-cast. No padding is passed here, since the enclosing Column already
                // applies the scaffold padding.
                state.error != null -> ErrorBox(state.error ?: "", { vm.refresh() })
                // Shown both when the user belongs to no projects and when a search matches none.
                state.projects.isEmpty() -> EmptyText("没有找到项目")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by project id keeps rows stable as search results change.
                    items(state.projects, key = { it.id }) { p ->
                        AppCard(modifier = Modifier.clickable { onProjectClick(p) }) {
                            Column(Modifier.padding(12.dp)) {
                                Text(p.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
                                // The path is limited to one line with an ellipsis; a project
                                // without pathWithNamespace shows a blank line.
                                Text(
                                    p.pathWithNamespace.orEmpty(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = monoDataStyle,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
