/*
 * Column data types; DataTable matches uppercased field type strings to these names.
 */
package com.sydadex.fastfield.enums

enum class DataTableFieldType
{
	STRING,
	DATETIME,
	LOCATION,
	NUMERIC,
	BOOL,
	LIST;
}
