package com.fendato.gitpilot.util

import retrofit2.HttpException
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** A short message for the user, in the app's language, for a failed call. */
fun Throwable.friendlyError(): String = when (this) {
    is HttpException -> when (code()) {
        401 -> "Token 无效或已过期，请重新登录"
        403 -> "没有权限执行此操作"
        404 -> "找不到该资源"
        else -> "服务器错误（HTTP ${code()}）"
    }
    is IOException -> "网络连接失败，请检查网络"
    else -> message ?: "未知错误"
}

/** An ISO-8601 time as "刚刚", "N 分钟前", "N 小时前", "N 天前", or its date past a week. */
fun String?.relativeTime(): String {
    if (this == null) return ""
    val time = try {
        OffsetDateTime.parse(this).toInstant()
    } catch (e: DateTimeParseException) {
        return this
    }
    val ago = Duration.between(time, Instant.now())
    return when {
        ago.toMinutes() < 1 -> "刚刚"
        ago.toHours() < 1 -> "${ago.toMinutes()} 分钟前"
        ago.toDays() < 1 -> "${ago.toHours()} 小时前"
        ago.toDays() < 7 -> "${ago.toDays()} 天前"
        else -> DateTimeFormatter.ISO_LOCAL_DATE.format(time.atZone(ZoneId.systemDefault()))
    }
}

private val ANSI_ESCAPE = Regex("\u001B\\[[0-?]*[ -/]*[@-~]")

/** Removes ANSI escape sequences (colours, erase-line) from a job trace. */
fun String.stripAnsi(): String = replace(ANSI_ESCAPE, "")
