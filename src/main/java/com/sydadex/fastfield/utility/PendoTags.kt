/*
 * Holds the string tags that identify tappable controls, rows and whole screens, as compile-time
 * constants grouped into regions, plus one function that builds tags for team-size chips from
 * values only known at run time. Reading a constant never touches the object at run time, because
 * each `const val` is copied into the caller by the compiler; only calling the function
 * initializes the object and compiles its regex. The function lowercases its input, replaces each
 * run of characters outside a-z and 0-9 with one underscore, trims underscores from both ends and
 * wraps the result: "1-10" becomes "signup_team_size_1_10_chip", "501+" becomes
 * "signup_team_size_501_chip".
 */
package com.sydadex.fastfield.utility

/**
 * String constants for Pendo stable IDs.
 */
public object PendoTags {

    // region Global

    public const val APP_BAR_BACK_BUTTON: String = "app_bar_back_button"
    /**
     * Each value in this object is the constant's own name in lowercase, so a new tag keeps the
     * pattern by lowercasing its name; since the strings are inlined at compile time, a changed
     * value reaches only modules rebuilt after the change.
     */
    public const val APP_BAR_ACTION_BUTTON: String = "app_bar_action_button"
    /**
     * A single search-box tag sits in the Global region, so every search box that uses it reports
     * under the same id unless a caller adds something to tell them apart.
     */
    public const val SEARCH_BOX: String = "search_box"
    public const val WHATS_NEW_PAGE_ITEM: String = "whats_new_page_item"
    /**
     * Three data-table alerts each get their own OK tag instead of one shared one, so the OK tap
     * on a duplicate-record alert stays distinct from the OK on a save-error or location-capture
     * alert.
     */
    public const val DATA_TABLE_DUPLICATE_RECORD_ALERT_OK_BUTTON: String = "data_table_duplicate_record_alert_ok_button"
    public const val DATA_TABLE_SAVE_ERROR_ALERT_OK_BUTTON: String = "data_table_save_error_alert_ok_button"
    public const val DATA_TABLE_LOCATION_CAPTURE_ALERT_OK_BUTTON: String = "data_table_location_capture_alert_ok_button"

    // endregion

    // region Library

    public const val LIBRARY_FORM_ROW: String = "library_form_row"
    /**
     * Row tags such as this one name a kind of row, not one row; every row that carries the same
     * constant reports under the same value.
     */
    public const val RULE_DEBUG_ITEM_ROW: String = "rule_debug_item_row"
    public const val VALIDATION_ITEM_ROW: String = "validation_item_row"
    /**
     * The submit FAB and both outcomes of the submit dialog below have separate tags, so a tap on
     * the FAB followed by cancel can be told apart from one followed by confirm.
     */
    public const val FORM_SUBMIT_FAB: String = "form_submit_fab"
    public const val FORM_SUBMIT_DIALOG_CANCEL: String = "form_submit_dialog_cancel"
    public const val FORM_SUBMIT_DIALOG_CONFIRM: String = "form_submit_dialog_confirm"
    /**
     * The OCR scan FAB tag is separate from FORM_SUBMIT_FAB, so the two floating buttons on a form
     * never share an id.
     */
    public const val FORM_OCR_SCAN_FAB: String = "form_ocr_scan_fab"
    /**
     * From here down the Library confirmations come in cancel/confirm pairs, one value per
     * outcome; a new confirmation dialog that follows the pattern needs two constants, not one.
     */
    public const val LIBRARY_DELETE_FORM_CANCEL: String = "library_delete_form_cancel"
    public const val LIBRARY_DELETE_FORM_CONFIRM: String = "library_delete_form_confirm"
    public const val LIBRARY_COPY_AND_EDIT_FORM_CANCEL: String = "library_copy_and_edit_form_cancel"
    public const val LIBRARY_COPY_AND_EDIT_FORM_CONFIRM: String = "library_copy_and_edit_form_confirm"
    public const val LIBRARY_EDIT_FORM_CANCEL: String = "library_edit_form_cancel"
    public const val LIBRARY_EDIT_FORM_CONFIRM: String = "library_edit_form_confirm"
    /**
     * Unlike its neighbours, this pair carries no LIBRARY_ prefix, so its values begin with
     * "resubmit_form_" and sort apart from the library_ tags.
     */
    public const val RESUBMIT_FORM_CANCEL: String = "resubmit_form_cancel"
    public const val RESUBMIT_FORM_CONFIRM: String = "resubmit_form_confirm"
    public const val LIBRARY_START_NEW_FORM_CANCEL: String = "library_start_new_form_cancel"
    public const val LIBRARY_START_NEW_FORM_CONFIRM: String = "library_start_new_form_confirm"
    /**
     * This tag names a whole screen rather than a control, like WELCOME_SCREEN, LOGIN_SCREEN and
     * SWITCH_ACCOUNTS_SCREEN further down; the three buttons that follow carry the
     * "form_published_" prefix of the same screen.
     */
    public const val FORM_PUBLISHED_SCREEN: String = "form_published_screen"
    public const val FORM_PUBLISHED_BACK_TO_MAIN_MENU_BUTTON: String = "form_published_back_to_main_menu_button"
    public const val FORM_PUBLISHED_BACK_BUTTON: String = "form_published_back_button"
    public const val FORM_PUBLISHED_TRY_SUBMISSION_BUTTON: String = "form_published_try_submission_button"

    // endregion

    // region Library Menu

    public const val WORKFLOW_ROW: String = "workflow_row"
    /**
     * Workflow rows and workflow comment rows get separate tags, so a tap on a comment row is
     * never counted as a tap on its workflow row.
     */
    public const val WORKFLOW_COMMENT_ROW: String = "workflow_comment_row"
    /**
     * The only value here that ends in an underscore: joining any suffix straight onto it gives
     * "library_menu_row_" followed by that suffix, with no separator to add; used alone it yields
     * a tag ending in an underscore.
     */
    public const val LIBRARY_MENU_ROW_PREFIX: String = "library_menu_row_"

