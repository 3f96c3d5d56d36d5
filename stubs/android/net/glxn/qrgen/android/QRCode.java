// Stand-in for QRGen's android QRCode (net.glxn.qrgen:android): builds on the served qrgen core and zxing core and
// draws the QR matrix into a Bitmap in the given on/off colours.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import net.glxn.qrgen.core.AbstractQRCode;
import net.glxn.qrgen.core.exception.QRGenerationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QRCode extends AbstractQRCode {
    private final String text;
    private int onColor = 0xFF000000;
    private int offColor = 0xFFFFFFFF;

    protected QRCode(String text) {
        this.text = text;
        qrWriter = new QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    @Override
    public QRCode withSize(int width, int height) {
        super.withSize(width, height);
        return this;
    }

    @Override
    public QRCode withCharset(String charset) {
        super.withCharset(charset);
        return this;
    }

    @Override
    public QRCode withErrorCorrection(ErrorCorrectionLevel level) {
        super.withErrorCorrection(level);
        return this;
    }

    public QRCode withColor(int onColor, int offColor) {
        this.onColor = onColor;
        this.offColor = offColor;
        return this;
    }

    public Bitmap bitmap() {
        try {
            BitMatrix matrix = createMatrix(text);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? onColor : offColor;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            throw new QRGenerationException("Failed to create QR image from text due to underlying exception", e);
        }
    }

    @Override
    protected void writeToStream(OutputStream stream) {
        // Always PNG here, even if an image type was chosen with to(), which QRGen honours.
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
    }

    private File write(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            writeTo(out);
        } catch (IOException e) {
            throw new QRGenerationException("Failed to create QR image file", e);
        }
        return file;
    }

    @Override
    public File file() {
        try {
            return write(createTempFile());
        } catch (IOException e) {
            throw new QRGenerationException("Failed to create QR image file", e);
        }
    }

    @Override
    public File file(String name) {
        try {
            return write(createTempFile(name));
        } catch (IOException e) {
            throw new QRGenerationException("Failed to create QR image file", e);
        }
    }
}
