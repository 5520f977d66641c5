package com.fendato.gitpilot

import android.app.Application
import com.fendato.gitpilot.api.GitLabClient
import com.fendato.gitpilot.data.TokenStore

/**
 * Owns the one GitLab client and token store that VmFactory hands to the view models. The
 * server is GitLab's public API unless the system property [BASE_URL_PROPERTY] names another.
 */
class GitPilotApp : Application() {

    val client: GitLabClient by lazy {
        GitLabClient(System.getProperty(BASE_URL_PROPERTY) ?: GitLabClient.DEFAULT_BASE_URL)
    }

    val tokenStore: TokenStore by lazy { TokenStore(this) }

    companion object {
        const val BASE_URL_PROPERTY = "gitpilot.baseUrl"
    }
}
