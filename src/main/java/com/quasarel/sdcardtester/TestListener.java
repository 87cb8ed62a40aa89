/*
 * Callback interface: onResults receives a test's files, documents, bytes, cancelled flag and
 * TestResult; onFinished takes no arguments.
 */
package com.quasarel.sdcardtester;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.List;

public interface TestListener {
    void onResults(List<File> files, List<DocumentFile> documents, byte[] data, boolean cancelled, TestResult testInfo);

    void onFinished();
}
