/*
 * Read-only user data with birthday, email, names, gender, id and link; there are no setters, so a
 * reflective parser fills it.
 */
package com.obrefen.vaap.model.social.facebook;

/**
 * The snake_case field names are kept as they stand, and the getters keep the same underscores.
 */
public class FacebookUserDataModel {
    private String birthday;
    private String email;
    private String first_name;
    private String gender;
    private String id;
    private String last_name;
    private String link;
    private String name;

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getBirthday() {
        return birthday;
    }
}
