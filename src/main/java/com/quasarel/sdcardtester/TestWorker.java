/*
 * A Thread subclass constructed from a path string.
 */
package com.quasarel.sdcardtester;

class TestWorker extends Thread {
    TestWorker(String path) {
        super();
    }
}
