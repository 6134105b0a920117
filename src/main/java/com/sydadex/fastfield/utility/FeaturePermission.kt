package com.sydadex.fastfield.utility

import android.Manifest
import android.os.Build

import androidx.annotation.StringRes

import com.sydadex.fastfield.R

/**
 * Every runtime permission request, one entry per feature, with the manifest
 * permissions that feature needs encoded here.
 */
enum class FeaturePermission(
    @StringRes val rationaleRes: Int,
    @StringRes val deniedRes: Int,
    /** Whether every listed permission must be granted; when false, any one is enough. */
    internal val requireAll: Boolean = true,
) {
    /**
     * The four camera entries all ask for CAMERA and share one denial message. They differ only in
     * their rationale text.
     */
    CAMERA_PHOTO(R.string.camera_permission_rationale_photo, R.string.camera_permission_required),
    CAMERA_VIDEO(R.string.camera_permission_rationale_video, R.string.camera_permission_required),
    CAMERA_BARCODE(R.string.camera_permission_rationale_barcode, R.string.camera_permission_required),
    CAMERA_LABEL_SCAN(R.string.camera_permission_rationale_label_scan, R.string.camera_permission_required),
    MICROPHONE(R.string.microphone_permission_rationale, R.string.microphone_permission_required),
    /**
     * With requireAll false, granting coarse location alone satisfies this feature.
     */
    LOCATION(R.string.location_permission_rationale, R.string.location_permission_required, requireAll = false),
    NOTIFICATIONS(R.string.notification_permission_rationale, R.string.notification_permission_denied_msg),

    /** Legacy external storage access for migrating existing media. */
    LEGACY_STORAGE_MIGRATION(
        R.string.storage_permission_rationale_migration,
        R.string.storage_permission_required_migration,
    ),

    /** Saving completed photos to the gallery; only API 28 and below need a grant. */
    SAVE_PHOTOS_TO_GALLERY(
        R.string.storage_permission_rationale_gallery,
        R.string.storage_permission_required_gallery,
    ),
    ;

    /** The manifest permissions to request for this feature (empty = no grant needed). */
    val permissions: Array<String> get() = when (this) {
        // This when is an expression over the enum and must be exhaustive, so every new entry
        // needs a branch here.
        CAMERA_PHOTO, CAMERA_VIDEO, CAMERA_BARCODE, CAMERA_LABEL_SCAN ->
            arrayOf(Manifest.permission.CAMERA)
        MICROPHONE -> arrayOf(Manifest.permission.RECORD_AUDIO)
        LOCATION -> arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // POST_NOTIFICATIONS is a runtime permission only on API 33+.
        NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyArray()
        }
        // Only API 28 and below need a grant to write to the gallery.
        SAVE_PHOTOS_TO_GALLERY -> if (Build.VERSION.SDK_INT <= 28) {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            emptyArray()
        }
        // Request only the legacy storage permissions that still apply on this device.
        LEGACY_STORAGE_MIGRATION -> buildList {
            // READ_EXTERNAL_STORAGE is requested up to API 32, and WRITE_EXTERNAL_STORAGE only
            // below API 30. For example, API 29 asks for both, API 31 asks for READ only, and API
            // 33+ asks for none.
            if (Build.VERSION.SDK_INT <= 32) add(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (Build.VERSION.SDK_INT < 30) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }.toTypedArray()
    }

}
