/*
 * Stand-in for the outside tjlib app loader's error (served by no registry): why a download
 * failed, handed to DownloadListener.onError.
 */
package com.fc.tjlib.apploader.listener;

public class DownloadException extends Exception {

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
