/*
 * Holds static helpers for audio work. They format millisecond times as text, test file names for
 * common audio extensions and build unique recording names. They also convert between a playback
 * position and a whole-number percentage. No state is kept, and each method clamps its
 * out-of-range input instead of throwing.
 */
package com.sydadex.fastfield.utility;

import java.util.Locale;
import java.util.UUID;

/**
 * Utility class for audio-related operations in FastField
 */
public class AudioUtils {
    
    /**
     * Format milliseconds to MM:SS format
     */
    public static String formatTimeMMSS(int milliseconds) {
        // Negative input is clamped, so -500 gives "00:00".
        if (milliseconds < 0) {
            milliseconds = 0;
        }
        
        int seconds = milliseconds / 1000;
        // Minutes are never wrapped into hours: 125500 ms gives 125 s, then 2 min 5 s, "02:05";
        // 6,000,000 ms gives "100:00".
        int minutes = seconds / 60;
        seconds = seconds % 60;
        
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
    
    /**
     * Format milliseconds to seconds with 2 decimal places
     */
    public static String formatDurationSeconds(long milliseconds) {
        if (milliseconds < 0) {
            milliseconds = 0;
        }
        
        double seconds = milliseconds / 1000.0;
        // Locale.US keeps '.' as the decimal separator whatever the device locale; 1234 ms gives
        // "1.23".
        return String.format(Locale.US, "%.2f", seconds);
    }
    
    /**
     * Check if a file is an audio file based on extension
     */
    public static boolean isAudioFile(String filename) {
        if (filename == null || filename.isEmpty()) {
            return false;
        }
        
        // Lowercasing with Locale.US avoids locale-specific case rules, so "SONG.MP3" matches;
        // only the name's ending is checked, not the file content.
        String lowerCase = filename.toLowerCase(Locale.US);
        return lowerCase.endsWith(".3gp") 
            || lowerCase.endsWith(".mp3")
            || lowerCase.endsWith(".wav")
            || lowerCase.endsWith(".m4a")
            || lowerCase.endsWith(".aac")
            || lowerCase.endsWith(".ogg")
            || lowerCase.endsWith(".flac");
    }
    
    /**
     * Generate a unique audio filename with timestamp
     */
    public static String generateAudioFilename(String prefix, String extension) {
        // A millisecond timestamp plus a random UUID keeps names unique even when two are made in
        // the same millisecond; prefix "rec" with extension "3gp" gives "rec_<millis>_<uuid>.3gp".
        long timestamp = System.currentTimeMillis();
        String uniqueId = UUID.randomUUID().toString();
        
        StringBuilder filename = new StringBuilder();
        
        if (prefix != null && !prefix.isEmpty()) {
            filename.append(prefix).append("_");
        }
        
        filename.append(timestamp).append("_").append(uniqueId);
        
        if (extension != null && !extension.isEmpty()) {
            // A dot is added only when missing, so "m4a" and ".m4a" both end in ".m4a".
            if (!extension.startsWith(".")) {
                filename.append(".");
            }
            filename.append(extension);
        }
        
        return filename.toString();
    }
    
    /**
     * Calculate progress percentage based on current position and total duration
     */
    public static int calculateProgressPercentage(int currentPosition, int totalDuration) {
        // A zero or negative duration returns 0, which also avoids dividing by zero.
        if (totalDuration <= 0) {
            return 0;
        }
        
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        
        if (currentPosition > totalDuration) {
            currentPosition = totalDuration;
        }
        
        float ratio = (float) currentPosition / (float) totalDuration;
        // The cast truncates, so position 999 of 1000 gives 99, and 100 is reached only at the
        // very end.
        return (int) (ratio * 100);
    }
    
    /**
     * Calculate seek position based on progress percentage and total duration
     */
    public static int calculateSeekPosition(int progressPercentage, int totalDuration) {
        // This works as the inverse of calculateProgressPercentage, with values of 0 or less
        // giving 0 and 100 or more giving totalDuration; 25 percent of 8000 gives 2000.
        if (totalDuration <= 0 || progressPercentage <= 0) {
            return 0;
        }
        
        if (progressPercentage >= 100) {
            return totalDuration;
        }
        
        double ratio = progressPercentage / 100.0;
        return (int) (ratio * totalDuration);
    }
}
