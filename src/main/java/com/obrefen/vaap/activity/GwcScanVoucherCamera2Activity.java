package com.obrefen.vaap.activity;

/**
 * The scan screen the dashboard opens on API 21 and up. GwcScanVoucherActivity's CameraView
 * already drives the camera through Camera2 on those versions, so this screen is that one as is.
 */
public class GwcScanVoucherCamera2Activity extends GwcScanVoucherActivity {
}
