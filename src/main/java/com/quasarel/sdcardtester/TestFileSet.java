/*
 * Groups three TestFile objects fixed at construction; the getters return those same objects, so
 * changes to them show through the set.
 */
package com.quasarel.sdcardtester;

public class TestFileSet {
    TestFile first;
    TestFile second;
    TestFile third;

    TestFileSet(TestFile first, TestFile second, TestFile third) {
        this.first=first;
        this.second=second;
        this.third=third;
    }

    public TestFile getSecond() {
        return this.second;
    }

    public TestFile getThird() {
        return this.third;
    }

    public TestFile getFirst() {
        return this.first;
    }

}
