package com.quasarel.sdcardtester;

import b.h.a.a_2;

import java.io.File;
import java.util.List;

/**
 * Callbacks for handing over a test's results and reporting that the test has finished.
 */
public interface TestListener {
    void onResults(List<File> files, List<a_2> statsCollector, byte[] data, boolean randomTest, TestResult testInfo);

    void onFinished();
}
