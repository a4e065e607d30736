package com.ralnerex.android.xms.helpers;

/**
 * One entry of the country list: the country code as key, the shown name, the dialling prefix as
 * network, the number placeholder and whether the number label mentions the area code.
 */
public final class ContactItem {
    private final String key;
    private final String name;
    private final String network;
    private final String placeholder;
    private final boolean showAreaCodeLabel;

    public ContactItem(String key, String name, String network, String placeholder, boolean showAreaCodeLabel) {
        this.key = key;
        this.name = name;
        this.network = network;
        this.placeholder = placeholder;
        this.showAreaCodeLabel = showAreaCodeLabel;
    }

    public final String getKey() {
        return key;
    }

    public final String getName() {
        return name;
    }

    public final String getNetwork() {
        return network;
    }

    public final String getPlaceholder() {
        return placeholder;
    }

    public final boolean isShowAreaCodeLabel() {
        return showAreaCodeLabel;
    }
}
