/*
 * Same shape as the Facebook link-up model, an identifier, media code and profile detail, but it
 * also exposes the identifier and media code.
 */
package com.obrefen.vaap.model.social.other;

import com.obrefen.vaap.model.social.facebook.SocialProfileDetailModel;

public class SocialLinkUpModel {
    private String Identifier;
    private String MediaCode;
    private SocialProfileDetailModel ProfileDetails;

    /**
     * ProfileDetails has no getter, so it can only be read through reflection.
     */
    public SocialLinkUpModel(String identifier, String mediaCode, SocialProfileDetailModel profileDetails) {
        Identifier = identifier;
        MediaCode = mediaCode;
        ProfileDetails = profileDetails;
    }

    public String getIdentifier() {
        return Identifier;
    }

    public String getMediaCode() {
        return MediaCode;
    }
}