    // endregion

    // region Report State

    public const val FORM_INDEX_ITEM_ROW: String = "form_index_item_row"
    /**
     * The FORM_NAV_ tags share one prefix, so their values all start with "form_nav_" and can be
     * matched as a group by that prefix.
     */
    public const val FORM_NAV_INDEX: String = "form_nav_index"
    public const val FORM_NAV_MENU: String = "form_nav_menu"
    public const val FORM_NAV_PREVIOUS: String = "form_nav_previous"
    public const val FORM_NAV_NEXT: String = "form_nav_next"
    /**
     * A preview refresh can come from this nav item or from FORM_PREVIEW_REFRESH_FAB below; the
     * two values differ, so the two entry points are counted apart.
     */
    public const val FORM_NAV_PREVIEW_REFRESH: String = "form_nav_preview_refresh"
    public const val FORM_NAV_SUBMIT: String = "form_nav_submit"
    public const val FORM_PREVIEW_REFRESH_FAB: String = "form_preview_refresh_fab"

    // endregion

    // region Sync

    public const val FIELD_TEXT_LABEL_VIEW: String = "field_text_label_view"
    /**
     * The FIELD_ tags in this region name controls inside form fields; the text entry kinds
     * (numeric, alpha, multiline) each get their own value rather than one shared text tag.
     */
    public const val FIELD_TEXT_NUMERIC_ENTRY: String = "field_text_numeric_entry"
    public const val FIELD_TEXT_ALPHA_ENTRY: String = "field_text_alpha_entry"
    public const val FIELD_TEXT_MULTILINE_ENTRY: String = "field_text_multiline_entry"
    public const val FIELD_BARCODE_ENTRY: String = "field_barcode_entry"
    public const val FIELD_NFC_ENTRY: String = "field_nfc_entry"
    /**
     * Minus and plus on the numeric counter are tagged separately, so decrements and increments
     * can be counted on their own.
     */
    public const val FIELD_NUMERIC_COUNTER_MINUS_BUTTON: String = "field_numeric_counter_minus_button"
    public const val FIELD_NUMERIC_COUNTER_PLUS_BUTTON: String = "field_numeric_counter_plus_button"
    public const val FIELD_FORMATTED_INPUT_ENTRY: String = "field_formatted_input_entry"
    public const val FIELD_VIDEO_PICKER_BUTTON: String = "field_video_picker_button"
    public const val FIELD_WEB_LINK_EMBEDDED_VIEW: String = "field_web_link_embedded_view"
    public const val FIELD_WEB_LINK_BUTTON: String = "field_web_link_button"
    public const val FIELD_RATING_BUTTON: String = "field_rating_button"
    public const val FIELD_REQUIRED_ACK_BUTTON: String = "field_required_ack_button"
    public const val FIELD_COMPUTED_LABEL_VIEW: String = "field_computed_label_view"
    public const val FIELD_PHOTO_STATIC_VIEW: String = "field_photo_static_view"
    /**
     * Barcode and NFC each have an entry tag above and a scan-button tag here, keeping typed input
     * apart from a scan started by button.
     */
    public const val FIELD_BARCODE_SCAN_BUTTON: String = "field_barcode_scan_button"
    public const val FIELD_NFC_SCAN_BUTTON: String = "field_nfc_scan_button"
    /**
     * Start and pause share one tag, so both presses of that timer button report the same value;
     * reset has its own.
     */
    public const val FIELD_TIMER_START_PAUSE_BUTTON: String = "field_timer_start_pause_button"
    public const val FIELD_TIMER_RESET_BUTTON: String = "field_timer_reset_button"
    public const val FIELD_PHOTO_MULTI_ADD_BUTTON: String = "field_photo_multi_add_button"
    public const val FIELD_PHOTO_MULTI_EDIT_BUTTON: String = "field_photo_multi_edit_button"
    /**
     * This row tag has no FIELD_ prefix, unlike the multi-photo add and edit buttons around it, so
     * its value starts with "photo_multi_" instead of "field_photo_multi_".
     */
    public const val PHOTO_MULTI_ROW: String = "photo_multi_row"
    public const val FIELD_PHOTO_SINGLE_PICKER_BUTTON: String = "field_photo_single_picker_button"
    public const val FIELD_SIGNATURE_PICKER_BUTTON: String = "field_signature_picker_button"
    public const val FIELD_AUDIO_PICKER_BUTTON: String = "field_audio_picker_button"
    public const val FIELD_DATE_PICKER_BUTTON: String = "field_date_picker_button"
    /**
     * The date picker has both an open-button tag and a clear tag; the time picker has only the
     * clear tag below.
     */
    public const val FIELD_DATE_PICKER_CLEAR_BUTTON: String = "field_date_picker_clear_button"
    public const val FIELD_LOCATION_PICKER_BUTTON: String = "field_location_picker_button"
    public const val FIELD_LIST_PICKER_BUTTON: String = "field_list_picker_button"
    public const val FIELD_DOCUMENT_CHOOSE_BUTTON: String = "field_document_choose_button"
    public const val FIELD_DOCUMENT_OPEN_BUTTON: String = "field_document_open_button"
    public const val FIELD_DOCUMENT_DELETE_BUTTON: String = "field_document_delete_button"
    public const val FIELD_TIME_PICKER_CLEAR_BUTTON: String = "field_time_picker_clear_button"
    public const val FIELD_SWITCH_PICKER_TOGGLE: String = "field_switch_picker_toggle"
    /**
     * The three-state field gets one tag per choice, yes, NA and no, so which answer was tapped
     * follows from the tag alone.
     */
    public const val FIELD_THREE_STATE_YES_BUTTON: String = "field_three_state_yes_button"
    public const val FIELD_THREE_STATE_NA_BUTTON: String = "field_three_state_na_button"
    public const val FIELD_THREE_STATE_NO_BUTTON: String = "field_three_state_no_button"
    public const val SECTION_ADD_BUTTON: String = "section_add_button"
    public const val SECTION_DELETE_BUTTON: String = "section_delete_button"
    /**
     * The scan-source options form a set of four tags, two choices, a legacy scanner button and a
     * cancel, one value for each way out of that choice.
     */
    public const val SCAN_SOURCE_PHOTO_LIBRARY_OPTION: String = "scan_source_photo_library_option"
    public const val SCAN_SOURCE_CAMERA_OPTION: String = "scan_source_camera_option"
    public const val SCAN_SOURCE_LEGACY_SCANNER_BUTTON: String = "scan_source_legacy_scanner_button"
    public const val SCAN_SOURCE_CANCEL_BUTTON: String = "scan_source_cancel_button"
    /**
     * The phone field's country selector, each row in its country list and the list's cancel
     * button have three distinct values.
     */
    public const val PHONE_FIELD_COUNTRY_SELECTOR: String = "phone_field_country_selector"
    public const val PHONE_FIELD_COUNTRY_ROW: String = "phone_field_country_row"
    public const val PHONE_FIELD_COUNTRY_PICKER_CANCEL_BUTTON: String = "phone_field_country_picker_cancel_button"
    /**
     * The inline list picker's selector and each of its rows share the "list_picker_inline_"
     * prefix but differ in the ending.
     */
    public const val LIST_PICKER_INLINE_SELECTOR: String = "list_picker_inline_selector"
    public const val LIST_PICKER_INLINE_ROW: String = "list_picker_inline_row"
    public const val ALWAYS_ALL_ROW: String = "always_all_row"
    /**
     * The AI_SCANNER_ tags run from mapping controls through the camera controls to the results
     * and error dialogs; each dialog's two buttons are separate values.
     */
    public const val AI_SCANNER_MANUAL_MAPPING_BUTTON: String = "ai_scanner_manual_mapping_button"
    public const val AI_SCANNER_MAPPED_FIELD_CLEAR_BUTTON: String = "ai_scanner_mapped_field_clear_button"
    public const val AI_SCANNER_MAPPED_FIELD_REMAP_ROW: String = "ai_scanner_mapped_field_remap_row"
    public const val AI_SCANNER_FIELD_PICKER_ROW: String = "ai_scanner_field_picker_row"
    public const val AI_SCANNER_UNMAPPED_MAP_TO_FIELD_BUTTON: String = "ai_scanner_unmapped_map_to_field_button"
    public const val AI_SCANNER_SHUTTER_BUTTON: String = "ai_scanner_shutter_button"
    public const val AI_SCANNER_FLASH_BUTTON: String = "ai_scanner_flash_button"
    public const val AI_SCANNER_CLOSE_BUTTON: String = "ai_scanner_close_button"
    public const val AI_SCANNER_GALLERY_BUTTON: String = "ai_scanner_gallery_button"
    public const val AI_SCANNER_RESULTS_APPLY_BUTTON: String = "ai_scanner_results_apply_button"
    public const val AI_SCANNER_RESULTS_CANCEL_BUTTON: String = "ai_scanner_results_cancel_button"
    /**
     * Retry and cancel on the scanner error dialog are tagged apart, so a retry after an error can
     * be told from giving up.
     */
    public const val AI_SCANNER_ERROR_RETRY_BUTTON: String = "ai_scanner_error_retry_button"
    public const val AI_SCANNER_ERROR_CANCEL_BUTTON: String = "ai_scanner_error_cancel_button"
    /**
     * The AI photo panel and the AI insights screen have their own "analyze" and "add to notes"
     * tags, so the same action on the two screens reports under different values.
     */
    public const val AI_PHOTO_PANEL_RETRY_BUTTON: String = "ai_photo_panel_retry_button"
    public const val AI_PHOTO_PANEL_ADD_TO_NOTES_BUTTON: String = "ai_photo_panel_add_to_notes_button"
    public const val AI_PHOTO_PANEL_ANALYZE_BUTTON: String = "ai_photo_panel_analyze_button"
    public const val AI_INSIGHTS_SELECT_PHOTOS_BUTTON: String = "ai_insights_select_photos_button"
    public const val AI_INSIGHTS_ANALYZE_BUTTON: String = "ai_insights_analyze_button"
    public const val AI_INSIGHTS_VIEW_FINDINGS_BUTTON: String = "ai_insights_view_findings_button"
    public const val AI_INSIGHTS_ADD_TO_NOTES_BUTTON: String = "ai_insights_add_to_notes_button"
    public const val AI_INSIGHTS_SELECT_ALL_ROW: String = "ai_insights_select_all_row"
    public const val AI_INSIGHTS_SELECTION_CANCEL_BUTTON: String = "ai_insights_selection_cancel_button"
    /**
     * Like the other row tags, one value covers every finding card, so cards are not told apart by
     * this tag alone.
     */
    public const val AI_FINDING_CARD_ROW: String = "ai_finding_card_row"
    /**
     * The OCR_ tags cover label scanning, field mapping, field settings, field selection, scan
     * results and template menus; each group keeps its own middle segment in the value, such as
     * "ocr_field_settings_" or "ocr_template_menu_".
     */
    public const val OCR_LABEL_SCANNING_TEMPLATE_BUTTON: String = "ocr_label_scanning_template_button"
    public const val OCR_LABEL_SCANNING_CLEAR_MAPPINGS_BUTTON: String = "ocr_label_scanning_clear_mappings_button"
    public const val OCR_MAPPING_ROW_MAP_BUTTON: String = "ocr_mapping_row_map_button"
    public const val OCR_MAPPING_ROW_SETTINGS_BUTTON: String = "ocr_mapping_row_settings_button"
    public const val OCR_FIELD_SETTINGS_SAVE_BUTTON: String = "ocr_field_settings_save_button"
    public const val OCR_FIELD_SETTINGS_CANCEL_BUTTON: String = "ocr_field_settings_cancel_button"
    public const val OCR_LABEL_SCANNING_SAVE_TEMPLATE_BUTTON: String = "ocr_label_scanning_save_template_button"
    public const val OCR_LABEL_SCANNING_IMPORT_BUTTON: String = "ocr_label_scanning_import_button"
    public const val OCR_LABEL_SCANNING_CANCEL_BUTTON: String = "ocr_label_scanning_cancel_button"
    /**
     * Previous, clear and next in OCR field selection are three values, so stepping backwards and
     * stepping forwards stay distinct.
     */
    public const val OCR_FIELD_SELECTION_PREV_BUTTON: String = "ocr_field_selection_prev_button"
    public const val OCR_FIELD_SELECTION_CLEAR_BUTTON: String = "ocr_field_selection_clear_button"
    public const val OCR_FIELD_SELECTION_NEXT_BUTTON: String = "ocr_field_selection_next_button"
    public const val OCR_FIELD_SELECTION_BACK_ROW: String = "ocr_field_selection_back_row"
    public const val OCR_FIELD_SELECTION_ITEM_ROW: String = "ocr_field_selection_item_row"
    public const val OCR_SCAN_RESULT_SAVE_BUTTON: String = "ocr_scan_result_save_button"
    public const val OCR_SCAN_RESULT_CLEAR_NAME_BUTTON: String = "ocr_scan_result_clear_name_button"
    /**
     * The two field-settings switches have their own values, separate from the save and cancel
     * buttons of the same settings view.
     */
    public const val OCR_FIELD_SETTINGS_TRIM_SWITCH: String = "ocr_field_settings_trim_switch"
    public const val OCR_FIELD_SETTINGS_REPLACE_TEXT_SWITCH: String = "ocr_field_settings_replace_text_switch"
    public const val OCR_TEMPLATE_MENU_ROW: String = "ocr_template_menu_row"
    public const val OCR_TEMPLATE_MENU_RENAME_ROW: String = "ocr_template_menu_rename_row"
    public const val OCR_TEMPLATE_MENU_DELETE_ROW: String = "ocr_template_menu_delete_row"
    public const val OCR_TEMPLATE_MENU_UNSELECT_ROW: String = "ocr_template_menu_unselect_row"
    public const val OCR_TEMPLATE_MENU_SAVE_AS_ROW: String = "ocr_template_menu_save_as_row"
    /**
     * The OCR confirmation dialogs below (overwrite, delete, clear mappings, import without save)
     * each come as a cancel/confirm pair, eight values in all.
     */
    public const val OCR_TEMPLATE_OVERWRITE_CANCEL_BUTTON: String = "ocr_template_overwrite_cancel_button"
    public const val OCR_TEMPLATE_OVERWRITE_CONFIRM_BUTTON: String = "ocr_template_overwrite_confirm_button"
    public const val OCR_TEMPLATE_DELETE_CANCEL_BUTTON: String = "ocr_template_delete_cancel_button"
    public const val OCR_TEMPLATE_DELETE_CONFIRM_BUTTON: String = "ocr_template_delete_confirm_button"
    public const val OCR_CLEAR_MAPPINGS_CANCEL_BUTTON: String = "ocr_clear_mappings_cancel_button"
    public const val OCR_CLEAR_MAPPINGS_CONFIRM_BUTTON: String = "ocr_clear_mappings_confirm_button"
    public const val OCR_IMPORT_WITHOUT_SAVE_CANCEL_BUTTON: String = "ocr_import_without_save_cancel_button"
    public const val OCR_IMPORT_WITHOUT_SAVE_CONFIRM_BUTTON: String = "ocr_import_without_save_confirm_button"

