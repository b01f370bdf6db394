/*
 * Models an error body with an optional message and field-keyed error lists.
 */
package com.privobex.tv.api

data class ApiError(
    val message: String? = null,
    val errors: Map<String, List<String>>? = null
)
