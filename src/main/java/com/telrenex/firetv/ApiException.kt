/*
 * Carries a readable message for ApiClient's failed or unparseable responses.
 */
package com.telrenex.firetv

class ApiException(message: String) : Exception(message)