    // endregion

    // region Task Tab

    public const val MAIN_MENU_CHECK_IN_BUTTON: String = "main_menu_check_in_button"
    /**
     * Check-in, check-out, break start and break end on the main menu are four separate values, so
     * each step of a shift can be counted on its own.
     */
    public const val MAIN_MENU_CHECK_OUT_BUTTON: String = "main_menu_check_out_button"
    public const val MAIN_MENU_BREAK_START_BUTTON: String = "main_menu_break_start_button"
    public const val MAIN_MENU_BREAK_END_BUTTON: String = "main_menu_break_end_button"
    public const val TASK_ATTACHMENT_ROW: String = "task_attachment_row"
    public const val TASK_ATTACHMENT_SWITCH: String = "task_attachment_switch"
    public const val TASK_EDIT_ROW: String = "task_edit_row"
    /**
     * The TASK_EDIT_ tags cover the edit screen; the TASK_OVERVIEW_ tags that follow cover a
     * different screen, so the priority button has one value on each.
     */
    public const val TASK_EDIT_SELECTOR_ADD_BUTTON: String = "task_edit_selector_add_button"
    public const val TASK_EDIT_PRIORITY_BUTTON: String = "task_edit_priority_button"
    public const val TASK_OVERVIEW_PRIORITY_BUTTON: String = "task_overview_priority_button"
    public const val TASK_OVERVIEW_DUE_DAYS_BUTTON: String = "task_overview_due_days_button"
    public const val TASK_OVERVIEW_STATUS_BUTTON: String = "task_overview_status_button"
    public const val TASK_OVERVIEW_ACTION_BUTTON: String = "task_overview_action_button"
    public const val TASK_OVERVIEW_START_NAV_BUTTON: String = "task_overview_start_nav_button"
    public const val TASK_OVERVIEW_UPDATE_BUTTON: String = "task_overview_update_button"
    public const val TASK_OVERVIEW_UNASSIGN_BUTTON: String = "task_overview_unassign_button"
    /**
     * Confirm and cancel for assigning a task are a pair; unassign has a single tag of its own
     * with no paired dialog values.
     */
    public const val TASK_OVERVIEW_ASSIGN_CONFIRM_BUTTON: String = "task_overview_assign_confirm_button"
    public const val TASK_OVERVIEW_ASSIGN_CANCEL_BUTTON: String = "task_overview_assign_cancel_button"
    public const val TASK_OVERVIEW_ATTACHMENT_THUMBNAIL: String = "task_overview_attachment_thumbnail"
    public const val TASK_OVERVIEW_VIEW_ALL_PHOTOS_BUTTON: String = "task_overview_view_all_photos_button"
    public const val TASK_OVERVIEW_MAP_TYPE_BUTTON: String = "task_overview_map_type_button"
    public const val TASK_CREATE_SAVE_BUTTON: String = "task_create_save_button"
    public const val TASK_CREATE_STATUS_BUTTON: String = "task_create_status_button"
    /**
     * Task priority has four buttons, low, medium, high and NA, each with its own value, so the
     * chosen priority follows from which tag was tapped.
     */
    public const val TASK_CREATE_PRIORITY_LOW_BUTTON: String = "task_create_priority_low_button"
    public const val TASK_CREATE_PRIORITY_MEDIUM_BUTTON: String = "task_create_priority_medium_button"
    public const val TASK_CREATE_PRIORITY_HIGH_BUTTON: String = "task_create_priority_high_button"
    public const val TASK_CREATE_PRIORITY_NA_BUTTON: String = "task_create_priority_na_button"
    public const val TASK_CREATE_DUE_DATE_FIELD: String = "task_create_due_date_field"
    public const val TASK_CREATE_LOCATION_FIELD: String = "task_create_location_field"
    public const val TASK_CREATE_ASSIGN_TO_FIELD: String = "task_create_assign_to_field"
    /**
     * Photos, save and delete in the task creation nav bar use the _NAV_ITEM suffix, apart from
     * TASK_CREATE_SAVE_BUTTON above, so saving from the nav bar and from the button report
     * differently.
     */
    public const val TASK_CREATE_PHOTOS_NAV_ITEM: String = "task_create_photos_nav_item"
    public const val TASK_CREATE_SAVE_NAV_ITEM: String = "task_create_save_nav_item"
    public const val TASK_CREATE_DELETE_NAV_ITEM: String = "task_create_delete_nav_item"
    public const val TASK_CREATE_DELETE_CANCEL_BUTTON: String = "task_create_delete_cancel_button"
    public const val TASK_CREATE_DELETE_CONFIRM_BUTTON: String = "task_create_delete_confirm_button"
    /**
     * Leaving task creation offers keep editing or confirm exit; the two values record which way
     * the user went.
     */
    public const val TASK_CREATE_EXIT_KEEP_EDITING_BUTTON: String = "task_create_exit_keep_editing_button"
    public const val TASK_CREATE_EXIT_CONFIRM_BUTTON: String = "task_create_exit_confirm_button"
    public const val TASK_STATUS_ROW_BUTTON: String = "task_status_row_button"

