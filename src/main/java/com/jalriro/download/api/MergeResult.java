/*
 * Holds the outcome of a merge: the produced document, a success flag and any captured error.
 */
package com.jalriro.download.api;

import androidx.documentfile.provider.DocumentFile;

import java.io.Serializable;

public class MergeResult implements Serializable {

    public DocumentFile targetFile;

    public boolean success;

    public Throwable error;
}
