/*
 * Splits a list of vouchers into pages of up to five. Each page shows one QR code built from those
 * vouchers' codes, with their serial numbers listed below it. The page count is fixed in the
 * constructor from the list size, so a list that changes later is not reflected in getCount.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import net.glxn.qrgen.android.QRCode;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class QrCodePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<WalletUniqueVoucherModel> items;
    private int pageSize = 5;
    private int pageCount;

    public QrCodePagerAdapter(Context context, ArrayList<WalletUniqueVoucherModel> items) {
        float itemCount = items.size();
        // The float division keeps the fraction for the ceiling: 12 items give 12/5 = 2.4, which
        // rounds up to 3 pages, and 0 items give 0 pages.
        this.pageCount = (int) Math.ceil(itemCount / pageSize);
        this.context = context;
        this.items = items;
    }

    // Each page joins up to pageSize voucher codes into one QR code
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pager = LayoutInflater.from(context).inflate(R.layout.pager_item_qrcode, null, false);

        ImageView iv = (ImageView) pager.findViewById(R.id.iv_qrcode);
        if (items != null) {
            String qrCode = "";
            String slCode = "";
            // Page p covers indexes 5p up to min(size, 5p+5) - 1. For 12 items, page 2 holds
            // indexes 10 and 11.
            for (int i = pageSize * position; i < Math.min(items.size(), pageSize * position + pageSize); i++) {
                qrCode += "|" + items.get(i).getQRCode();
                slCode += items.get(i).getSerialNumber() + "\n";
            }

            if (qrCode.length() > 0) {
                // Drops the leading "|" so the codes read "A|B|C".
                qrCode = qrCode.substring(1, qrCode.length());
            }
            if (slCode.length() > 0) {
                // Drops the final newline after the last serial number.
                slCode = slCode.substring(0, slCode.length() - 1);
            }
            ((TextView) pager.findViewById(R.id.tv_codes)).setText(slCode);
            // Renders a 1200x1200 px QR code in ISO-8859-1 with error correction level H, the
            // highest level.
            iv.setImageBitmap(QRCode.from(qrCode).withSize(1200, 1200).withCharset("ISO-8859-1").withErrorCorrection(ErrorCorrectionLevel.H).bitmap());
        }
        container.addView(pager);
        return pager;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