    // endregion

    // region Login

    public const val LOGIN_QUICKBASE_BUTTON: String = "login_quickbase_button"
    /**
     * The welcome screen tag names the screen itself; its log-in, sign-up and two legal links each
     * carry the "welcome_" prefix.
     */
    public const val WELCOME_SCREEN: String = "welcome_screen"
    public const val WELCOME_LOG_IN_BUTTON: String = "welcome_log_in_button"
    public const val WELCOME_SIGN_UP_BUTTON: String = "welcome_sign_up_button"
    public const val WELCOME_PRIVACY_LINK: String = "welcome_privacy_link"
    public const val WELCOME_TERMS_LINK: String = "welcome_terms_link"
    public const val LOGIN_SCREEN: String = "login_screen"
    public const val LOGIN_EMAIL_CLEAR_BUTTON: String = "login_email_clear_button"
    public const val LOGIN_PASSWORD_CLEAR_BUTTON: String = "login_password_clear_button"
    /**
     * Login and signup each have their own password visibility toggle value, so the same control
     * on the two screens is not counted together.
     */
    public const val LOGIN_PASSWORD_VISIBILITY_TOGGLE: String = "login_password_visibility_toggle"
    public const val LOGIN_WORK_OFFLINE_SWITCH: String = "login_work_offline_switch"
    public const val LOGIN_SAVE_CREDENTIALS_SWITCH: String = "login_save_credentials_switch"
    public const val LOGIN_FORGOT_PASSWORD_LINK: String = "login_forgot_password_link"
    public const val LOGIN_FORGOT_ORG_ID_LINK: String = "login_forgot_org_id_link"
    public const val LOGIN_START_TRIAL_LINK: String = "login_start_trial_link"
    public const val LOGIN_SUBMIT_BUTTON: String = "login_submit_button"
    public const val LOGIN_ORG_ID_OPTION_ITEM: String = "login_org_id_option_item"
    /**
     * The login screen's three identity-provider buttons each have their own value, and the org-id
     * confirm and cancel that follow are separate values as well.
     */
    public const val LOGIN_SSO_BUTTON: String = "login_sso_button"
    public const val LOGIN_GOOGLE_BUTTON: String = "login_google_button"
    public const val LOGIN_APPLE_BUTTON: String = "login_apple_button"
    public const val LOGIN_SOCIAL_ORG_ID_CONFIRM_BUTTON: String = "login_social_org_id_confirm_button"
    public const val LOGIN_SOCIAL_ORG_ID_CANCEL_BUTTON: String = "login_social_org_id_cancel_button"
    public const val SIGNUP_GOOGLE_BUTTON: String = "signup_google_button"
    public const val SIGNUP_APPLE_BUTTON: String = "signup_apple_button"
    /**
     * The SIGNUP_STEP_ tags name steps of the signup flow (loading, email, details, team) rather
     * than buttons; back and continue are shared across steps by value.
     */
    public const val SIGNUP_STEP_LOADING: String = "signup_step_loading"
    public const val SIGNUP_STEP_EMAIL: String = "signup_step_email"
    public const val SIGNUP_BACK_BUTTON: String = "signup_back_button"
    public const val SIGNUP_CONTINUE_BUTTON: String = "signup_continue_button"
    public const val SIGNUP_STEP_DETAILS: String = "signup_step_details"
    /**
     * Chips on the team step have no constant here; their tags come from signupTeamSizeChip at the
     * end of this object, which builds one per wire value, and any two wire values that differ
     * only in case or punctuation, such as "1-10" and "1 10", yield the same tag.
     */
    public const val SIGNUP_STEP_TEAM: String = "signup_step_team"
    public const val SIGNUP_PASSWORD_VISIBILITY_TOGGLE: String = "signup_password_visibility_toggle"
    public const val SIGNUP_LEGAL_LINKS_TEXT: String = "signup_legal_links_text"
    public const val SIGNUP_CREATE_ACCOUNT_BUTTON: String = "signup_create_account_button"
    public const val SIGNUP_SKIP_BUTTON: String = "signup_skip_button"
    public const val SIGNUP_FINISH_SETUP_BUTTON: String = "signup_finish_setup_button"
    public const val SIGNUP_LOG_IN_BUTTON: String = "signup_log_in_button"
    /**
     * Password reset has only cancel and submit tags; the forgot-password link that leads there is
     * LOGIN_FORGOT_PASSWORD_LINK above.
     */
    public const val PASSWORD_RESET_CANCEL_BUTTON: String = "password_reset_cancel_button"
    public const val PASSWORD_RESET_SUBMIT_BUTTON: String = "password_reset_submit_button"
    /**
     * The three two-factor method radios get separate values, so the method picked can be read
     * from the tag, apart from the code input and its resend, submit and cancel buttons.
     */
    public const val TWO_FACTOR_SMS_RADIO: String = "two_factor_sms_radio"
    public const val TWO_FACTOR_BACKUP_CODE_RADIO: String = "two_factor_backup_code_radio"
    public const val TWO_FACTOR_GOOGLE_AUTH_RADIO: String = "two_factor_google_auth_radio"
    public const val TWO_FACTOR_CODE_INPUT: String = "two_factor_code_input"
    public const val TWO_FACTOR_RESEND_BUTTON: String = "two_factor_resend_button"
    public const val TWO_FACTOR_SUBMIT_BUTTON: String = "two_factor_submit_button"
    public const val TWO_FACTOR_CANCEL_BUTTON: String = "two_factor_cancel_button"
    /**
     * The kiosk exit flow has a PIN input, OK and cancel, and then a second cancel/retry pair for
     * the incorrect-PIN case, so a retry after a wrong PIN is kept apart from the first cancel.
     */
    public const val KIOSK_EXIT_PIN_INPUT: String = "kiosk_exit_pin_input"
    public const val KIOSK_EXIT_PIN_OK_BUTTON: String = "kiosk_exit_pin_ok_button"
    public const val KIOSK_EXIT_PIN_CANCEL_BUTTON: String = "kiosk_exit_pin_cancel_button"
    public const val KIOSK_EXIT_PIN_INCORRECT_CANCEL_BUTTON: String = "kiosk_exit_pin_incorrect_cancel_button"
    public const val KIOSK_EXIT_PIN_INCORRECT_RETRY_BUTTON: String = "kiosk_exit_pin_incorrect_retry_button"
    /**
     * Clearing a form in kiosk mode is a cancel/confirm pair like the library dialogs; the done
     * button on completion stands alone.
     */
    public const val KIOSK_CLEAR_FORM_CONFIRM_BUTTON: String = "kiosk_clear_form_confirm_button"
    public const val KIOSK_CLEAR_FORM_CANCEL_BUTTON: String = "kiosk_clear_form_cancel_button"
    public const val KIOSK_COMPLETE_DONE_BUTTON: String = "kiosk_complete_done_button"

