/*
 * Exception that carries an optional status code and item error id.
 */
package com.sydadex.fastfield.gatekeeper

class DataTablePortalException(
	message: String? = null,
	val statusCode: Int? = null,
	val dataTableItemErrorId: String? = null,
	cause: Throwable? = null,
	): Exception(message, cause)
