/*
 * Plain bean describing an open-source library entry: name, URLs, display mode and license text or
 * asset file.
 */
package com.galrivia.emojidom.models;

/**
 * Модель открытой библиотеки.
 */
public class Library {
    /** Название */
    private String mName;
    /** URL */
    private String mUrl;
    /** Показывать в отдельном окне */
    private boolean mShowSeparateWindow;
    /** Текст лицензионного соглашения */
    private String mLicenseText;
    /** Файл лицензионного соглашения в assets */
    private String mLicenseFile;
    /** Дополнительный URL */
    private String mAdditionalUrl;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Controls only a flag; nothing in this class acts on it.
     */
    public boolean isShowSeparateWindow() {
        return mShowSeparateWindow;
    }

    public void setShowSeparateWindow(boolean showSeparateWindow) {
        mShowSeparateWindow = showSeparateWindow;
    }

    public String getLicenseText() {
        return mLicenseText;
    }

    /**
     * License text and license file can both be set; nothing here chooses one over the other.
     */
    public void setLicenseText(String licenseText) {
        mLicenseText = licenseText;
    }

    public String getLicenseFile() {
        return mLicenseFile;
    }

    public void setLicenseFile(String licenseFile) {
        mLicenseFile = licenseFile;
    }

    public String getAdditionalUrl() {
        return mAdditionalUrl;
    }

    public void setAdditionalUrl(String additionalUrl) {
        mAdditionalUrl = additionalUrl;
    }
}
