/*
 * Pairs each team-size bucket's wire value with the label shown for it.
 */
package com.sydadex.fastfield.viewmodels

/**
 * Team-size bucket with its [wireValue] and display [label].
 */
enum class TeamSize(val wireValue: String, val label: String) {
    ONE("1", "1"),
    TWO_TO_TEN("2-10", "2\u201310"),
    ELEVEN_TO_25("11-25", "11\u201325"),
    TWENTY_SIX_TO_50("26-50", "26\u201350"),
    FIFTY_ONE_TO_100("51-100", "51\u2013100"),
    HUNDRED_ONE_TO_500("101-500", "101\u2013500"),
    OVER_500("500+", "500+")
}
