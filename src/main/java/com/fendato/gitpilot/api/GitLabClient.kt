package com.fendato.gitpilot.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One client for the app's GitLab server. [baseUrl] ends in `/api/v4/`; the token set with
 * [setToken] goes in the PRIVATE-TOKEN header of every call, and no header is sent while it is
 * null.
 */
class GitLabClient(baseUrl: String) {

    @Volatile
    private var token: String? = null

    fun setToken(token: String?) {
        this.token = token
    }

    private val http = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            token?.let { request.header("PRIVATE-TOKEN", it) }
            chain.proceed(request.build())
        }
        .build()

    val api: GitLabApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            )
        )
        .build()
        .create(GitLabApi::class.java)

    companion object {
        const val DEFAULT_BASE_URL = "https://gitlab.com/api/v4/"
    }
}
