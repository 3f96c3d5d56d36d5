/*
 * Holds the deployment environment choices as an enum with three constants.
 */
package com.obrefen.vaap.manager;

public class EnumManager {

    public enum DEPLOY_ENVIRONMENT {
        DEVELOPMENT,
        STAGING,
        PRODUCTION
    }
}
