package com.obrefen.vaap.activity;

/**
 * GWC profile editor, opened from the GWC settings and after a sign-up (extra new_signup). It
 * behaves like EditProfileActivity.
 */
public class GwcEditProfileActivity extends EditProfileActivity {
}
