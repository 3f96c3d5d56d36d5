/*
 * Stores one name-value pair for an external voucher. Both parts are set by the constructor and
 * can be replaced later through setters.
 */
package com.obrefen.vaap.model.external;

/**
 * Bean to hold property of external voucher
 */
public class ExternalVoucherPropertyModel {
    private String PropertyName;
    private String PropertyValue;

    /**
     * Both arguments are stored as given; null is accepted.
     */
    public ExternalVoucherPropertyModel(String propertyName, String propertyValue) {
        PropertyName = propertyName;
        PropertyValue = propertyValue;
    }

    public String getPropertyName() {
        return PropertyName;
    }

    public void setPropertyName(String propertyName) {
        PropertyName = propertyName;
    }

    public String getPropertyValue() {
        return PropertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        PropertyValue = propertyValue;
    }
}
