/*
 * Lets the user pick one of four gift themes and opens GiftPreviewActivity for the chosen one. All
 * setup depends on launch extras: only when the intent carries them does onCreate install the
 * toolbar and fill the four cards with title, colour, icons and click handler. Each handler writes
 * a TemplateId from 1 to 4 into that same extras Bundle and copies it onto the preview intent, so
 * everything passed in travels on to the preview along with the theme. setThemeIcons fills a
 * card's four icon slots with one drawable, and onResume logs a page view each time the screen
 * comes to the front.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrefen.vaap.manager.FlurryLogManager;

import sg.com.wind.vaap_gwc.R;

public class SelectThemeActivity extends BaseActivity {

    private Toolbar toolbar;
    private LinearLayout cardTheme1;
    private LinearLayout cardTheme2;
    private LinearLayout cardTheme3;
    private LinearLayout cardTheme4;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_theme);
        // Final so the click handlers can capture it; all four handlers share and change this one
        // Bundle object.
        final Bundle extras = getIntent().getExtras();
        // Without extras the layout still shows, but with no toolbar, no card titles or icons and
        // no click handlers.
        if (extras != null) {

            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.gift_select_theme));

            cardTheme1 = (LinearLayout) findViewById(R.id.card_theme_1);
            cardTheme1.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent previewIntent =
                        new Intent(SelectThemeActivity.this, GiftPreviewActivity.class);
                    // Overwrites the shared Bundle's TemplateId, so tapping card 3 after coming
                    // back from card 1 sends 3, not 1.
                    extras.putInt("TemplateId", 1);
                    previewIntent.putExtras(extras);
                    startActivity(previewIntent);
                }
            });
            // The lookup is scoped to the card because the four cards reuse the same child ids;
            // messageTv is then reused for each card in turn.
            TextView messageTv = (TextView) cardTheme1.findViewById(R.id.tv_message_title);
            messageTv.setText(getString(R.string.gift_theme_you));
            messageTv.setTextColor(
                ContextCompat.getColor(SelectThemeActivity.this, R.color.prim_blue));
            // Each card shows its own drawable in all four icon slots.
            setThemeIcons(cardTheme1, R.drawable.gift_icon_preset);

            cardTheme2 = (LinearLayout) findViewById(R.id.card_theme_2);
            messageTv = (TextView) cardTheme2.findViewById(R.id.tv_message_title);
            messageTv.setTextColor(
                ContextCompat.getColor(SelectThemeActivity.this, R.color.prim_orange));
            messageTv.setText(getString(R.string.gift_theme_birthday));
            cardTheme2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent previewIntent =
                        new Intent(SelectThemeActivity.this, GiftPreviewActivity.class);
                    extras.putInt("TemplateId", 2);
                    previewIntent.putExtras(extras);
                    startActivity(previewIntent);
                }
            });
            setThemeIcons(cardTheme2, R.drawable.birthday_icon_preset);

            cardTheme3 = (LinearLayout) findViewById(R.id.card_theme_3);
            messageTv = (TextView) cardTheme3.findViewById(R.id.tv_message_title);
            messageTv.setTextColor(
                ContextCompat.getColor(SelectThemeActivity.this, R.color.red));
            messageTv.setText(getString(R.string.gift_theme_christmas));
            cardTheme3.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent previewIntent =
                        new Intent(SelectThemeActivity.this, GiftPreviewActivity.class);
                    extras.putInt("TemplateId", 3);
                    previewIntent.putExtras(extras);
                    startActivity(previewIntent);
                }
            });
            setThemeIcons(cardTheme3, R.drawable.tree_icon_preset);

            cardTheme4 = (LinearLayout) findViewById(R.id.card_theme_4);
            messageTv = (TextView) cardTheme4.findViewById(R.id.tv_message_title);
            messageTv.setTextColor(
                ContextCompat.getColor(SelectThemeActivity.this, R.color.orange));
            messageTv.setText(getString(R.string.gift_theme_gong_xi));
            cardTheme4.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent previewIntent =
                        new Intent(SelectThemeActivity.this, GiftPreviewActivity.class);
                    extras.putInt("TemplateId", 4);
                    previewIntent.putExtras(extras);
                    startActivity(previewIntent);
                }
            });
            setThemeIcons(cardTheme4, R.drawable.gong_icon_preset);
        }
    }

    /**
     * Every card layout must contain all four icon ids; each view found is cast and used with no
     * null check.
     */
    private void setThemeIcons(View cardTheme, int icon) {
        ImageView imageView = (ImageView) cardTheme.findViewById(R.id.iv_icon);
        imageView.setImageResource(icon);

        ImageView imageView1 = (ImageView) cardTheme.findViewById(R.id.iv_icon1);
        imageView1.setImageResource(icon);

        ImageView imageView2 = (ImageView) cardTheme.findViewById(R.id.iv_icon2);
        imageView2.setImageResource(icon);

        ImageView imageView3 = (ImageView) cardTheme.findViewById(R.id.iv_icon3);
        imageView3.setImageResource(icon);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button, and the item is still passed on to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logged on every resume, so returning from the preview counts as another view of this page.
     */
    @Override protected void onResume() {
        super.onResume();
        FlurryLogManager.getInstance()
            .logEvent(SelectThemeActivity.this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_GIFT_THEME);
    }
}
