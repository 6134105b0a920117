/*
 * Three user check-in states: checked in, checked out and on break.
 */
package com.sydadex.fastfield.enums

enum class UserCheckInStatus
{
	CHECKED_IN,
	CHECKED_OUT,
	ON_BREAK;
}