    // endregion

    // region Login Organizations

    public const val LIBRARY_GROUP_ROW: String = "library_group_row"
    /**
     * User rows and user group rows have separate values, as do library group rows, so taps on
     * each kind of list entry report apart.
     */
    public const val USER_ROW: String = "user_row"
    public const val USER_GROUP_ROW: String = "user_group_row"
    /**
     * Each of these dialogs has one confirm and one cancel value; the dispatch row's attachments
     * and upcoming buttons are separate tags on the same row.
     */
    public const val LIBRARY_MOVE_TO_IN_PROGRESS_CONFIRM: String = "library_move_to_in_progress_confirm"
    public const val LIBRARY_MOVE_TO_IN_PROGRESS_CANCEL: String = "library_move_to_in_progress_cancel"
    public const val LIBRARY_DISPATCH_ROW_ATTACHMENTS_BUTTON: String = "library_dispatch_row_attachments_button"
    public const val LIBRARY_DISPATCH_ROW_UPCOMING_BUTTON: String = "library_dispatch_row_upcoming_button"
    public const val LIBRARY_DISPATCH_DELETE_CANCEL: String = "library_dispatch_delete_cancel"
    public const val LIBRARY_DISPATCH_DELETE_CONFIRM: String = "library_dispatch_delete_confirm"
    public const val LIBRARY_FORM_INSTANCE_ROW_TASK_INFO_BUTTON: String = "library_form_instance_row_task_info_button"

