/*
 * Write-only request carrying a customer number and a profile image string, both stored as given.
 */
package com.obrefen.vaap.model.setting;

public class PostProfileImageModel {
    private String CustomerNumber;
    private String Image64BaseString;

    public PostProfileImageModel(String customerNumber, String image64BaseString) {
        CustomerNumber = customerNumber;
        Image64BaseString = image64BaseString;
    }
}
