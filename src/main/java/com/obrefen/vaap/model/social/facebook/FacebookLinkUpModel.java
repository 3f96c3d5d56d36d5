/*
 * Links a social identifier and media code to a profile detail, set once in the constructor.
 */
package com.obrefen.vaap.model.social.facebook;

public class FacebookLinkUpModel {
    private String Identifier;
    private String MediaCode;
    private SocialProfileDetailModel ProfileDetails;

    public FacebookLinkUpModel(String identifier, String mediaCode, SocialProfileDetailModel profileDetails) {
        Identifier = identifier;
        MediaCode = mediaCode;
        ProfileDetails = profileDetails;
    }
}