    // endregion

    // region Archive

    public const val LIBRARY_DETAIL_MAP_BUTTON: String = "library_detail_map_button"

    // endregion

    public const val LIBRARY_DETAIL_DELETE_ALL_SUBMITTED_NAV_ITEM: String = "library_detail_delete_all_submitted_nav_item"
    /**
     * These library detail tags sit after the Archive region's end marker and before the next
     * region, outside any region; all share the "library_detail_" prefix.
     */
    public const val LIBRARY_DETAIL_DELETE_ALL_SUBMITTED_CANCEL: String = "library_detail_delete_all_submitted_cancel"
    public const val LIBRARY_DETAIL_DELETE_ALL_SUBMITTED_CONFIRM: String = "library_detail_delete_all_submitted_confirm"
    /**
     * Expand/collapse and online/offline are toggles with a single value each, so both directions
     * of a toggle report under the same tag.
     */
    public const val LIBRARY_DETAIL_EXPAND_COLLAPSE_TOGGLE: String = "library_detail_expand_collapse_toggle"
    public const val LIBRARY_DETAIL_ONLINE_OFFLINE_TOGGLE: String = "library_detail_online_offline_toggle"
    public const val LIBRARY_DETAIL_SETTINGS_NAV_ITEM: String = "library_detail_settings_nav_item"
    public const val LIBRARY_DETAIL_LOGOUT_NAV_ITEM: String = "library_detail_logout_nav_item"

