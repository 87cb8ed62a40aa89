/*
 * Runnable built from three TestFile arguments, keeping the first two as internalTestFile and
 * externalTestFile.
 */
package com.quasarel.sdcardtester;

public class TestRunner implements Runnable{
    TestFile internalTestFile;
    TestFile externalTestFile;
    public TestRunner(TestFile internalTestFile, TestFile externalTestFile, TestFile removableTestFile){
        this.internalTestFile=internalTestFile;
        this.externalTestFile=externalTestFile;
    }

    @Override
    public void run() {
    }
}
