package com.fendato.gitpilot.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fendato.gitpilot.api.GitLabClient
import com.fendato.gitpilot.util.friendlyError

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProjectsViewModel(private val client: GitLabClient) : ViewModel() {

    private val _state = MutableStateFlow(ProjectsUiState())
    val state: StateFlow<ProjectsUiState> = _state.asStateFlow()

    private var query: String = ""
    private var loadJob: Job? = null

    init { refresh() }

    /** Stores the new search query and reloads the project list. */
    fun search(newQuery: String) {
        query = newQuery
        refresh()
    }

    fun refresh() {
        // Each call cancels the load still running, so an older search never replaces a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // copy keeps the previous projects on screen while reloading.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // A blank query lists all projects without a search filter.
                val projects = client.api.listProjects(search = query.ifBlank { null })
                _state.value = ProjectsUiState(loading = false, projects = projects)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure drops the list, so only the error remains.
                _state.value = ProjectsUiState(loading = false, error = e.friendlyError())
            }
        }
    }
}
