/*
 * Carries one results row as text, with a String field for each column of the results table other
 * than _id. Fields start null, and ResultsDatabase.loadResult fills them by column position.
 * Setters and getters only assign and return, with no checks or conversion, so numeric values such
 * as speed or run time stay in the text form stored in the database.
 */
package com.quasarel.sdcardtester;

public class TestResult {
    /**
     * Holds the timestamp column's text as the cursor returns it, in SQLite's default format when
     * the insert relied on the column default.
     */
    private String timestamp;
    private String storageType;
    private String testType;
    /**
     * Exported under the heading speed (MB/s); the value itself carries no unit.
     */
    private String speed;
    private String storagePath;
    /**
     * This and removableFileSize are exported under headings marked (MB).
     */
    private String internalFileSize;
    private String removableFileSize;
    private String numberOfFiles;
    /**
     * Exported under the heading run_time (sec.).
     */
    private String runTime;
    /**
     * Exported under the heading processed_data (MB).
     */
    private String processedData;
    private String comment;
    /**
     * This field, currentSpeedSeries and errorMessage map to the three columns exportCsv leaves
     * out.
     */
    private String avgSpeedSeries;
    private String currentSpeedSeries;
    /**
     * This field and the nine below it map to the columns onUpgrade adds; loadResult sets all ten
     * to empty strings when reading any of them throws.
     */
    private String keyClass;
    private String memoryType;
    private String dataVerificationStatus;
    private String errorMessage;
    private String keyCustomSdCardName;
    private String keyRawSpeed;
    private String keyRawTestType;
    private String keyCardSize;
    private String keyCardFreeSpace;
    private String keyDeviceName;

    /**
     * Package-private, so results are created only inside this package; every field starts null.
     */
    TestResult() {

    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCurrentSpeedSeries(String currentSpeedSeries) {
        this.currentSpeedSeries = currentSpeedSeries;
    }

    public void setKeyCustomSdCardName(String keyCustomSdCardName) {
        this.keyCustomSdCardName = keyCustomSdCardName;
    }

    public void setDataVerificationStatus(String dataVerificationStatus) {
        this.dataVerificationStatus = dataVerificationStatus;
    }

    public void setKeyDeviceName(String keyDeviceName) {
        this.keyDeviceName = keyDeviceName;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setInternalFileSize(String internalFileSize) {
        this.internalFileSize = internalFileSize;
    }

    public void setMemoryType(String memoryType) {
        this.memoryType = memoryType;
    }

    public void setNumberOfFiles(String numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    public void setProcessedData(String processedData) {
        this.processedData = processedData;
    }

    public void setKeyRawSpeed(String keyRawSpeed) {
        this.keyRawSpeed = keyRawSpeed;
    }

    public void setKeyRawTestType(String keyRawTestType) {
        this.keyRawTestType = keyRawTestType;
    }

    public void setRemovableFileSize(String removableFileSize) {
        this.removableFileSize = removableFileSize;
    }

    public void setRunTime(String runTime) {
        this.runTime = runTime;
    }

    public void setKeyClass(String keyClass) {
        this.keyClass = keyClass;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Each getter returns the stored String as is: null for a field never set, empty for the ten
     * columns that failed to load.
     */
    public String getAvgSpeedSeries() {
        return avgSpeedSeries;
    }

    public String getKeyCardFreeSpace() {
        return keyCardFreeSpace;
    }

    public String getKeyCardSize() {
        return keyCardSize;
    }

    public String getComment() {
        return comment;
    }

    public String getCurrentSpeedSeries() {
        return currentSpeedSeries;
    }

    public String getKeyCustomSdCardName() {
        return keyCustomSdCardName;
    }

    public String getDataVerificationStatus() {
        return dataVerificationStatus;
    }

    public String getKeyDeviceName() {
        return keyDeviceName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getInternalFileSize() {
        return internalFileSize;
    }

    public String getMemoryType() {
        return memoryType;
    }

    public String getNumberOfFiles() {
        return numberOfFiles;
    }

    public String getProcessedData() {
        return processedData;
    }

    public String getKeyRawSpeed() {
        return keyRawSpeed;
    }

    public String getKeyRawTestType() {
        return keyRawTestType;
    }

    public String getRemovableFileSize() {
        return removableFileSize;
    }

    public String getRunTime() {
        return runTime;
    }

    public String getKeyClass() {
        return keyClass;
    }

    public String getSpeed() {
        return speed;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getStorageType() {
        return storageType;
    }

    public String getTestType() {
        return testType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setId(int id) {
    }

    public void setAvgSpeedSeries(String avgSpeedSeries) {
        this.avgSpeedSeries = avgSpeedSeries;
    }

    public void setKeyCardFreeSpace(String keyCardFreeSpace) {
        this.keyCardFreeSpace = keyCardFreeSpace;
    }

    public void setKeyCardSize(String keyCardSize) {
        this.keyCardSize = keyCardSize;
    }
}
