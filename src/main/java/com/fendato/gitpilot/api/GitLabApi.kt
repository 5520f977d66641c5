/*
 * Declares the Retrofit suspend endpoints that GitLabClient turns into HTTP calls, with responses
 * parsed by Gson into the model classes. Every path is relative with no leading slash, so Retrofit
 * resolves it under the `/api/v4/` base. A leading slash would resolve from the host root instead.
 * Issue routes take the per-project iid, not the global issue id.
 */
package com.fendato.gitpilot.api

import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The calls the app makes on GitLab's REST API v4, relative to the `/api/v4/` base. */
interface GitLabApi {
    /**
     * Takes no arguments; the server answers for whichever token the client's interceptor
     * attaches.
     */
    @GET("user")
    suspend fun getUser(): User

    /** The projects the token's user is a member of; a null search lists them all. */
    @GET("projects?membership=true")
    suspend fun listProjects(@Query("search") search: String?): List<Project>

    /**
     * No page or per_page query is sent, so only the server's default first page of pipelines
     * comes back.
     */
    @GET("projects/{id}/pipelines")
    suspend fun listPipelines(@Path("id") projectId: Long): List<Pipeline>

    /**
     * The sha here is a Pipeline.sha; the reply is read only for its title.
     */
    @GET("projects/{id}/repository/commits/{sha}")
    suspend fun getCommit(@Path("id") projectId: Long, @Path("sha") sha: String): Commit

    /**
     * Retry and cancel both answer with the pipeline in its updated state.
     */
    @POST("projects/{id}/pipelines/{pipelineId}/retry")
    suspend fun retryPipeline(@Path("id") projectId: Long, @Path("pipelineId") pipelineId: Long): Pipeline

    @POST("projects/{id}/pipelines/{pipelineId}/cancel")
    suspend fun cancelPipeline(@Path("id") projectId: Long, @Path("pipelineId") pipelineId: Long): Pipeline

    @GET("projects/{id}/pipelines/{pipelineId}/jobs")
    suspend fun listJobs(@Path("id") projectId: Long, @Path("pipelineId") pipelineId: Long): List<Job>

    /**
     * The trace is plain text, not JSON, so it comes back as a raw ResponseBody. Its text may hold
     * ANSI escape codes, which stripAnsi removes.
     */
    @GET("projects/{id}/jobs/{jobId}/trace")
    suspend fun jobTrace(@Path("id") projectId: Long, @Path("jobId") jobId: Long): ResponseBody

    /** A null state lists every issue. */
    @GET("projects/{id}/issues")
    suspend fun listIssues(@Path("id") projectId: Long, @Query("state") state: String?): List<Issue>

    /**
     * Fields go in a form-encoded body; Retrofit leaves out a field whose value is null, so a null
     * description is not sent.
     */
    @FormUrlEncoded
    @POST("projects/{id}/issues")
    suspend fun createIssue(
        @Path("id") projectId: Long,
        @Field("title") title: String,
        @Field("description") description: String?,
    ): Issue

    @GET("projects/{id}/issues/{iid}")
    suspend fun getIssue(@Path("id") projectId: Long, @Path("iid") issueIid: Long): Issue

    /**
     * sort=asc is fixed in the path, so notes arrive oldest first.
     */
    @GET("projects/{id}/issues/{iid}/notes?sort=asc")
    suspend fun listNotes(@Path("id") projectId: Long, @Path("iid") issueIid: Long): List<Note>

    @FormUrlEncoded
    @POST("projects/{id}/issues/{iid}/notes")
    suspend fun addNote(@Path("id") projectId: Long, @Path("iid") issueIid: Long, @Field("body") body: String): Note

    /** stateEvent is "close" or "reopen". */
    @FormUrlEncoded
    @PUT("projects/{id}/issues/{iid}")
    suspend fun updateIssue(
        @Path("id") projectId: Long,
        @Path("iid") issueIid: Long,
        @Field("state_event") stateEvent: String,
    ): Issue
}
