/*
 * Holds an identifier and media code with no constructor or accessors.
 */
package com.obrefen.vaap.model.social;

public class SocialLoginModel {
    private String Identifier;
    private String MediaCode;
}
