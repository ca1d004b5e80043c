/*
 * Decodes QR text from camera luminance frames or from an already sampled module grid using ZXing,
 * returning null rather than throwing on any failure. decode tries three progressively costlier
 * passes on one frame: hybrid binarization, a global-histogram binarization, then hybrid again
 * with TRY_HARDER. It checks for thread interruption before, between and after the passes so a
 * cancelled scan stops early. Every successful result passes through bounded, which drops empty or
 * overlong text.
 */
package dz.ahtravel.rafiq;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.Decoder;

import java.util.Collections;
import java.util.Map;

/** Bounded ZXing QR decoding. */
public final class QrDecoder {
    private static final int MAX_PIXELS = 1_600_000, MAX_TEXT = 4_000;
    private static final Map<DecodeHintType, Object> DETAIL =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    private QrDecoder() {}

    public static String decode(byte[] luminance, int width, int height) {
        // The product is taken in long so large dimensions cannot overflow int before the size
        // checks.
        long pixels = (long) width * height;
        // The buffer must hold at least width × height bytes, and frames under 60 pixels on either
        // side or over MAX_PIXELS are skipped.
        if (luminance == null || width < 60 || height < 60
                || pixels > MAX_PIXELS || pixels > luminance.length
                || Thread.currentThread().isInterrupted()) return null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    luminance, width, height, 0, 0, width, height, false);
            BinaryBitmap hybrid = new BinaryBitmap(new HybridBinarizer(source));
            String text = read(hybrid, null);
            if (text != null || Thread.currentThread().isInterrupted()) return text;
            text = read(new BinaryBitmap(new GlobalHistogramBinarizer(source)), null);
            if (text != null || Thread.currentThread().isInterrupted()) return text;
            // The final pass reuses the hybrid bitmap with the TRY_HARDER hint, the slowest
            // option, so it runs only after both cheaper passes fail.
            return read(hybrid, DETAIL);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A fresh QRCodeReader per call; ReaderException here means no code was found in this pass,
     * which maps to null.
     */
    private static String read(BinaryBitmap bitmap, Map<DecodeHintType, ?> hints) {
        if (Thread.currentThread().isInterrupted()) return null;
        try {
            Result result = new QRCodeReader().decode(bitmap, hints);
            return Thread.currentThread().isInterrupted() ? null
                    : bounded(result.getText());
        } catch (ReaderException ignored) {
            return null;
        }
    }

    /** Decodes an already sampled QR module matrix.
     *  @param dark true for dark modules; must be square. */
    public static String decodeMatrix(boolean[][] dark) {
        // Side lengths run from 21 to 177 in steps of 4, the sizes of QR versions 1 to 40;
        // anything else is rejected before ZXing sees it.
        if (dark == null || dark.length < 21 || dark.length > 177
                || (dark.length - 17) % 4 != 0 || Thread.currentThread().isInterrupted()) return null;
        for (boolean[] row : dark)
            if (row == null || row.length != dark.length) return null;
        try {
            DecoderResult result = new Decoder().decode(dark);
            return Thread.currentThread().isInterrupted()
                    ? null : bounded(result.getText());
        } catch (ReaderException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Empty text and text over 4,000 chars are treated the same as no result.
     */
    private static String bounded(String text) {
        return text == null || text.isEmpty() || text.length() > MAX_TEXT ? null : text;
    }
}
