/*
 * Lists the three kinds of auth token the code distinguishes.
 */
package com.sydadex.fastfield.enums

enum class AuthTokenType
{
	DATA_TABLE,
	LOCATION_EVENT,
	AI_VISION
}
