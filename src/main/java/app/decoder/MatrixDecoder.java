/*
 * Turns a grid of bits into decoded content. MatrixReader pulls the codeword bytes out of the
 * matrix, Reed-Solomon correction repairs them block by block, and BitStreamParser interprets the
 * joined data bytes. A leading 20-byte block is corrected first because it carries the mode. The
 * mode then sets the sizes of the remaining region, which is stored as two interleaved halves that
 * are corrected separately.
 */
package app.decoder;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

import barcode.BitMatrix;
import barcode.DecoderResult;
import reedsolomon.GaloisField;
import reedsolomon.ReedSolomonDecoder;

public final class MatrixDecoder {
    /**
     * One decoder, over the field named FIELD_64, is reused for every correction pass of every
     * decode call.
     */
    private final ReedSolomonDecoder decoder = new ReedSolomonDecoder(GaloisField.FIELD_64);

    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException {
        byte[] codewords = new MatrixReader(bits).read();

        int mode, blockLength, errorCorrectionBytes, infoSize;
        // Bytes 0 to 19 form one block of 10 data and 10 error-correction bytes. It must be
        // corrected before byte 0 is read, because the mode sits in that byte's low four bits.
        correctErrors(codewords, 0, 10, 10, 0);
        mode = codewords[0] & 0x0F;
        byte[] rawCodewords;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                blockLength = 84;
                errorCorrectionBytes = 40;
                infoSize = 94;
                // Each pass corrects one half of the 124 bytes starting at offset 20. Pass 1 takes
                // the even positions and pass 2 the odd ones, so each decodes 62 symbols, 20 of
                // them error correction.
                correctErrors(codewords, 20, blockLength, errorCorrectionBytes, 1);
                correctErrors(codewords, 20, blockLength, errorCorrectionBytes, 2);
                rawCodewords = new byte[infoSize];
                break;
            case 5:
                blockLength = 68;
                errorCorrectionBytes = 56;
                // 78 is 10 leading data bytes plus 68. The region is again 124 bytes, so each pass
                // decodes 62 symbols, 28 of them error correction.
                infoSize = 78;
                correctErrors(codewords, 20, blockLength, errorCorrectionBytes, 1);
                correctErrors(codewords, 20, blockLength, errorCorrectionBytes, 2);
                rawCodewords = new byte[infoSize];
                break;
            default:
                throw FormatException.getFormatInstance();
        }
        // Bytes 10 to 19 are the leading block's error-correction bytes, so they are skipped. The
        // second copy takes infoSize - 10 bytes from offset 20, which is exactly blockLength (84
        // for modes 2 to 4, 68 for mode 5).
        System.arraycopy(codewords, 0, rawCodewords, 0, 10);
        System.arraycopy(codewords, 20, rawCodewords, 10, rawCodewords.length - 10);

        return BitStreamParser.parse(rawCodewords, mode);
    }

    /**
     * Pass 0 takes the range as one contiguous block, while passes 1 and 2 take only the even or
     * odd offsets within it. Only the data positions are written back; the error-correction bytes
     * are left as read.
     */
    private void correctErrors(byte[] codewordBytes,
                               int start,
                               int dataCodewords,
                               int ecCodewords,
                               int mode)
            throws ChecksumException {
        int codewords = dataCodewords + ecCodewords;
        int divisor = mode == 0 ? 1 : 2; // modes 1 and 2 take every other byte: even and odd positions respectively

        // First read into an array of ints
        int[] codewordsInts = new int[codewords / divisor];

        for (int i = 0; i < codewords; i++) {
            if (mode == 0 || i % 2 == (mode - 1)) {
                codewordsInts[i / divisor] = codewordBytes[i + start] & 0xFF;
            }
        }

        try {
            // Halving the error-correction count when interleaved relies on it being even; 40 and
            // 56 both split exactly. A decode failure surfaces as a ChecksumException.
            decoder.decode(codewordsInts, ecCodewords / divisor);
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }

        // Copy back into array of bytes -- only need to worry about the bytes that were data
        // We don't care about errors in the error-correction codewords
        for (int i = 0; i < dataCodewords; i++) {
            if (mode == 0 || i % 2 == (mode - 1)) {
                codewordBytes[i + start] = (byte) codewordsInts[i / divisor];
            }
        }
    }
}
