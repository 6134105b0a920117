/*
 * Plain holder for the app and device details of the phone a form was filled on. Every value comes
 * in through a setter and is read back through the matching getter; the class computes, converts
 * and checks nothing itself.
 */
package com.sydadex.fastfield.fieldmodels;

/**
 * The app and device a form was filled on, sent as "deviceMetaData" with the form.
 */
public class DeviceInfo {

    /**
     * App name and version as supplied by the caller.
     */
    private String appName;
    private String appVersion;
    private String device;
    /**
     * The platform API level; 0 until set.
     */
    private int sdkInt;
    private String release;
    private String brand;
    private String manufacturer;
    private String model;
    private String product;
    /**
     * The four size fields are named in megabytes, but the class stores whatever number it is
     * given without conversion. All four are 0 until set.
     */
    private long totalMemoryMb;
    private long freeMemoryMb;
    /**
     * Disk totals, kept apart from the memory totals above.
     */
    private long totalDiskMb;
    private long freeDiskMb;

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }

    public int getSdkInt() { return sdkInt; }
    public void setSdkInt(int sdkInt) { this.sdkInt = sdkInt; }

    public String getRelease() { return release; }
    public void setRelease(String release) { this.release = release; }

    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }

    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }

    public long getTotalMemoryMb() { return totalMemoryMb; }
    public void setTotalMemoryMb(long totalMemoryMb) { this.totalMemoryMb = totalMemoryMb; }

    public long getFreeMemoryMb() { return freeMemoryMb; }
    public void setFreeMemoryMb(long freeMemoryMb) { this.freeMemoryMb = freeMemoryMb; }

    public long getTotalDiskMb() { return totalDiskMb; }
    public void setTotalDiskMb(long totalDiskMb) { this.totalDiskMb = totalDiskMb; }

    public long getFreeDiskMb() { return freeDiskMb; }
    public void setFreeDiskMb(long freeDiskMb) { this.freeDiskMb = freeDiskMb; }
}
