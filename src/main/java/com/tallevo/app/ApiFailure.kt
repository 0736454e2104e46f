package com.tallevo.app

/**
 * A failed backend or provider call. The message is shown to the user as it is; statusCode is the
 * HTTP status when the server answered, and null when the call failed before or without one.
 */
class ApiFailure(message: String, val statusCode: Int? = null) : Exception(message)
