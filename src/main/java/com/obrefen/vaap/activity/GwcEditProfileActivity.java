package com.obrefen.vaap.activity;

import android.os.Bundle;

/**
 * GWC profile editor. After a sign-up (extra new_signup, set only by
 * Navigator.startEditProfileAfterSignup) the form saves only once first name, last name and date
 * of birth are filled; otherwise it behaves like EditProfileActivity.
 */
public class GwcEditProfileActivity extends EditProfileActivity {
    private boolean newSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newSignup = getIntent().getBooleanExtra("new_signup", false);
    }

    /**
     * The date of birth counts as filled when one was picked here or the loaded profile has one.
     */
    @Override
    protected boolean isFormValid() {
        if (!newSignup) {
            return super.isFormValid();
        }
        return firstNameEdit.getText().toString().trim().length() > 0
                && lastNameEdit.getText().toString().trim().length() > 0
                && (selectedDate != null || (memberProfile != null && memberProfile.getDateOfBirth() != null));
    }
}
