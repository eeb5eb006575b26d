/*
 * Shadows every IsoDep so that connect and transceive go to the static NovoPen the test placed,
 * throwing TagLostException once that pen has been taken away.
 */
package io.flutter.plugins.nfcmanager;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/** For tests only: an IsoDep whose commands the NovoPen in the field answers. */
@Implements(IsoDep.class)
public class ShadowNovoPen extends ShadowIsoDep {
    /**
     * Static and so shared by all IsoDep instances; it must be set before a tag is connected.
     */
    static NovoPen pen;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (pen.isGone()) {
            throw new TagLostException();
        }
        // A pen still in the field connects as the library shadow does.
        super.connect();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (pen.isGone()) {
            throw new TagLostException();
        }
        return pen.transceive(data);
    }
}