    // region Draft Form Preview

    public const val DRAFT_FORM_PREVIEW_ROW: String = "draft_form_preview_row"
    /**
     * The draft form preview's alerts each have their own OK tag (open error, no network,
     * unavailable), and the load-error dialog has a cancel/retry pair.
     */
    public const val DRAFT_FORM_PREVIEW_RETRY_BUTTON: String = "draft_form_preview_retry_button"
    public const val DRAFT_FORM_PREVIEW_OPEN_ERROR_OK_BUTTON: String = "draft_form_preview_open_error_ok_button"
    public const val DRAFT_FORM_PREVIEW_NO_NETWORK_OK_BUTTON: String = "draft_form_preview_no_network_ok_button"
    public const val DRAFT_FORM_PREVIEW_UNAVAILABLE_OK_BUTTON: String = "draft_form_preview_unavailable_ok_button"
    public const val DRAFT_FORM_PREVIEW_LOAD_ERROR_CANCEL_BUTTON: String = "draft_form_preview_load_error_cancel_button"
    public const val DRAFT_FORM_PREVIEW_LOAD_ERROR_RETRY_BUTTON: String = "draft_form_preview_load_error_retry_button"
    /**
     * This dispatch attachment row tag is a separate value from
     * LIBRARY_DISPATCH_ROW_ATTACHMENTS_BUTTON, so tapping the button and tapping a listed
     * attachment report differently.
     */
    public const val DISPATCH_ATTACHMENT_ROW: String = "dispatch_attachment_row"
    // endregion

    // region Single Data Table and Field List Editor

    public const val DATA_TABLE_LIST_ITEM_ROW: String = "data_table_list_item_row"
    /**
     * The DATA_TABLE_LIST_ tags belong to the record list and the DATA_TABLE_EDIT_ tags to the
     * record editor, so controls in the two views never share a value.
     */
    public const val DATA_TABLE_LIST_SYNC_BUTTON: String = "data_table_list_sync_button"
    public const val DATA_TABLE_LIST_ADD_RECORD_NAV_ITEM: String = "data_table_list_add_record_nav_item"
    public const val DATA_TABLE_LIST_CLEAR_SELECTION_NAV_ITEM: String = "data_table_list_clear_selection_nav_item"
    public const val DATA_TABLE_LIST_EDIT_SWIPE_ACTION: String = "data_table_list_edit_swipe_action"
    public const val DATA_TABLE_EDIT_SAVE_NAV_ITEM: String = "data_table_edit_save_nav_item"
    public const val DATA_TABLE_EDIT_DATE_PICKER_BUTTON: String = "data_table_edit_date_picker_button"
    public const val DATA_TABLE_EDIT_FIELD_CLEAR_BUTTON: String = "data_table_edit_field_clear_button"
    public const val DATA_TABLE_EDIT_LOCATION_SEARCH_BUTTON: String = "data_table_edit_location_search_button"
    public const val DATA_TABLE_EDIT_LIST_OPTION_ITEM: String = "data_table_edit_list_option_item"
    /**
     * True and false radios for a boolean field are two values, so the chosen value follows from
     * the tag.
     */
    public const val DATA_TABLE_EDIT_BOOL_TRUE_RADIO: String = "data_table_edit_bool_true_radio"
    public const val DATA_TABLE_EDIT_BOOL_FALSE_RADIO: String = "data_table_edit_bool_false_radio"
    /**
     * The date and time dialogs in the data table editor each have their own cancel/confirm pair,
     * four values in all.
     */
    public const val DATA_TABLE_EDIT_DATE_CANCEL_BUTTON: String = "data_table_edit_date_cancel_button"
    public const val DATA_TABLE_EDIT_DATE_CONFIRM_BUTTON: String = "data_table_edit_date_confirm_button"
    public const val DATA_TABLE_EDIT_TIME_CANCEL_BUTTON: String = "data_table_edit_time_cancel_button"
    public const val DATA_TABLE_EDIT_TIME_CONFIRM_BUTTON: String = "data_table_edit_time_confirm_button"

    // endregion


    // region Settings

