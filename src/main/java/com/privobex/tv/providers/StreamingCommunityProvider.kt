/*
 * Marks providers that must rebuild their HTTP service once their URL has changed.
 */
package com.privobex.tv.providers

/**
 * A provider whose HTTP service is built for its URL: after the URL changes, rebuildService builds it
 * anew. None of the app's providers is one yet.
 */
interface StreamingCommunityProvider : Provider {
    suspend fun rebuildService()
}
