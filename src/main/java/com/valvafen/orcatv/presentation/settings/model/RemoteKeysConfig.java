/*
 * Holds one Android key code per live TV function as plain int fields with getters and setters,
 * serialised by Paper.
 */
package com.valvafen.orcatv.presentation.settings.model;

import java.io.Serializable;

/**
 * The remote keys chosen for the live TV functions, kept in Paper under "remote_keys_config";
 * 0 keeps the default key.
 */
public class RemoteKeysConfig implements Serializable {

    /**
     * Every field starts at 0, meaning the default key. RemoteKeysConfigFragment sets them by list
     * positions 0 to 4 in this declaration order.
     */
    private int menuKey;
    private int searchKey;
    private int settingsKey;
    private int historyKey;
    private int infoKey;

    public int getMenuKey() {
        return menuKey;
    }

    public void setMenuKey(int menuKey) {
        this.menuKey = menuKey;
    }

    public int getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(int searchKey) {
        this.searchKey = searchKey;
    }

    public int getSettingsKey() {
        return settingsKey;
    }

    public void setSettingsKey(int settingsKey) {
        this.settingsKey = settingsKey;
    }

    public int getHistoryKey() {
        return historyKey;
    }

    public void setHistoryKey(int historyKey) {
        this.historyKey = historyKey;
    }

    public int getInfoKey() {
        return infoKey;
    }

    public void setInfoKey(int infoKey) {
        this.infoKey = infoKey;
    }
}
