/*
 * Supplies the signal mapping JSON by reading the raw resource signal_mapping as UTF-8 text into a
 * string.
 */
package com.gardatix.signal_transport;

import android.content.Context;

import com.gardatix.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class SignalMappingProviderFromResource implements SignalMappingProviderInterface {
    private final Context mAndroidContext;

    public SignalMappingProviderFromResource(Context androidContext) {
        this.mAndroidContext = androidContext;
    }

    @Override
    public String getMappingJsonString() throws IOException {
        Writer writer = new StringWriter();

        // Copies in 1024-char chunks until read returns -1, so a resource of any size is read
        // whole.
        char[] buffer = new char[1024];
        InputStream inputStream = null;
        // Nested finally blocks close the reader and then the raw stream, even if the reader was
        // never created. An IOException from reading still propagates to the caller.
        try {
            inputStream = mAndroidContext.getResources().openRawResource(R.raw.signal_mapping);
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = bufferedReader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        // An empty resource yields an empty string.
        return writer.toString();
    }
}
