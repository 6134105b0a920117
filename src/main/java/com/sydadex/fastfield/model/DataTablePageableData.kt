/*
 * Marker interface with no members; DataTableRecord implements it.
 */
package com.sydadex.fastfield.model

interface DataTablePageableData