    public const val SETTINGS_OFFLINE_MODE_SWITCH: String = "settings_offline_mode_switch"
    /**
     * The SETTINGS_ switch tags have one value per setting, so turning on or off any of them
     * reports under that setting's tag whatever the new state.
     */
    public const val SETTINGS_AUTO_SYNC_FORMS_SWITCH: String = "settings_auto_sync_forms_switch"
    public const val SETTINGS_DEBUG_MODE_SWITCH: String = "settings_debug_mode_switch"
    public const val SETTINGS_COPY_PHOTOS_TO_GALLERY_SWITCH: String = "settings_copy_photos_to_gallery_switch"
    public const val SETTINGS_SHOW_OCR_SCAN_BUTTON_SWITCH: String = "settings_show_ocr_scan_button_switch"
    public const val SETTINGS_BARCODE_BEEP_SWITCH: String = "settings_barcode_beep_switch"
    public const val SETTINGS_EMAIL_ON_SUBMIT_SWITCH: String = "settings_email_on_submit_switch"
    /**
     * The SETTINGS_ button tags that follow start actions; several of them have matching
     * cancel/confirm pairs further down.
     */
    public const val SETTINGS_NOTIFICATIONS_BUTTON: String = "settings_notifications_button"
    public const val SETTINGS_COMPANY_ACCOUNT_BUTTON: String = "settings_company_account_button"
    public const val SETTINGS_EXPORT_MEDIA_FILES_BUTTON: String = "settings_export_media_files_button"
    public const val SETTINGS_DELETE_LISTS_BUTTON: String = "settings_delete_lists_button"
    public const val SETTINGS_DELETE_DATA_TABLE_LISTS_BUTTON: String = "settings_delete_data_table_lists_button"
    public const val SETTINGS_CLEAR_CACHE_BUTTON: String = "settings_clear_cache_button"
    public const val SETTINGS_EMAIL_DATABASE_BUTTON: String = "settings_email_database_button"
    /**
     * Emailing the database has two values, plain and cloud, so the two export paths are counted
     * apart.
     */
    public const val SETTINGS_EMAIL_DATABASE_CLOUD_BUTTON: String = "settings_email_database_cloud_button"
    public const val SETTINGS_DELETE_DATABASE_BUTTON: String = "settings_delete_database_button"
    public const val SETTINGS_TWO_FACTOR_AUTH_BUTTON: String = "settings_two_factor_auth_button"
    /**
     * The zip size warning uses cancel and continue rather than confirm, and the remaining
     * settings dialogs below use cancel/confirm or OK/cancel pairs.
     */
    public const val SETTINGS_EMAIL_DB_ZIP_SIZE_WARNING_CANCEL_BUTTON: String = "settings_email_db_zip_size_warning_cancel_button"
    public const val SETTINGS_EMAIL_DB_ZIP_SIZE_WARNING_CONTINUE_BUTTON: String = "settings_email_db_zip_size_warning_continue_button"
    public const val SETTINGS_DELETE_LISTS_CANCEL_BUTTON: String = "settings_delete_lists_cancel_button"
    public const val SETTINGS_DELETE_LISTS_CONFIRM_BUTTON: String = "settings_delete_lists_confirm_button"
    public const val SETTINGS_DELETE_DATA_TABLE_LISTS_CANCEL_BUTTON: String = "settings_delete_data_table_lists_cancel_button"
    public const val SETTINGS_DELETE_DATA_TABLE_LISTS_CONFIRM_BUTTON: String = "settings_delete_data_table_lists_confirm_button"
    public const val SETTINGS_CLEAR_CACHE_CANCEL_BUTTON: String = "settings_clear_cache_cancel_button"
    public const val SETTINGS_CLEAR_CACHE_CONFIRM_BUTTON: String = "settings_clear_cache_confirm_button"
    public const val SETTINGS_DELETE_DATABASE_CANCEL_BUTTON: String = "settings_delete_database_cancel_button"
    public const val SETTINGS_DELETE_DATABASE_CONFIRM_BUTTON: String = "settings_delete_database_confirm_button"
    /**
     * The two-factor password prompt in settings uses OK and cancel; its values stay apart from
     * the TWO_FACTOR_ tags used at login.
     */
    public const val SETTINGS_TWO_FACTOR_AUTH_PASSWORD_OK_BUTTON: String = "settings_two_factor_auth_password_ok_button"
    public const val SETTINGS_TWO_FACTOR_AUTH_PASSWORD_CANCEL_BUTTON: String = "settings_two_factor_auth_password_cancel_button"
    public const val SETTINGS_EXPORT_MEDIA_FILES_CANCEL_BUTTON: String = "settings_export_media_files_cancel_button"
    public const val SETTINGS_EXPORT_MEDIA_FILES_CONFIRM_BUTTON: String = "settings_export_media_files_confirm_button"
    /**
     * The SWITCH_ACCOUNTS_ tags cover the screen, its rows, back and reload, two identity-provider
     * buttons and a password prompt with cancel and submit; the screen tag names the screen as a
     * whole.
     */
    public const val SWITCH_ACCOUNTS_BACK_BUTTON: String = "switch_accounts_back_button"
    public const val SWITCH_ACCOUNTS_RELOAD_BUTTON: String = "switch_accounts_reload_button"
    public const val SWITCH_ACCOUNTS_SCREEN: String = "switch_accounts_screen"
    public const val SWITCH_ACCOUNTS_ROW: String = "switch_accounts_row"
    public const val SWITCH_ACCOUNTS_GOOGLE_BUTTON: String = "switch_accounts_google_button"
    public const val SWITCH_ACCOUNTS_APPLE_BUTTON: String = "switch_accounts_apple_button"
    public const val SWITCH_ACCOUNTS_PASSWORD_CANCEL_BUTTON: String = "switch_accounts_password_cancel_button"
    public const val SWITCH_ACCOUNTS_PASSWORD_SUBMIT_BUTTON: String = "switch_accounts_password_submit_button"

    // endregion

    private val TEAM_SIZE_SLUG_REGEX = Regex("[^a-z0-9]+")

    /**
     * Pendo tag for a team-size chip on the signup team step; the wire value is
     * lowercased and every run of non-alphanumerics becomes a single underscore.
     */
    fun signupTeamSizeChip(wireValue: String): String =
        "signup_team_size_${wireValue.lowercase().replace(TEAM_SIZE_SLUG_REGEX, "_").trim('_')}_chip"

}
